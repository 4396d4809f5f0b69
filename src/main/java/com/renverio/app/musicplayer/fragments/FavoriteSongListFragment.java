/*
 * Shows favourite songs from a PlaylistCache. updateList rebuilds the list from the cache, while
 * SongEventNotifier events edit the tree directly. Each direct edit is followed by invalidating
 * the cache, because the tree and the cache are changed separately. The listener is added in
 * onCreate and removed in onDestroy, and the cache is reloaded in onCreateView before the first
 * fill.
 */
package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.track.sort.FolderComparators;
import com.renverio.app.musicplayer.library.ControlledSongItem;
import com.renverio.app.musicplayer.list.RootItem;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.songlist.PlaylistCache;
import com.renverio.app.musicplayer.playlist.event.SongEventNotifier;

public class FavoriteSongListFragment extends AbstractMediaListFragment<ControlledSongItem> implements SongEventNotifier.SongListener {

    /**
     * Source for updateList; invalidated after each change made to the tree without it.
     */
    private PlaylistCache playlistCache;

    @Override
    protected int emptyTextRes() {
        return R.string.list_empty_favorites;
    }

    private void onSortSelected(SortMenu.SortOrder sortOrder) {
        int sortType = FolderComparators.indexOfSortType(sortOrder);
        applySortOrder(sortType);
    }

    private void applySortOrder(int sortType) {
        // The cache applies and saves the sort, the list is rebuilt, and then the menu is closed;
        // closeMenu rebuilds once more if a hide mode was active.
        playlistCache.sortAndSave(getContext(), sortType);
        updateList();
        closeMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy() after super.onDestroy().
        SongEventNotifier.getInstance().addListener(this);
        playlistCache = new PlaylistCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        playlistCache.reload(getContext());
        updateList();
        return view;
    }

    @Override
    public void onDestroy() {
        // super.onDestroy() unregisters the two broadcast receivers before the song listener is
        // removed.
        super.onDestroy();
        SongEventNotifier.getInstance().removeListener(this);
    }

    @Override
    public void searchQueryChanged(String filterString) {
        // The query goes only to the cache, which narrows what updateList adds.
        playlistCache.setQuery(filterString);
        updateList();
    }

    @Override
    public void onSongChanged(OrderedSongEntry entry) {
        RootItem<ControlledSongItem> root = listManager.getRootItem();
        // A new item is appended at the end of the root without a rebuild, so the current sort
        // does not place it until the next updateList.
        root.addItem(new ControlledSongItem(getContext(), listManager, entry, this));
        playlistCache.invalidate();
    }

    @Override
    public void onProgress(long progress) {
        // Each child whose song id equals the passed value is detached.
        listManager.getRootItem().forEachChild(item -> {
            if (item.getSong().getSongId() == progress) {
                item.removeFromParent();
            }
        });

        playlistCache.invalidate();
    }

    @Override
    protected void reloadItems() {
        super.reloadItems();
        // The pruned tree and the cache are kept apart, so the cache is invalidated after
        // filtering.
        playlistCache.invalidate();
    }

    @Override
    protected void updateList() {
        RootItem<ControlledSongItem> root = listManager.getRootItem();
        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        // hideMode is passed so the rebuild matches the current hide or unhide mode.
        addAlbumItems(root, playlistCache.getItems(getContext()), hideMode);
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    /**
     * Visibility broadcasts cause no work here.
     */
    @Override
    protected void onSongVisibilityChanged() {

    }

    @Override
    public void onItemChanged(ControlledSongItem oldItem, ControlledSongItem changedSong) {
        super.onItemChanged(oldItem, changedSong);
        playlistCache.invalidate();
    }

    @Override
    public void onSortClicked(View button) {
        final SortMenu menu = new SortMenu();

        // A single-level menu: no groups, no user-defined order and no sub-menu.
        menu.groupEnabled = false;
        menu.userDefinedVisible = false;
        menu.fileNameVisible = true;
        menu.alphabetVisible = true;
        menu.dateAddedVisible = true;
        menu.artistVisible = true;
        menu.subMenuVisible = false;

        menu.setSortListener(c_ -> onSortSelected(c_));
        menu.show(getContext(), button);
    }

    @Override
    protected PlayerController createMainMenuBar(View view) {
        PlaylistMenuController controller = new PlaylistMenuController(getContext());
        // The change-order control is enabled here.
        controller.setChangeOrderVisible(true);
        return new PlaylistMenuPresenter(controller, this, this, view);
    }

    @Override
    protected int listLayoutRes() {
        return R.layout.fragment_favorite_song_list;
    }
}
