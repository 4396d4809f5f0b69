package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;
import com.renverio.app.musicplayer.track.sort.SongTimeComparators;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.events.TrackDeleter;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.MenuItems;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.songlist.FilterableSortedList;
import com.renverio.app.musicplayer.songlist.PlaylistSongList;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.selection.PlaylistOrder;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the songs that have saved repeat parts. Opening a song enters edit mode, keeps only that
 * row, and its children become a control row followed by one row per repeat part. repeatPartStore
 * holds the songs, the query and the sort mode saved under "REPEAT_PART_SORT_MAIN_SONG";
 * reloadItems rebuilds every row from it and always leaves edit mode. hideMode switches the
 * rebuilt list into a hiding or unhiding view during selection and is reset by closeMenu. In edit
 * mode the play, add-to-playlist and remove actions work on the selected repeat parts instead of
 * songs.
 */
public class RepeatPartListFragment extends SongListFragment<SongItem> {
    /**
     * Created in onCreate with the saved sort mode; invalidated after deletions so that the next
     * getItems reflects them.
     */
    private FilterableSortedList repeatPartStore;
    /**
     * Assigned in createMainMenuBar. setEditMode dereferences it, and so does reloadItems, which
     * calls setEditMode.
     */
    private PlaylistMenuController repeatPartOrderStore;
    /**
     * True while a single song is open with its repeat parts shown.
     */
    private boolean inEditMode;
    // 0 = normal list, 1 = hiding items, 2 = unhiding items
    private int hideMode;

    public RepeatPartListFragment() {
        this.inEditMode = false;
        this.hideMode = 0;
    }

     @Override
     protected ItemAdapter createAdapter()
     {
         // A plain adapter: no extra view types are needed here.
         return new ItemAdapter(this.listManager.getItems());
     }

    @Override
    protected int listLayoutRes()
    {
        return R.layout.fragment_repeat_part_song_list;
    }

    @Override
    protected int emptyTextRes() {
        return R.string.list_empty_repeat_parts;
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        // With no saved preference, sort mode 0 is used.
        this.repeatPartStore = new PlaylistSongList(PrefsHelper.getInt(this.requireContext(), "REPEAT_PART_SORT_MAIN_SONG", 0));
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The store is reloaded before the first rebuild so that the rows match the database.
        this.repeatPartStore.reload(this.requireContext());
        this.reloadItems();
        return onCreateView;
    }

    @Override
    public void searchQueryChanged(final String query)
    {
        // The query goes to the store, and the list is rebuilt, which also closes an open song.
        this.repeatPartStore.setQuery(query);
        this.reloadItems();
    }

    @Override
    public void onSortClicked(final View view)
    {
        SortMenu.OnSortChangeListener listener;
        final SortMenu sortMenu = new SortMenu();
        // In edit mode the menu sorts the open song's repeat parts by name, time or duration.
        // Otherwise it sorts the songs, seeded with the store's current mode.
        if (this.inEditMode) {
            sortMenu.groupEnabled = false;
            sortMenu.userDefinedVisible = false;
            sortMenu.fileNameVisible = false;
            sortMenu.alphabetVisible = true;
            sortMenu.dateAddedVisible = false;
            sortMenu.artistVisible = false;
            sortMenu.timeVisible = true;
            sortMenu.durationVisible = true;
            sortMenu.subMenuVisible = false;
            listener = sortOrder -> this.onSortSelected(sortOrder);
        }
        else {
            sortMenu.sortOrder = PlaylistItemComparators.getSortType(this.repeatPartStore.getSortMode());
            sortMenu.userDefinedVisible = false;
            sortMenu.fileNameVisible = true;
            sortMenu.alphabetVisible = true;
            sortMenu.dateAddedVisible = true;
            sortMenu.artistVisible = true;
            sortMenu.subMenuVisible = false;
            listener = sortOrder -> this.onRepeatSortSelected(sortOrder);
        }
        sortMenu.setSortListener(listener);
        sortMenu.show(this.requireContext(), view);
    }

