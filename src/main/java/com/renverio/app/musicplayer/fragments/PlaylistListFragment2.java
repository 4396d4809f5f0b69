/*
 * Shows the repeat playlists as cards and lets one be opened so its entries can be edited in
 * place. Selecting a card sets editMode, drops every other card and loads that playlist's entries
 * as child rows inside one read transaction; deselecting puts the other cards back around it. The
 * editMode flag decides which menus, sort options, selection and drag rules apply, and whether
 * notifier callbacks touch the list, because in edit mode the root holds only the opened playlist.
 * playlistStore is created in onCreate, loaded in onCreateView, filtered by search and invalidated
 * after removals and reorders.
 */
package com.renverio.app.musicplayer.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.track.sort.SongOrderComparators;
import com.renverio.app.musicplayer.track.sort.SongTimeComparators;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.events.ListChangeNotifier;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.playlist.event.PlaylistNotifier;
import com.renverio.app.musicplayer.selection.PlaylistOrder;
import com.renverio.app.musicplayer.songlist.AlbumListCache;
import com.renverio.app.musicplayer.list.IndexedList;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.library.ExpandableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistListFragment2 extends SongListFragment<PlaylistItem2<RepeatPlaylistEntry>> implements PlaylistItem2.SelectionListener, PlaylistNotifier.PlaylistListener, ListChangeNotifier.ListChangeListener {

    /**
     * Source of the playlists the cards are built from; it is created in onCreate, loaded in
     * onCreateView before reloadPlaylists reads it, and invalidated after playlist contents or
     * sort orders change.
     */
    private AlbumListCache playlistStore;
    /**
     * True while a single playlist is opened and its entries are shown as rows; false while the
     * root shows playlist cards.
     */
    private boolean editMode = false;
    /**
     * Kept so setEditMode can toggle the create-playlist action; it is assigned in
     * createMainMenuBar, and setEditMode dereferences it.
     */
    private PlaylistMenuController menuController;
    /**
     * Created with this fragment as its listener in onCreate and detached in onDestroy.
     */
    private ListChangeNotifier mediaObserver;

    @Override
    protected PlayerController createMainMenuBar(View view) {
        menuController = new PlaylistMenuController(getContext());
        menuController.setChangeOrderVisible(true);
        menuController.setCreatePlaylistVisible(true);
        return new PlaylistMenuPresenter(menuController, this, this, view);
    }

    @Override
    protected void configureActionMenu(SelectModeMenu menu) {
        super.configureActionMenu(menu);

        // Of these actions only remove is offered while cards are shown; add-to-playlist is added
        // in edit mode, where addSelectedToPlaylist saves the selected entries through
        // PlaylistOrder instead of running the inherited behaviour.
        menu.hideVisible = false;
        menu.unhideVisible = false;
        menu.removeFilesVisible = false;
        menu.removeVisible = true;
        menu.addToPlaylistVisible = false;
        menu.playSelectedVisible = false;
        menu.viewVisible = false;

        if (editMode) {
            menu.addToPlaylistVisible = true;
        }
    }

    private void setEditMode(boolean edit) {
        editMode = edit;
        // The create-playlist action is visible exactly when edit mode is off.
        if (!edit) {
            menuController.setCreatePlaylistVisible(true);
        } else {
            menuController.setCreatePlaylistVisible(false);
        }
    }

    @Override
    protected void removeSelectedSongs() {
        // In edit mode, child rows of the opened playlist whose tracks report isDeleted after
        // refreshAfterChange are taken out of the list; in card mode the inherited removal runs.
        if (editMode) {
            // The selected parts leave the opened playlist (their entries only), and their rows go.
            refreshAfterChange();
            getFirstPlaylist().forEachChild(item -> {
                if (item instanceof ExpandableItem && ((ExpandableItem) item).getTrack().isDeleted()) {
                    ((ExpandableItem) item).removeFromParent();
                }
            });
        } else {
            super.removeSelectedSongs();
        }
        // Both branches change playlist data, so the cached store is invalidated.
        playlistStore.invalidate();
        // An empty root, for example after the last card or the opened playlist is removed, is
        // refilled with every card (null excludes none) and edit mode is left.
        if (listManager.getRootItem().isEmpty()) {
            insertPlaylistCards(null);
            setEditMode(false);
        }
        closeMenu();
    }

    @Override
    protected void addSelectedToPlaylist() {
        if (editMode) {
            List<PlaylistEntry> selection = selectedAlbums();
            PlaylistOrder.saveTracks(getContext(), selection);
        } else {
            super.addSelectedToPlaylist();
        }
    }

    /**
     * In edit mode onSelected has reduced the root to the opened playlist, so the first child is
     * that playlist; returns null when the root has no children.
     */
    private PlaylistItem2<RepeatPlaylistEntry> getFirstPlaylist() {
        ArrayList<PlaylistItem2<RepeatPlaylistEntry>> items = listManager.getRootItem().getChildren();
        if (items.size() != 0) {
            return (PlaylistItem2<RepeatPlaylistEntry>) items.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void onItemChanged(RepeatPlaylistEntry item) {
        // A reported entry gets a row only when a playlist is opened and the entry's parent id
        // matches it; in card mode nothing changes.
        if (editMode) {
            PlaylistItem2<RepeatPlaylistEntry> playlist = getFirstPlaylist();
            if (playlist != null) {
                if (playlist.getPlaylist().getId() == item.getParentPlaylistId()) {
                    playlist.addItem(new ExpandableItem(getContext(), this.listManager, item, this));
                }
            }
        }
    }

    @Override
    public void onItemsChanged(List<RepeatPlaylistEntry> items) {
        // Returning on an empty batch keeps items.get(0) below from failing.
        if (items.isEmpty()) {
            return;
        }
        if (editMode) {
            PlaylistItem2<RepeatPlaylistEntry> playlist = getFirstPlaylist();
            if (playlist != null) {
                // The first entry's parent id decides for the whole batch, so every entry is added
                // when that one matches the opened playlist.
                if (playlist.getPlaylist().getId() == items.get(0).getParentPlaylistId()) {
                    for (RepeatPlaylistEntry item : items) {
                        playlist.addItem(new ExpandableItem(getContext(), this.listManager, item, this));
                    }
                }
            }
        }
    }

    // Removes the entry with the given row id from the opened playlist.
    @Override
    public void onRangeChanged(long playlistId, long count) {
        if (editMode) {
            PlaylistItem2<RepeatPlaylistEntry> firstPlaylist = getFirstPlaylist();
            if (firstPlaylist != null) {
                if (firstPlaylist.getPlaylist().getId() == playlistId) {
                    ArrayList<Item> items = firstPlaylist.getChildren();
                    // Example: children with entry ids 7, 7, 9 and count 7: the first 7 is removed
                    // at i 0 and i becomes -1, the second 7 then sits at slot 0 and is removed the
                    // same way, and 9 is kept.
                    int i = 0, len = items.size();
                    for (; i < len; i++) {
                        Item item = items.get(i);
                        if (item instanceof ExpandableItem) {
                            PlaylistEntry entry = ((ExpandableItem) item).getTrack();
                            if (entry.getId() == count) {
                                // Stepping i and len back after removeChildAt keeps the next item, now
                                // shifted into slot i, from being skipped. Every matching entry is
                                // removed, not only the first.
                                firstPlaylist.removeChildAt(i);
                                i--;
                                len--;
                            }
                        }
                    }
                }
            }
        }
    }

    // Inserts the cards of all playlists except the given one at their positions.
    public void insertPlaylistCards(PlaylistItem2<RepeatPlaylistEntry> selected) {
        List<PlaylistBase<RepeatPlaylistEntry>> playlists = playlistStore.getItems(getContext());
        // index counts every stored playlist, the skipped one included, so each card lands at its
        // stored position around the selected card already in the root. Example: store P0, P1, P2
        // with P1 selected and root [P1]: P0 goes in at 0 giving [P0, P1], P1 is skipped, P2 goes
        // in at 2 giving [P0, P1, P2].
        int index = 0;
        for (PlaylistBase playlist : playlists) {
            if (selected == null || selected.getPlaylist().getId() != playlist.getId()) {
                PlaylistItem2<RepeatPlaylistEntry> playlistItem2 = new PlaylistItem2<>(getContext(), this.listManager, playlist, this);
                listManager.getRootItem().addItemAt(index, playlistItem2);
            }
            index++;
        }
    }

    @Override
    public void onDeselected(PlaylistItem2 item) {
        // Edit mode is left first, then the other cards are put back around the closed playlist,
        // and its entry rows are removed so it shows as a plain card again.
        setEditMode(false);
        insertPlaylistCards(item);
        item.removeAllChildren();
    }

    @Override
    public void onSelected(PlaylistItem2 item) {
        setEditMode(true);
        // Loading all songs inside one disableNotify/enableNotify pair and one read transaction applies
        // them as a single batch.
        listManager.getRootItem().removeAllExcept(item);

        listManager.disableNotify();
        DbTransactions.readWith(getContext(), db -> {
            loadSongsFromDatabase(item, db);
        });
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    private void loadSongsFromDatabase(PlaylistItem2 item, SQLiteDatabase db) {
        // loadItems reads through the db of the surrounding read transaction; the result is cast
        // to repeat playlist entries, and each becomes a child row in the loaded order.
        List<RepeatPlaylistEntry> entries = (List<RepeatPlaylistEntry>) item.getPlaylist().loadItems(getContext(), db);
        for (RepeatPlaylistEntry entry : entries) {
            item.addItem(new ExpandableItem(getContext(), listManager, entry, this));
        }
    }

    @Override
    protected int listLayoutRes() {
        return R.layout.fragment_playlist_list;
    }

    @Override
    protected int emptyTextRes() {
        return R.string.list_empty_playlist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        PlaylistItem2.registerClickIds(dragHelper::select);
        // The store is loaded before reloadPlaylists reads from it. The store itself is created in
        // onCreate.
        playlistStore.reload(getContext());
        reloadPlaylists();
        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        playlistStore = new AlbumListCache();
        // These listeners are removed again in onDestroy.
        PlaylistNotifier.getInstance().addListener(this);
        mediaObserver = new ListChangeNotifier(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaObserver.removeListener(this);
        PlaylistNotifier.getInstance().removeListener(this);
    }

    @Override
    public void searchQueryChanged(String query) {
        super.searchQueryChanged(query);
        // The store filters by the query, and reloadPlaylists rebuilds the cards, which also
        // leaves edit mode.
        playlistStore.setQuery(query);
        reloadPlaylists();
    }

    @Override
    public boolean canSelectItem(ExpandableItem songItem) {
        // Entry rows can be selected only while a playlist is opened.
        return editMode;
    }

    @Override
    public boolean canDragItem(PlaylistItem2 item) {
        // Cards can be dragged only in change-order mode.
        return isChangeOrderMode();
    }

    @Override
    public boolean isSelectableItem(PlaylistItem2 album) {
        return isSelectionMode();
    }

    @Override
    public void onItemMoved(PlaylistItem2 playlist1, PlaylistItem2 playlist2) {
        // The two sort orders are swapped, for example 3 and 5 become 5 and 3. Both playlists then
        // go through saveSortOrder(db) in one write transaction.
        long order = playlist1.getPlaylist().getSortOrder();
        playlist1.getPlaylist().setSortOrder(playlist2.getPlaylist().getSortOrder());
        playlist2.getPlaylist().setSortOrder(order);
        DbTransactions.writeWithTransaction(getContext(), db -> {
            playlist1.getPlaylist().saveSortOrder(db);
            playlist2.getPlaylist().saveSortOrder(db);
        });
        // Sort orders changed, so the cached store is invalidated.
        playlistStore.invalidate();
    }

    @Override
    public boolean canEditItem(PlaylistItem2 item) {
        // Playlist cards are editable only in card mode.
        return !editMode;
    }

    @Override
    public void onSortClicked(View view) {
        // Card mode offers only alphabetical order and sorts the playlists themselves through the
        // store; edit mode adds time and duration and sorts the opened playlist's entries.
        SortMenu sort;
        if (!editMode) {
            sort = new SortMenu();
            sort.groupEnabled = false;
            sort.userDefinedVisible = false;
            sort.fileNameVisible = false;
            sort.alphabetVisible = true;
            sort.dateAddedVisible = false;
            sort.subMenuVisible = false;
            sort.setSortListener(sortOrder -> {
                onPlaylistSortSelected(sortOrder);
            });
        } else {
            sort = new SortMenu();
            sort.groupEnabled = false;
            sort.userDefinedVisible = false;
            sort.alphabetVisible = true;
            sort.dateAddedVisible = false;
            sort.fileNameVisible = false;
            sort.timeVisible = true;
            sort.subMenuVisible = false;
            sort.durationVisible = true;
            sort.setSortListener(sortOrder -> {
                onSongSortSelected(sortOrder);
            });
        }
        sort.show(getContext(), view);
    }

    private void onPlaylistSortSelected(SortMenu.SortOrder sortOrder) {
        // The chosen menu order becomes a comparator index that playlistStore.sortAndSave uses.
        applyPlaylistOrder(SongOrderComparators.indexOfSortType(sortOrder));
    }

    private void onSongSortSelected(SortMenu.SortOrder sortOrder) {
        int index = SongTimeComparators.indexOfSortType(sortOrder);
        sortPlaylistSongs(index);
    }

    @Override
    public void createPlaylist() {
        // The completion callback is empty; cards for created playlists are added in
        // onPlaylistEvent.
        PlaylistActions.createRepeatPlaylistCreator().create(getContext(), (id, playlist) -> {
        });
    }

    /**
     * For each active playlist, the entry rows' tracks are collected, sorted with the chosen
     * comparator, written back as the new order through PlaylistOrder.reorderTracks and re-added
     * as rows in that order; children that are not entry rows are dropped by removeAllChildren and
     * not re-added.
     */
    private void sortPlaylistSongs(int index) {
        // Notifications stay off until every playlist is rebuilt, then one change is reported.
        listManager.disableNotify();
        ArrayList<PlaylistItem2<RepeatPlaylistEntry>> playlists = listManager.getRootItem().getChildren();
        for (final PlaylistItem2<RepeatPlaylistEntry> playlist : playlists) {
            if (playlist.isActive()) {
                IndexedList<Item> songs = playlist.getChildren();
                List<PlaylistEntry> songList = new ArrayList<>();
                ListFilter.forEachInstance(songs, ExpandableItem.class, item -> {
                    songList.add(item.getTrack());
                });
                Collections.sort(songList, SongTimeComparators.getComparator(index));

                playlist.removeAllChildren();
                PlaylistOrder.reorderTracks(getContext(), songList);
                for (PlaylistEntry entry : songList) {
                    playlist.addItem(new ExpandableItem(getContext(), listManager, entry, this));
                }
            }
        }
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    private void reloadPlaylists() {
        // Rebuilding from the store shows cards, so edit mode is left first.
        setEditMode(false);

        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        List<PlaylistBase<RepeatPlaylistEntry>> playlists = playlistStore.getItems(getContext());
        for (PlaylistBase playlist : playlists) {
            listManager.getRootItem().addItem(new PlaylistItem2<>(getContext(), this.listManager, playlist, this));
        }
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    private void applyPlaylistOrder(int index) {
        // The store sorts and saves the new order, then the cards are rebuilt from it.
        playlistStore.sortAndSave(getContext(), index);
        reloadPlaylists();
    }

    @Override
    public void onPlaylistEvent(PlaylistNotifier.PlaylistEvent event, RepeatPlaylist playlist) {
        // Only PLAYLIST_CREATED is handled. The store gets the new playlist in either mode, but a
        // card is added and scrolled to only in card mode, since in edit mode the root must hold
        // just the opened playlist.
        switch (event) {
            case PLAYLIST_CREATED:
                playlistStore.add(playlist);
                if (!editMode) {
                    PlaylistItem2<RepeatPlaylistEntry> item = new PlaylistItem2<>(getContext(), this.listManager, playlist, this);
                    listManager.getRootItem().addItem(item);
                    listManager.scrollToItem(item);
                }
                break;
        }
    }
}
