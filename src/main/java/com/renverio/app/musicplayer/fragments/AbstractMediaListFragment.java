/*
 * Base for list fragments that show library items and can hide or unhide songs. Two local
 * broadcasts drive updates: one prunes the current item tree in place through filterItem, and the
 * other hands off to the subclass's onSongVisibilityChanged. Entering hide or unhide selection
 * sets hideMode and asks the subclass to rebuild through updateList; closing the menu resets it
 * and rebuilds again. The receivers are registered in onCreateView and unregistered in onDestroy.
 */
package com.renverio.app.musicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.FolderItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.songlist.SongModel;

import java.util.List;

public abstract class AbstractMediaListFragment<T extends Item> extends SongListFragment<T> {

    protected int hideMode = 0; // 0 - none, 1 - hiding, 2 - unhide

    /**
     * On its broadcast the tree is pruned in place with reloadItems instead of being rebuilt from
     * the source.
     */
    private BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadItems();
        }
    };

    /**
     * Package-private, unlike hideReceiver; its broadcast only forwards to the subclass hook.
     */
    BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSongVisibilityChanged();
        }
    };

    private boolean isAlbumVisible(CombinedFilter album) {
        // True when the album's play-count total is zero; filterItem then detaches the album.
        return SongModel.getInstance().getPlayCounts().getTotal(album.albumId) == 0;
    }

    private boolean isArtistVisible(SingleFilter artist) {
        // Same rule on the favourite-count total for the artist id: a total of zero makes
        // filterItem detach the artist.
        return SongModel.getInstance().getFavoriteCounts().getTotal(artist.artistId) == 0;
    }

    /**
     * Returns false for an item it has just detached from its parent and true for an item it
     * keeps, so reloadItems can use it as the filterItems predicate; types other than the four
     * checked are always kept.
     */
    private boolean filterItem(Item item) {
        if (item instanceof SongItem) {
            SongItem song = (SongItem) item;
            MediaItem mediaItem = song.getSong();
            // A song is dropped when its media item is deleted or hidden for this context.
            if (mediaItem.isDeleted() || mediaItem.isHidden(getContext())) {
                song.removeFromParent();
                return false;
            }
        } else if (item instanceof AlbumItem) {
            AlbumItem album = (AlbumItem) item;
            if (isAlbumVisible(album.getAlbum())) {
                album.removeFromParent();
                return false;
            }
        } else if (item instanceof ArtistItem) {
            ArtistItem artist = (ArtistItem) item;
            if (isArtistVisible(artist.getArtist())) {
                artist.removeFromParent();
                return false;
            }
        } else if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            // When removeUnavailable reports true, the folder's children are cleared before the
            // folder itself is detached.
            if (folder.getFolder().removeUnavailable(getContext())) {
                folder.removeAllChildren();
                folder.removeFromParent();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void configureActionMenu(SelectModeMenu menu) {
        // Outside selection mode the menu flags are left as they were. Hide shows if any selected
        // song is visible and unhide if any is hidden, so a mixed selection offers both.
        if (isSelectionMode()) {
            List<MediaItem> entries = selectedSongs();
            menu.hideVisible = anySongVisible(entries);
            menu.unhideVisible = anySongHidden(entries);
        }
    }

    @Override
    protected void onRefreshRequested() {
        // A refresh request rebuilds the whole list through the subclass.
        updateList();
    }

    /**
     * The null checks and nulling mean a second call does not unregister twice. super.onDestroy() runs
     * last, after both receivers are gone.
     */
    @Override
    public void onDestroy() {
        if (hideReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hideReceiver);
        }
        hideReceiver = null;

        if (visibilityReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(visibilityReceiver);
        }
        visibilityReceiver = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both receivers are registered after super.onCreateView() builds the view, and are released again
        // in onDestroy().
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Only broadcasts whose action equals this string reach hideReceiver; visibilityReceiver
        // gets its own string below.
        IntentFilter filter = new IntentFilter("_09jklmvnjdlew");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(hideReceiver, filter);

        IntentFilter filter2 = new IntentFilter("_09jklmvnjijkjhuher");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(visibilityReceiver, filter2);
        return view;
    }

    protected abstract void onSongVisibilityChanged();

    @Override
    protected PlayerController createMainMenuBar(View view) {
        return new PlaylistMenuPresenter(new PlaylistMenuController(getContext()), this, this, view);
    }

    @Override
    final protected void onSelectionModeEntered(SelectModeMenu.SelectModeAction action) {
        // hideMode is set before updateList so the rebuild already sees the new mode; other
        // actions leave it unchanged, and super runs afterwards.
        if (action == SelectModeMenu.SelectModeAction.HIDE_ITEMS) {
            hideMode = 1;
            updateList();
        } else if (action == SelectModeMenu.SelectModeAction.UNHIDE_ITEMS) {
            hideMode = 2;
            updateList();
        }

        super.onSelectionModeEntered(action);
    }

    @Override
    public void onShowRequested(final SongItem songItem) {
        // While hiding or unhiding (hideMode 1 or 2), show requests are ignored.
        if (hideMode == 0) {
            super.onShowRequested(songItem);
        }
    }

    @Override
    final public void closeMenu() {
        // The list is rebuilt only when a hide or unhide mode was active, so closing an ordinary
        // menu costs no rebuild.
        if (hideMode != 0) {
            hideMode = 0;
            updateList();
        }
        super.closeMenu();
    }

    protected void reloadItems() {
        // Edits the existing tree with filterItem rather than reloading from the source;
        // FavoriteSongListFragment overrides this to invalidate its cache afterwards.
        listManager.getRootItem().filterItems(item -> filterItem(item));
    }

    protected abstract void updateList();
}
