/*
 * Lists the saved repeat parts of the song that is currently playing and lets selected parts be
 * played, deleted or added to a repeat playlist. The song id comes from NowPlaying in onCreate,
 * loadPartSongs reads that song's parts through RepeatPartDao into partSongs, and refreshList
 * turns them into rows; onChanged repeats both steps when playback info reports another song.
 * Deletion runs in one write transaction, and adding goes through a playlist chooser whose
 * callback performs the write.
 */
package com.renverio.app.musicplayer.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.library.ExpandableItem;

import java.util.ArrayList;
import java.util.List;

public class RepeatPartListFragment2 extends SongListFragment<ExpandableItem> {

    /**
     * This stays -1 until onCreate reads the now-playing id.
     */
    private long currentSongId = -1;
    /**
     * Parts of the current song as last loaded; loadPartSongs clears it before filling, so reloads
     * never stack duplicates, and refreshList rebuilds every row from it.
     */
    private final List<PlaylistEntry> partSongs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        currentSongId = NowPlaying.getInstance().id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Parts are read for the id captured in onCreate, then the rows are built once with
        // notifications suppressed.
        loadPartSongs(currentSongId);
        refreshList();
        return view;
    }

    private void loadPartSongs(long songId) {
        this.partSongs.clear();
        List<PlaylistEntry> songs = RepeatPartDao.getRepeatPartsForSong(getContext(), songId);
        this.partSongs.addAll(songs);
    }

    private void refreshList() {
        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        for (PlaylistEntry partSong : this.partSongs) {
            listManager.getRootItem().addItem(new ExpandableItem(getContext(), listManager, partSong, this));
        }
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    @Override
    protected PlayerController createMainMenuBar(View view) {
        PlaylistMenuController controller = new PlaylistMenuController(getContext());
        controller.sortVisible = false;
        controller.searchVisible = false;
        return new PlaylistMenuPresenter(controller, this, this, view);
    }

    @Override
    protected void registerAdReceiver() {
        // Instead of registering anything, the ad view is hidden when one exists.
        if (this.adView != null) this.adView.setVisibility(View.GONE);
    }

    @Override
    protected void configureActionMenu(SelectModeMenu menu) {
        super.configureActionMenu(menu);

        menu.unhideVisible = false;
        menu.removeFilesVisible = false;
        menu.hideVisible = false;

        menu.removeVisible = true;
        menu.playSelectedVisible = true;
        menu.addToPlaylistVisible = true;
        menu.viewVisible = false;
    }

    @Override
    protected void playSelected() {
        // An empty selection plays nothing; otherwise a queue of the selected parts starting at
        // index 0 is handed to the media service. The menu closes either way.
        List<PlaylistEntry> selection = selectedAlbums();
        if (selection.size() != 0) {
            PlaybackQueue queue = PlaybackQueue.createFromEntries(getContext(), selection, 0);
            HMediaService.sendPlaySource(getContext(), queue);
        }
        closeMenu();
    }

    @Override
    protected void removeSelectedSongs() {
        // All selected parts are deleted inside one write transaction.
        DbTransactions.writeWithTransaction(getContext(), db -> {
            deletePartSongs(db);
        });
    }

    // Walks backwards so that removed items do not shift the remaining indices.
    private void deletePartSongs(SQLiteDatabase db) {
        List<Item> items = listManager.getItems();
        Item item;
        for (int i = items.size() - 1; i >= 0; i--) {
            item = items.get(i);
            if (item instanceof ExpandableItem) {
                if (item.isSelected()) {
                    ExpandableItem songItem = (ExpandableItem) item;
                    PlaylistEntry track = songItem.getTrack();
                    // Each part is deleted from the database before its row leaves the list.
                    track.deleteFrom(getContext(), db);
                    songItem.removeFromParent();
                }
            }
        }
    }

    @Override
    public void onChanged(NowPlaying info, NowPlaying.UpdateType whatChanged) {
        super.onChanged(info, whatChanged);
        // Only info updates that name a different song reload the parts; repeated updates for the
        // same song keep the current rows.
        if (whatChanged == NowPlaying.UpdateType.UPDATE_INFO) {
            if (currentSongId != info.id) {
                currentSongId = info.id;
                loadPartSongs(currentSongId);
                refreshList();
            }
        }
    }

    @Override
    protected int emptyTextRes() {
        return R.string.list_empty_repeat_parts;
    }

    @Override
    protected int listLayoutRes() {
        return R.layout.fragment_repeat_part_song_list;
    }

    @Override
    protected void addSelectedToPlaylist() {
        List<PlaylistEntry> selection = selectedAlbums();
        if (selection.size() != 0) {
            // The chooser's callback passes a flag and the chosen playlist; with an empty
            // selection the menu just closes.
            PlaylistActions.createRepeatPlaylistLoader(getContext()).load((i, playlist) -> {
                addPartsToPlaylist(selection, i, playlist);
            });
        } else {
            closeMenu();
        }
    }

    private void addPartsToPlaylist(List<PlaylistEntry> selection, boolean delete, PlaylistBase playlist) {
        // The parts are written to the chosen playlist only when the flag is true; the menu closes
        // in both cases.
        if (delete) {
            DbTransactions.writeWithTransaction(getContext(), db -> {
                RepeatPlaylistItemDao.addRepeatPartsToPlaylist(db, selection, playlist.getId());
            });
        }
        closeMenu();
    }

    @Override
    public boolean isDraggableItem(ExpandableItem songItem) {
        return isChangeOrderMode();
    }

    @Override
    public boolean canSelectItem(ExpandableItem songItem) {
        // Every part row can be selected, and rows never expand since none reports children.
        return true;
    }

    @Override
    public boolean hasChildren(ExpandableItem songItem) {
        return false;
    }
}
