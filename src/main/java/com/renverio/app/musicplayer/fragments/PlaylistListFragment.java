/*
 * Lists the user's playlists. Opening one enters edit mode: every other row is removed and that
 * playlist's songs are read from the database beneath it. playlistStore caches the playlists and
 * the search query; it is invalidated after each database write so the next read reloads it. In
 * edit mode the sort menu re-sorts the open playlist's songs and rewrites their stored sort order;
 * otherwise it sorts the playlists themselves through the store. The fragment listens for new
 * playlists and for songs added to or removed from the open playlist, registering in onCreateView
 * and unregistering in onDestroyView.
 */
package com.renverio.app.musicplayer.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.track.sort.SongComparators;
import com.renverio.app.musicplayer.track.sort.SongOrderComparators;
import com.renverio.app.musicplayer.events.ItemChangeNotifier;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.library.SongItem3;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.songlist.ArtistListCache;
import com.renverio.app.musicplayer.playlist.event.PlaylistFolderNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlaylistListFragment extends AbstractMediaListFragment<PlaylistItem2<PlaylistSong>> implements PlaylistItem2.SelectionListener, PlaylistFolderNotifier.FolderListener, ItemChangeNotifier.ItemChangeListener {
    /**
     * True while one playlist is open. It changes the sort menu, blocks canEditItem, gates
     * item-change events, and hides the create-playlist button.
     */
    private boolean inEditMode;
    /**
     * Created in onCreate and reloaded in onCreateView. Its getItems result is the source for
     * every rebuild and for re-inserting rows.
     */
    private ArtistListCache playlistStore;
    /**
     * Assigned in createMainMenuBar. setEditMode dereferences it, so updateList and onSelected
     * rely on that having run first.
     */
    private PlaylistMenuController playlistMenu;
    /**
     * Built with this fragment as its listener in onCreateView and detached in onDestroyView.
     */
    private ItemChangeNotifier playlistTouchHelper;

    public PlaylistListFragment() {
        super();
        this.inEditMode = false;
    }

    @Override
    protected ItemAdapter createAdapter()
    {
        return new ItemAdapter(this.listManager.getItems())
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n)
            {
                // view type of the song rows inside an expanded playlist
                if (n == 4) {
                    return SongItem3.createControlViewHolder(viewGroup);
                }
                return super.onCreateViewHolder(viewGroup, n);
            }
        };
    }

    @Override
    protected int listLayoutRes()
    {
        return R.layout.fragment_playlist_list;

    }

    @Override
    public boolean isSelectableItem(final PlaylistItem2 playlistItem2)
    {
        // Any playlist row is selectable only while selection mode is on.
        return this.isSelectionMode();
    }


    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        this.playlistStore = new ArtistListCache();
    }

    @Override
    protected void configureActionMenu(final SelectModeMenu selectModeMenu)
    {
        super.configureActionMenu(selectModeMenu);
        // For playlists, only plain removal is offered; the hide, unhide and remove-files actions
        // are switched off.
        selectModeMenu.hideVisible = false;
        selectModeMenu.unhideVisible = false;
        selectModeMenu.removeFilesVisible = false;
        selectModeMenu.removeVisible = true;
    }

    @Override
    public boolean canDragItem(final PlaylistItem2 playlistItem2)
    {
        // Rows can be dragged only while change-order mode is on.
        return this.isChangeOrderMode();
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // Row clicks with the registered ids are routed to the drag helper's select method.
        PlaylistItem2.registerClickIds(this.dragHelper::select);
        // The store is reloaded and the rows are built before the two listeners are attached.
        this.playlistStore.reload(this.requireContext());
        this.updateList();
        this.playlistTouchHelper = new ItemChangeNotifier(this);
        PlaylistFolderNotifier.getInstance().addListener(this);
        return onCreateView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes both registrations made in onCreateView, so events stop reaching this view after
        // it is destroyed.
        this.playlistTouchHelper.removeListener(this);
        PlaylistFolderNotifier.getInstance().removeListener(this);
    }

    @Override
    public void searchQueryChanged(final String s)
    {
        super.searchQueryChanged(s);
        this.playlistStore.setQuery(s);
        this.updateList();
    }

    @Override
    public void onItemMoved(final PlaylistItem2 playlistItem2, final PlaylistItem2 playlistItem3)
    {
        // Dragging swaps the two playlists' sort order values, then saves both in one transaction.
        // For example, A with 3 and B with 7 become A with 7 and B with 3.
        final long sortOrder = playlistItem2.getPlaylist().getSortOrder();
        playlistItem2.getPlaylist().setSortOrder(playlistItem3.getPlaylist().getSortOrder());
        playlistItem3.getPlaylist().setSortOrder(sortOrder);
        DbTransactions.writeWithTransaction(this.requireContext(), sqLiteDatabase -> {
            playlistItem2.getPlaylist().saveSortOrder(sqLiteDatabase);
            playlistItem3.getPlaylist().saveSortOrder(sqLiteDatabase);
        });
        // The cached order no longer matches the database, so the next getItems call reloads
        // it.
        this.playlistStore.invalidate();
    }

    @Override
    public boolean canEditItem(final PlaylistItem2 playlistItem2)
    {
        // A playlist can be edited only while no playlist is open.
        return !this.inEditMode;
    }

    @Override
    public void onFolderEvent(final PlaylistFolderNotifier.FolderEvent folderEvent, final SongPlaylist songPlaylist)
    {
        // Only PLAYLIST_CREATED is handled. The store always gets the new playlist, but a row is
        // added and scrolled to only outside edit mode, because in edit mode the list shows just
        // the open playlist; the new one appears on the next rebuild.
        switch (folderEvent) {
            case PLAYLIST_CREATED:
                this.playlistStore.add(songPlaylist);
                if (!this.inEditMode) {
                    final PlaylistItem2 playlistItem2 = new PlaylistItem2<>(this.requireContext(), this.listManager, songPlaylist, this);
                    this.listManager.getRootItem().addItem(playlistItem2);
                    this.listManager.scrollToItem(playlistItem2);
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateList()
    {
        // Rebuilding always leaves edit mode first, then replaces every row with one per playlist
        // from the store.
        this.setEditMode(false);
        this.listManager.disableNotify();
        this.listManager.getRootItem().removeAllChildren();
        for (final PlaylistBase playlistBase : this.playlistStore.getItems(this.requireContext())) {
            this.listManager.getRootItem().addItem(new PlaylistItem2<>(this.requireContext(), this.listManager, playlistBase, this));
        }
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    @Override
    protected void onSongVisibilityChanged()
    {
        // The store is reloaded from the database, not just invalidated, before the rows are
        // rebuilt.
        this.listManager.getRootItem().removeAllChildren();
        this.playlistStore.reload(this.requireContext());
        this.updateList();
    }

    @Override
    public void createPlaylist()
    {
        // The result callback is empty; a row for the new playlist is added only by onFolderEvent
        // when a PLAYLIST_CREATED event arrives.
        PlaylistActions.createPlaylistCreator().create(this.requireContext(), (created, playlist) -> {});
    }

    @Override
    protected void removeSelectedSongs() {
        super.removeSelectedSongs();
        // After the base class removes the selection, the cache is marked stale. If that emptied
        // the list, showNewPlaylists(null) re-inserts every playlist from the store and edit mode
        // ends.
        this.playlistStore.invalidate();
        if (this.listManager.getRootItem().isEmpty()) {
            this.showNewPlaylists((PlaylistItem2<PlaylistSong>)null);
            this.setEditMode(false);
        }
        this.closeMenu();
    }

    @Override
    public void onSortClicked(final View view)
    {
        SortMenu.OnSortChangeListener listener;
        final SortMenu sortMenu = new SortMenu();
        // In edit mode the menu offers song orders (name, date added, file name, artist) for the
        // open playlist; otherwise it offers only alphabetical order for the playlists. Neither
        // menu is seeded with a current order.
        if (this.inEditMode) {
            sortMenu.groupEnabled = false;
            sortMenu.userDefinedVisible = false;
            sortMenu.alphabetVisible = true;
            sortMenu.dateAddedVisible = true;
            sortMenu.fileNameVisible = true;
            sortMenu.artistVisible = true;
            sortMenu.subMenuVisible = false;
            listener = sortOrder -> this.onPlaylistSortSelected(sortOrder);
        }
        else {
            sortMenu.groupEnabled = false;
            sortMenu.userDefinedVisible = false;
            sortMenu.fileNameVisible = false;
            sortMenu.alphabetVisible = true;
            sortMenu.dateAddedVisible = false;
            sortMenu.subMenuVisible = false;
            listener = sortOrder -> this.onPlaylistSongSortSelected(sortOrder);
        }
        sortMenu.setSortListener(listener);
        sortMenu.show(this.requireContext(), view);
    }

    private void onPlaylistSortSelected(final SortMenu.SortOrder sortOrder)
    {
        // Edit-mode choices are mapped through SongComparators and applied to the open playlist's
        // songs.
        this.applyPlaylistSort(SongComparators.indexOfSortType(sortOrder));
    }

    private void onPlaylistSongSortSelected(final SortMenu.SortOrder sortOrder)
    {
        // Playlist-level choices are mapped through SongOrderComparators and handed to the store,
        // which sorts and saves.
        this.applyPlaylistSortMode(SongOrderComparators.indexOfSortType(sortOrder));
    }

    private void applyPlaylistSort(final int sortType)
    {
        this.listManager.disableNotify();
        // For each open playlist, its SongItem3 rows are collected, sorted, cleared, given new
        // stored sort orders, and re-added in the sorted sequence.
        for (final PlaylistItem2<PlaylistSong> playlistItem2 : this.listManager.getRootItem().getChildren()) {
            if (playlistItem2.isActive()) {
                final List songs = new ArrayList();
                ListFilter.forEachInstance(playlistItem2.getChildren(), SongItem3.class, songItem3 -> songs.add(songItem3.getPlaylistSong()));
                Collections.sort(songs, SongComparators.getComparator(sortType));
                playlistItem2.removeAllChildren();
                this.reorderPlaylists(songs);
                final Iterator<PlaylistSong> iterator2 = songs.iterator();
                while (iterator2.hasNext()) {
                    playlistItem2.addItem(new SongItem3(this.requireContext(), this.listManager, iterator2.next(), this));
                }
            }
        }
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    private void applyPlaylistSortMode(final int playlistSongOrderSortMode) {
        // The store applies and saves the new order, then the rows are rebuilt from it, leaving
        // edit mode.
        this.playlistStore.sortAndSave(this.requireContext(), playlistSongOrderSortMode);
        this.updateList();
    }

    // Hands the existing sort orders back out in the new sequence and stores them.
    private void reorderPlaylists(final List<PlaylistSong> list) {
        // The existing values are collected and sorted ascending, then the i-th smallest goes to
        // the i-th song, so the set of values stays the same. For example, songs sorted as X(5),
        // Y(2), Z(9) get 2, 5 and 9, becoming X=2, Y=5, Z=9. Every write goes through one
        // transaction.
        final List<Long> list2 = new ArrayList<Long>();
        final Iterator<PlaylistSong> iterator = list.iterator();
        while (iterator.hasNext()) {
            list2.add(iterator.next().getSortOrder());
        }
        Collections.sort(list2);
        final int size = list.size();
        DbTransactions.writeWithTransaction(this.requireContext(), sqLiteDatabase -> {
            for (int i = 0; i < size; ++i) {
                final PlaylistSong playlistSong = list.get(i);
                playlistSong.setSortOrder(list2.get(i));
                playlistSong.saveSortOrder(sqLiteDatabase);
            }
        });
    }

    @Override
    public void onSelected(final PlaylistItem2 playlistItem2)
    {
        // Edit mode starts and all other rows are dropped before the songs are loaded, so
        // getSelectedPlaylist later finds this playlist at index 0. The songs are added inside a
        // read transaction with notifications held back.
        this.setEditMode(true);
        this.listManager.getRootItem().removeAllExcept(playlistItem2);
        this.listManager.disableNotify();
        DbTransactions.readWith(this.requireContext(), sqLiteDatabase -> this.refreshPlaylistSongs(playlistItem2, sqLiteDatabase));
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    @Override
    public void onItemChanged(final PlaylistSong playlistSong) {
        // Only in edit mode, and only for the open playlist: the new song row is appended at the
        // end, whatever sort was chosen last.
        if (this.inEditMode) {
            final PlaylistItem2<PlaylistSong> selectedPlaylist = this.getSelectedPlaylist();
            if (selectedPlaylist != null && selectedPlaylist.getPlaylist().getId() == playlistSong.getPlaylistId()) {
                selectedPlaylist.addItem(new SongItem3(this.requireContext(), this.listManager, playlistSong, this));
            }
        }
    }

    /**
     * Relies on the edit-mode layout, where the root holds only the open playlist at index 0.
     * Returns null when the root is empty.
     */
    private PlaylistItem2<PlaylistSong> getSelectedPlaylist() {
        PlaylistItem2 playlistItem2 = null;
        final List children = this.listManager.getRootItem().getChildren();
        if (children.size() != 0) {
            playlistItem2 = (PlaylistItem2) children.get(0);
        }
        return (PlaylistItem2<PlaylistSong>)playlistItem2;
    }

    @Override
    public void onItemRangeChanged(final long playlistId, final long songId)
    {
        if (this.inEditMode) {
            final PlaylistItem2<PlaylistSong> selectedPlaylist = this.getSelectedPlaylist();
            // Every row of that song is removed from the opened playlist.
            if (selectedPlaylist == null || selectedPlaylist.getPlaylist().getId() != playlistId) {
                return;
            }
            // After a removal, the next row shifts into slot i, so i and size are both decremented
            // to avoid skipping it. For example, with children a(5), b(5), c(7) and songId 5, a is
            // removed and i goes back to 0, then b is removed and c is kept.
            final ArrayList children = selectedPlaylist.getChildren();
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                final Item item = (Item) children.get(i);
                if (item instanceof SongItem3 && ((SongItem3)item).getPlaylistSong().getSongId() == songId) {
                    selectedPlaylist.removeChildAt(i);
                    --i;
                    --size;
                }
            }
        }
    }

    private void refreshPlaylistSongs(final PlaylistItem2 playlistItem2, final SQLiteDatabase sqLiteDatabase)
    {
        // The playlist's songs are loaded through the caller's open database and added as children
        // of its row.
        this.addPlaylistItems(playlistItem2, playlistItem2.getPlaylist().loadItems(this.requireContext(), sqLiteDatabase));
    }

    private void setEditMode(final boolean inEditMode)
    {
        this.inEditMode = inEditMode;
        if (!inEditMode) {
            // The create-playlist button is shown only outside edit mode.
            this.playlistMenu.setCreatePlaylistVisible(true);
        }
        else {
            this.playlistMenu.setCreatePlaylistVisible(false);
        }
    }

    public void showNewPlaylists(final PlaylistItem2<PlaylistSong> playlistItem2)
    {
        // n counts every playlist in the store, including the one left in place, so each other
        // playlist goes back at its store index. With store P, Q, R and Q kept: P is inserted at 0
        // giving [P, Q], then R is inserted at 2 giving [P, Q, R]. A null argument re-adds every
        // playlist.
        int n = 0;
        for (final PlaylistBase playlistBase : this.playlistStore.getItems(this.requireContext())) {
            if (playlistItem2 == null || playlistItem2.getPlaylist().getId() != playlistBase.getId()) {
                this.listManager.getRootItem().addItemAt(n, new PlaylistItem2<>(this.requireContext(), this.listManager, playlistBase, this));
            }
            ++n;
        }
    }

    @Override
    protected PlayerController createMainMenuBar(final View view)
    {
        // The controller is kept for setEditMode; change-order and create-playlist start visible.
        // The fragment is passed to the presenter twice, once for each listener role.
        this.playlistMenu = new PlaylistMenuController(this.requireContext());
        this.playlistMenu.setChangeOrderVisible(true);
        this.playlistMenu.setCreatePlaylistVisible(true);
        return new PlaylistMenuPresenter(this.playlistMenu, this, this, view);
    }

    @Override
    public void onDeselected(final PlaylistItem2 playlistItem2)
    {
        // The other playlists are restored around this row first, then its song rows are cleared,
        // closing it.
        this.setEditMode(false);
        this.showNewPlaylists(playlistItem2);
        playlistItem2.removeAllChildren();
    }

    @Override
    protected int emptyTextRes()
    {
        return R.string.list_empty_playlist;
    }
}