    private void onSortSelected(final SortMenu.SortOrder sortOrder)
    {
        // Edit-mode choices are mapped through SongTimeComparators and applied to the open song's
        // repeat parts; they are not saved to preferences.
        this.applySongSortMode(SongTimeComparators.indexOfSortType(sortOrder));
    }

    private void onRepeatSortSelected(final SortMenu.SortOrder sortOrder)
    {
        this.applyRepeatSort(PlaylistItemComparators.indexOfSortType(sortOrder));
    }

    private void applySongSortMode(final int sortType)
    {
        this.listManager.disableNotify();
        // For each open song, its repeat-part tracks are collected, sorted, and stored in the new
        // order through PlaylistOrder. Its children are then rebuilt: the control row first, then
        // one row per track.
        for (final SongItem songItem : this.listManager.getRootItem().getChildren()) {
            if (songItem.isActive()) {
                final List tracks = new ArrayList();
                ListFilter.forEachInstance(songItem.getChildren(), ExpandableItem.class, expandableItem -> tracks.add(expandableItem.getTrack()));
                Collections.sort(tracks, SongTimeComparators.getComparator(sortType));
                PlaylistOrder.reorderTracks(this.requireContext(), tracks);
                songItem.removeAllChildren();
                // The control row's menu is a bitwise OR of flags for delete, add to playlist, web
                // search, show/hide, edit repeat, extra and auto-generate.
                final int flags = MenuItems.FLAG_DELETE_FILE | MenuItems.FLAG_ADD_TO_PLAYLIST | MenuItems.FLAG_WEB_SEARCH | MenuItems.FLAG_SHOW_HIDE | MenuItems.FLAG_EDIT_REPEAT | MenuItems.FLAG_EXTRA | MenuItems.FLAG_AUTO_GENERATE;
                final Mp3ControllerItem mp3ControllerItem = new Mp3ControllerItem(this.requireContext(), this.listManager, this, flags);
                songItem.addItem(mp3ControllerItem);
                this.fillMenuTitle(mp3ControllerItem);
                for (final PlaylistEntry playlistEntry : (List<PlaylistEntry>) tracks) {
                    songItem.addItem(new ExpandableItem(this.requireContext(), this.listManager, playlistEntry, this));
                }
            }
        }
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    private void setEditMode(final boolean inEditMode)
    {
        // The assignment inside the condition stores the new state before branching. The
        // change-order button is visible only in edit mode.
        if (this.inEditMode = inEditMode) {
            this.repeatPartOrderStore.setChangeOrderVisible(true);
            return;
        }
        this.repeatPartOrderStore.setChangeOrderVisible(false);
    }

    private void onDeleteChoice(final ParentItem parentItem, final int n) {
        // Only choice 0 deletes: the song row is removed, the store is marked stale and the list
        // is rebuilt. Any other choice changes nothing.
        if (n == 0) {
            parentItem.removeFromParent();
            this.repeatPartStore.invalidate();
            this.reloadItems();
        }
    }

    private void applyRepeatSort(final int n)
    {
        // The mode is saved and set on the store, then the list is rebuilt. closeMenu also resets
        // any hide or unhide view.
        PrefsHelper.putInt(this.requireContext(), "REPEAT_PART_SORT_MAIN_SONG", n);
        this.repeatPartStore.setSortMode(n);
        this.reloadItems();
        this.closeMenu();
    }

    private void reloadItems()
    {
        // Leaves edit mode, then replaces the root's children with the store's songs, filtered by
        // the current hideMode.
        this.setEditMode(false);
        this.listManager.disableNotify();
        this.listManager.getRootItem().removeAllChildren();
        this.addSongItems(this.listManager.getRootItem(), this.repeatPartStore.getItems(this.requireContext()), this.hideMode);
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    @Override
    public void onDeselected(final SongItem songItem)
    {
        this.setEditMode(false);
        super.onDeselected(songItem);
        this.listManager.disableNotify();
        // The deselected row stays in place while the store's other songs are inserted around it.
        this.addSongItemsAt(this.listManager.getRootItem(), songItem, this.repeatPartStore.getItems(this.requireContext()), this.hideMode);
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    @Override
    public boolean canDrag(final SongItem songItem)
    {
        // Songs can be dragged only while none is open.
        return !this.inEditMode;
    }

    @Override
    public boolean isRemovable(final SongItem songItem)
    {
        return !this.inEditMode && super.isRemovable(songItem);
    }

    @Override
    public void onSelected(final SongItem songItem)
    {
        this.setEditMode(true);
        // Edit mode starts and all other rows are removed before the base class opens this song.
        this.listManager.getRootItem().removeAllExcept(songItem);
        super.onSelected(songItem);
    }

    @Override
    public void onSongClicked(final SongItem songItem)
    {
        if (this.inEditMode) {
            // The queue holds the song first, then each repeat-part track in its current row
            // order, and playback starts at index 0.
            final List<Object> list = new ArrayList<Object>();
            list.add(songItem.getSong());
            for (final Item item : songItem.getChildren()) {
                if (item instanceof ExpandableItem) {
                    list.add(((ExpandableItem)item).getTrack());
                }
            }
            if (list.size() != 0) {
                HMediaService.sendPlaySource(this.requireContext(), PlaybackQueue.createMixed(this.requireContext(), list, 0));
            }
        }
        else {
            super.onSongClicked(songItem);
        }
    }

    @Override
    protected void configureActionMenu(final SelectModeMenu selectModeMenu)
    {
        // In edit mode only removal is offered. In song selection, hide and unhide appear
        // according to whether any selected song is visible or hidden.
        if (this.inEditMode) {
            selectModeMenu.hideVisible = false;
            selectModeMenu.unhideVisible = false;
            selectModeMenu.removeVisible = true;
            selectModeMenu.removeFilesVisible = false;
            selectModeMenu.viewVisible = false;
        }
        else if (this.isSelectionMode()) {
            final List<MediaItem> selectedSongs = this.selectedSongs();
            selectModeMenu.hideVisible = this.anySongVisible(selectedSongs);
            selectModeMenu.unhideVisible = this.anySongHidden(selectedSongs);
        }
    }

    @Override
    protected PlayerController createMainMenuBar(final View view)
    {
        this.repeatPartOrderStore = new PlaylistMenuController(this.requireContext());
        return new PlaylistMenuPresenter(this.repeatPartOrderStore, this, this, view);
    }

    @Override
    protected void addSelectedToPlaylist() {
        // In edit mode the selected repeat parts are added to a playlist chosen through the
        // repeat-playlist loader, and the menu closes whether or not anything was selected.
        if (this.inEditMode) {
            final List<PlaylistEntry> selectedAlbums = this.selectedAlbums();
            if (selectedAlbums.size() != 0) {
                PlaylistActions.createRepeatPlaylistLoader(this.requireContext()).load((confirmed, playlist) -> this.confirmDelete(selectedAlbums, confirmed, playlist));
            }
            this.closeMenu();
        }
        else {
            super.addSelectedToPlaylist();
        }
    }

    @Override
    public boolean isSelectableItem(final ExpandableItem expandableItem)
    {
        // Any repeat part can be selected, but only while selection mode is on.
        return this.isSelectionMode();
    }

    @Override
    public boolean canSelectItem(final ExpandableItem expandableItem)
    {
        return true;
    }

    private void confirmDelete(final List<PlaylistEntry> list, final boolean b, final PlaylistBase playlist) {
        // Runs only when the loader reports a confirmed choice; every entry is then written to
        // that playlist's id in one transaction.
        if (b) {
            DbTransactions.writeWithTransaction(this.requireContext(), sqLiteDatabase -> RepeatPlaylistItemDao.addRepeatPartsToPlaylist(sqLiteDatabase, list, playlist.getId()));
        }
    }

    @Override
    public void onDeleteFile(final Mp3ControllerItem mp3ControllerItem) {
        final ParentItem parentItem = mp3ControllerItem.getParent();
        // Deletion is offered only when the control row sits under a song row; the dialog's choice
        // is passed to onDeleteChoice.
        if (parentItem instanceof SongItem) {
            final SongItem songItem = (SongItem) parentItem;
            TrackDeleter.confirmDeleteTrack(this.requireContext(), songItem.getSong(), n -> this.onDeleteChoice(parentItem, n));
        }
    }

    @Override
    protected void onSelectionModeEntered(final SelectModeMenu.SelectModeAction selectModeAction) {
        // Hide and unhide selections rebuild the list with hideMode 1 or 2 before the base class
        // enters selection mode.
        if (selectModeAction == SelectModeMenu.SelectModeAction.HIDE_ITEMS) {
            this.hideMode = 1;
            this.reloadItems();
        }
        else if (selectModeAction == SelectModeMenu.SelectModeAction.UNHIDE_ITEMS) {
            this.hideMode = 2;
            this.reloadItems();
        }
        super.onSelectionModeEntered(selectModeAction);
    }

    @Override
    public void closeMenu() {
        // The list is rebuilt only if a hide or unhide view was active, and hideMode returns to 0
        // first.
        if (this.hideMode != 0) {
            this.hideMode = 0;
            this.reloadItems();
        }
        super.closeMenu();
    }

    @Override
    protected void playSelected() {
        // In edit mode a queue is built from the selected repeat parts, starting at the first one.
        if (this.inEditMode) {
            final List<PlaylistEntry> selectedAlbums = this.selectedAlbums();
            if (selectedAlbums.size() != 0) {
                HMediaService.sendPlaySource(this.requireContext(), PlaybackQueue.createFromEntries(this.requireContext(), selectedAlbums, 0));
            }
            this.closeMenu();
        }
        else {
            super.playSelected();
        }
    }

    @Override
    protected void onRefreshRequested() {
        this.reloadItems();
    }

    @Override
    public void onSongEvent(final SongModel.Visibility visibility, final MediaItem mediaItem) {
        super.onSongEvent(visibility, mediaItem);
        // Only visibility changes to visible or hidden rebuild the list; other kinds are left to
        // the base class.
        if (visibility == SongModel.Visibility.VISIBLE || visibility == SongModel.Visibility.HIDDEN) {
            this.reloadItems();
        }
    }

    @Override
    public void onSongsEvent(final SongModel.Visibility visibility, final List<MediaItem> list) {
        super.onSongsEvent(visibility, list);
        if (visibility == SongModel.Visibility.VISIBLE || visibility == SongModel.Visibility.HIDDEN) {
            this.reloadItems();
        }
    }

    @Override
    public void removeSelectedSongs() {
        // In edit mode, the base class's removal is replaced: the list is refreshed, then deleted
        // repeat-part rows are dropped. closeMenu runs in both modes.
        if (this.inEditMode) {
            this.refreshAfterChange();
            this.removeHiddenParts();
        }
        else {
            super.removeSelectedSongs();
        }
        this.closeMenu();
    }

    // Drops the repeat-part rows whose entries have been removed.
    private void removeHiddenParts() {
        final List<Item> items = this.listManager.getItems();
        // The walk runs from the last index down to 0, so any removal only shifts rows that have
        // already been visited.
        for (int i = items.size() - 1; i > -1; --i) {
            final Item item = items.get(i);
            if (item instanceof ExpandableItem) {
                final ExpandableItem expandableItem = (ExpandableItem) item;
                if (expandableItem.getTrack().isDeleted()) {
                    expandableItem.removeFromParent();
                }
            }
        }
    }

    @Override
    public void onShowRequested(final SongItem songItem)
    {
        // Requests to show a song are honoured only in the normal view, not while hiding or
        // unhiding.
        if (this.hideMode == 0) {
            super.onShowRequested(songItem);
        }
    }
}
