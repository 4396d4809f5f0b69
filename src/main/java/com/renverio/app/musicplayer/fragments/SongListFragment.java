/*
 * Shows library songs as a tree of rows in a fast-scroll recycler list, with control rows and
 * repeat parts nested under them, and turns taps, menus and drags into database writes, playback
 * requests and show/hide changes. onCreate builds the ItemManager tree and registers the SongModel
 * listener and two local broadcast receivers; onCreateView inflates the layout, attaches the
 * adapter, wires a RecyclerSelector for clicks, taps and drags, and starts listening to NowPlaying
 * and modeController. Every list-mode switch goes through modeController into onStateChanged,
 * which redraws the affected rows and sets the menu bar state. Bulk actions collect songs through
 * selectedSongs and usually end in closeMenu, which returns to NORMAL_STATE. Subclasses supply the
 * menu bar and may override the layout, empty text, adapter and several empty hooks; onDestroyView
 * and onDestroy undo the registrations.
 */
package com.renverio.app.musicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.renverio.app.musicplayer.BackPressHandler;
import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.AdScoreTracker;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.common.TimeFormat.CounterSnapshot;
import com.renverio.app.musicplayer.common.AppUtils.Holder;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.events.PlaylistChangeNotifier;
import com.renverio.app.musicplayer.events.RepeatEditor;
import com.renverio.app.musicplayer.events.RepeatSectionDialogs;
import com.renverio.app.musicplayer.events.TrackDeleter;
import com.renverio.app.musicplayer.fastscroll.FSRVEmptySupport;
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.ControlledSongItem;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.FolderItem;
import com.renverio.app.musicplayer.library.MenuItems;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.PlaylistItem;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem3;
import com.renverio.app.musicplayer.core.library.contracts.DatabaseUpgrader;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.list.RootItem;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.menus.SelectionMenu;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistItem;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playlist.ui.MenuControls;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistDialog;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.playlist.ui.PlaylistSelectDialog;
import com.renverio.app.musicplayer.playlist.ui.RecentPlaylistSaver;
import com.renverio.app.musicplayer.playlist.ui.RecyclerSelector;
import com.renverio.app.musicplayer.settings2.VisibilityOptions;
import com.renverio.app.musicplayer.songlist.RefCounter;
import com.renverio.app.musicplayer.songlist.SongActions;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.songlist.TreeWalker;
import com.renverio.app.musicplayer.ui.ads.AdInserter;
import com.renverio.app.musicplayer.ui.recycler.PlayingItemScroller;
import com.renverio.app.musicplayer.ui.state.DefaultListState;
import com.renverio.app.musicplayer.ui.state.ListMode;
import com.renverio.app.musicplayer.ui.state.ObservableState;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;
import com.renverio.app.musicplayer.v2.repeatedit.WaveFormData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * T is the ItemManager's item type. The fragment is the listener for every row kind it builds
 * (song rows, control rows, repeat-part rows, ordered rows), so those rows call back here for
 * clicks, selection, menus, ordering and indentation.
 */
public abstract class SongListFragment<T extends Item> extends Fragment implements BackPressHandler,
        NowPlaying.NowPlayingListener,
        ObservableState.StateListener<ListMode>,
        RootItem.RootChangeListener,
        ExpandableItem.Listener,
        Mp3ControllerItem.Mp3ControllerListener,
        SongItem.Listener,
        SongModel.SongModelListener,
        ControlledSongItem.Listener,
        MenuControls,
        PlaylistMenuPresenter.PlaylistMenuActions, PlaylistChangeNotifier.PlaylistChangeListener
{

    /**
     * Holds the current ListMode. setValue and setValueAt reach onStateChanged because the
     * fragment adds itself as a listener in onCreateView. onDestroy disposes it and sets it to
     * null.
     */
    protected DefaultListState modeController = new DefaultListState();
    /**
     * Created in onCreate, so it exists before onCreateView attaches it to the recycler view and
     * before createAdapter reads its items. onDestroy releases it and sets it to null.
     */
    protected ItemManager<T> listManager;
    protected ItemAdapter adapter;
    /**
     * Gets the list_empty view in onCreateView as its empty view. onDestroy sets it to null, and
     * onResume checks for that before scrolling.
     */
    private FSRVEmptySupport recyclerView;
    /**
     * Routes row clicks, long taps and drag moves back to this fragment through the listeners set
     * in onCreateView. onDestroy releases it.
     */
    protected RecyclerSelector dragHelper;
    /**
     * Set by onPause and consumed once by onResume, so expanded song rows are collapsed only on the first onResume
     * after an onPause.
     */
    private boolean refreshPending = false;
    /**
     * The bulk action picked from the edit menu while in NORMAL_STATE. confirmSelection runs it
     * after the user has picked rows, and the NORMAL_STATE branch of onStateChanged clears it.
     */
    private SelectModeMenu.SelectModeAction pendingSelectAction = null;
    protected AdView adView;
    private PlaylistChangeNotifier mediaListener;
    private PlayerController mainMenuBar = null;
    private BroadcastReceiver mediaVisibilityReceiver;
    /**
     * Wall-clock milliseconds at which scrolling last became idle. It stays 0 until the first
     * scroll, so the first UPDATE_INFO in onChanged always scrolls to the playing row.
     */
    private long lastScrollTime = 0;

    /**
     * Registered in onCreate for the action string that onActionMenuClick broadcasts after the
     * visibility option changes, so every fragment registered for it runs onRefreshRequested.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onRefreshRequested();
        }
    };

    /**
     * Reloads the banner into adView when its own action string is broadcast. Registered and
     * unregistered together with refreshReceiver.
     */
    private BroadcastReceiver adReloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AdManager.loadBannerAdInto(getContext(), adView);
        }
    };


    /**
     * Empty by default. Subclasses override it to rebuild their rows once the visibility option
     * has changed.
     */
    protected void onRefreshRequested()
    {
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Handles only control rows whose parent is a song row. The song row leaves the tree only when
     * the confirm callback reports 0; any other result keeps it.
     */
    @Override
    public void onDeleteFile(Mp3ControllerItem control)
    {
        ParentItem parent = control.getParent();

        if(parent instanceof SongItem)
        {
            SongItem sItem = (SongItem)parent;

            TrackDeleter.confirmDeleteTrack(getContext(), sItem.getSong(), (result) ->
            {
                if(result == 0)
                    parent.removeFromParent();
            });
        }
    }



    /**
     * Bound as the drag helper's click listener; it passes the click to the row at index.
     */
    private void clickItemAt(int index)
    {
        listManager.clickItemAt(index);
    }


    /**
     * Marks the song visible through SongModel. onSelected adds the control row before any repeat
     * parts, so on an expanded song row child 0 is that control row, and it is redrawn to show the
     * new state.
     */
    @Override
    public void onShowRequested(SongItem songItem)
    {
        SongModel.getInstance().showSong(getContext(), songItem.getSong());
        if(songItem.isActive())
        {
            ArrayList<Item> items = songItem.getChildren();
            if(items.size() > 0)
            {
                Item item = items.get(0);
                item.notifyChanged();
            }
        }
    }


    /**
     * Dispatches a bulk action to its handler; unknown actions do nothing. Most handlers call
     * closeMenu themselves. REMOVE_ITEMS only writes to the database and leaves the mode
     * unchanged, and ADD_TO_PLAYLIST closes the menu only after the playlist loader answers.
     */
    protected final void runBulkAction(SelectModeMenu.SelectModeAction action)
    {
        switch(action)
        {
            case HIDE_ITEMS:
                hideSelected();
                break;
            case UNHIDE_ITEMS:
                unhideSelected();
                break;
            case ADD_TO_PLAYLIST:
                addSelectedToPlaylist();
                break;
            case REMOVE_ITEMS:
                removeSelectedSongs();
                break;
            case REMOVE_FILES:
                removeSelectedFiles();
                break;
            case PLAY_SELECTED:
                playSelected();
                break;
            default:
                break;
        }
    }

    /**
     * An empty selection skips the delete prompt, but the menu is still closed.
     */
    private void removeSelectedFiles()
    {
        List<MediaItem> songs = selectedSongs();
        if(songs.size() !=0)
        {
            TrackDeleter.deleteTracks(getContext(), songs);
        }
        closeMenu();
    }


    private void hideSelected()
    {
        List<MediaItem> songs = selectedSongs();
        if(songs.size() !=0)
        {
            SongModel.getInstance().hideSongs(getContext(), songs);
        }
        closeMenu();
    }

    private void unhideSelected()
    {
        List<MediaItem> songs = selectedSongs();
        if(songs.size() !=0)
        {
            SongModel.getInstance().showSongs(getContext(), songs);
        }
        closeMenu();
    }

    /**
     * The collected songs are reversed and the queue starts at index 0, so playback begins with
     * the last song that selectedSongs collected. With no songs, no play request is sent, but the
     * menu still closes.
     */
    protected void playSelected()
    {
        List<MediaItem> songs = selectedSongs();

        if(songs.size() !=0)
        {
            Collections.reverse(songs);
            HMediaService.sendPlaySource(
                    getContext(),
                    PlaybackQueue.createFromSongs(getContext(), songs, 0));
        }

        closeMenu();
    }



    /**
     * Called once in onCreateView with the mainMenuButtons view. onStateChanged calls setMenuState
     * on the result without a null check, so it must not return null; onDestroy releases it.
     */
    protected abstract PlayerController createMainMenuBar(View root);


    /**
     * Sets the control row's subtitle to the first list that already holds its parent, and returns
     * whether such a list exists. A song row looks in song playlists by song id; an ExpandableItem
     * or PlaylistItem looks in repeat playlists by its part's entry id. Any other parent returns
     * false and leaves the subtitle unchanged. onAddToPlaylist uses the result to choose between
     * the dialog and the quick save.
     */
    protected boolean fillMenuTitle(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        if(parent instanceof SongItem)
        {
            SongItem songItem = (SongItem)parent;
            String name = firstPlaylistName(songItem.getSong());
            item.setSubtitle(name);
            return  name != null;
        }
        else if(parent instanceof ExpandableItem)
        {
            ExpandableItem aItem = (ExpandableItem)parent;
            String name = firstRepeatPlaylistName(aItem.getTrack());
            item.setSubtitle(name);
            return  name != null;
        }
        else if(parent instanceof PlaylistItem) {
            PlaylistItem artistItem = (PlaylistItem)parent;

            String name = firstRepeatPlaylistName(artistItem.getTrack().getWrapped());
            item.setSubtitle(name);
            return  name != null;
        }
        return false;
    }

    /**
     * getSongId serves as the song key throughout this class, here and in now-playing and
     * repeat-part lookups. Returns null when the song is in no list.
     */
    private String firstPlaylistName(MediaItem song)
    {
        // Only the first name is used, in whatever order the DAO returns them.
        List<String> names =
                PlaylistDao.getPlaylistNamesForSong(getContext(), song.getSongId());

        if(names.isEmpty())
            return null;
        else
            return names.get(0);
    }



    /**
     * Same pattern as firstPlaylistName, but keyed by the repeat-part entry id rather than the
     * song id, and returns null when the part is in no repeat playlist.
     */
    private String firstRepeatPlaylistName(PlaylistEntry entry)
    {
        List<String> names =
                RepeatPlaylistDao.getRepeatPlaylistNamesForPart(getContext(), entry.getId());

        if(names.isEmpty())
            return null;
        else
            return names.get(0);
    }



    @Override
    public void onListsChanged(List<PlaylistEntry> adds)
    {
        // An empty result (no parts were generated) adds nothing. Otherwise the first entry's
        // song key is passed on with all of them.
        if(adds.isEmpty())
            return;
        // A new AdInserter is built on each call, over the current listManager with this fragment
        // as its listener.
        AdInserter inserter = new AdInserter(listManager, this);
        long songId = adds.get(0).getSong().getSongId();
        inserter.addAds(getContext(), songId, adds);
    }


    /**
     * Every song row may be dragged. Whether it may be removed depends on the mode: only
     * SELECT_STATE and SELECT_ITEMS_TO_DO allow it.
     */
    @Override
    public boolean canDrag(SongItem item)
    {
        return true;
    }

    @Override
    public boolean isRemovable(SongItem songItem)
    {
        return isSelectionMode();
    }



    /**
     * Bound as the long-tap listener. Works only from NORMAL_STATE, and passes the tapped position
     * to setValueAt so the SELECT_STATE branch of onStateChanged can mark that row. Taps in any
     * other mode are ignored.
     */
    protected void enterSelectionMode(int position)
    {
        if(modeController.getValue() == ListMode.NORMAL_STATE)
        {
            modeController.setValueAt(ListMode.SELECT_STATE, position);
        }
    }



    /**
     * Going back to NORMAL_STATE makes onStateChanged clear pendingSelectAction, redraw the rows
     * that changed and reset the menu bar.
     */
    @Override
    public void closeMenu()
    {
        modeController.setValue(ListMode.NORMAL_STATE);
    }


    protected boolean isChangeOrderMode()
    {
        return modeController.getValue() == ListMode.CHANGE_ORDER_STATE;
    }




    /**
     * Empty hook. onEditClicked calls it after setting its default flags and before showing the
     * menu, so subclasses can turn menu entries on or off.
     */
    protected void configureActionMenu(SelectModeMenu menu)
    {
    }



    /**
     * The whole tree walk, with all its row deletions, runs inside one writeWithTransaction call.
     * The rows stay in the tree and the mode is not changed here.
     */
    protected void removeSelectedSongs()
    {
        DbTransactions.writeWithTransaction(getContext(), (db) -> removeEmptyItems(db));
    }


    /**
     * Visits every node under the root with deleteIfSelected. That visitor returns false for a row
     * it has just deleted and true otherwise.
     */
    private void removeEmptyItems(SQLiteDatabase db)
    {
        TreeWalker.forEachNode(listManager.getRootItem(), (item) -> deleteIfSelected(db, item));
    }


    // returns false when the item was deleted from the database.
    private boolean deleteIfSelected(SQLiteDatabase db, Item item)
    {
        // Selected rows that are not DatabaseUpgrader are kept and get no database change.
        if(item.isSelected() && item instanceof DatabaseUpgrader)
        {
            ((DatabaseUpgrader)item).deleteRow(getContext(), db);
            return false;
        }
        return true;
    }


    /**
     * Called from refreshAfterChange over the flat item list. Only selected ExpandableItems have
     * their entry deleted from the database. The rows themselves are not removed from the tree
     * here.
     */
    private void deleteEmptyAlbums(List<Item> albums, SQLiteDatabase db)
    {
        for(Item item : albums)
        {
            if(item instanceof ExpandableItem)
            {
                if(item.isSelected())
                {
                    PlaylistEntry entry = ((ExpandableItem)item).getTrack();
                    entry.deleteFrom(getContext(), db);
                }
            }
        }
    }



    /**
     * Only switches the mode. The SEARCH_STATE branch of onStateChanged changes the menu bar and
     * redraws no rows; searchQueryChanged below ignores the query.
     */
    @Override
    public void openSearch()
    {
        modeController.setValue(ListMode.SEARCH_STATE);
    }

    @Override
    public void searchQueryChanged(String filter)
    {
    }



    /**
     * Any mode other than NORMAL_STATE is closed first and the press is consumed. In NORMAL_STATE
     * a selected row in the tree is exited instead. Only when neither applies does it return false
     * and leave the press to the host.
     */
    @Override
    public boolean handleBackPress()
    {
        if(modeController.getValue() != ListMode.NORMAL_STATE)
        {
            closeMenu();
            return true;
        }
        else if(popBackStackMode())
        {
            return true;
        }
        return false;
    }

    /**
     * Passes the current item list into one write transaction that deletes the entries of the
     * selected ExpandableItems.
     */
    protected void refreshAfterChange()
    {
        List<Item> items = listManager.getItems();

        DbTransactions.writeWithTransaction(getContext(), (db) -> deleteEmptyAlbums(items, db));
    }


    /**
     * Takes the first selected item under the root, casts it to SelectionMode (so it must
     * implement that interface), exits it and scrolls it into view. With no selected item it
     * returns false.
     */
    private boolean popBackStackMode()
    {
        Item found = listManager.getRootItem().findFirstSelected();
        if(found != null)
        {
            ((SelectionMode)found).exit();
            listManager.scrollToItem(found);
            return true;
        }

        return false;
    }

    /**
     * Skips rows that cannot be selected and rows that isItemChecked reports as active.
     * deselectAll and invertSelection below use the same filter, so active rows keep their
     * selection through all three menu actions.
     */
    private void selectAll()
    {
        for(Item item : listManager.getItems())
        {
            if(item.isSelectable() && !isItemChecked(item))
                item.setSelected(true);
        }
    }

    private void deselectAll()
    {
        for(Item item : listManager.getItems())
        {
            if(item.isSelectable() && !isItemChecked(item))
                item.setSelected(false);
        }
    }

    private void invertSelection()
    {
        for(Item item : listManager.getItems())
        {
            if(item.isSelectable() && !isItemChecked(item))
                item.setSelected(!item.isSelected());
        }
    }

    /**
     * True only for items that implement SelectionMode and report isActive; every other item
     * counts as unchecked.
     */
    private boolean isItemChecked(Item item)
    {
        if(item instanceof SelectionMode)
        {
            return ((SelectionMode)item).isActive();
        }
        return false;
    }

    /**
     * Indent in dp taken from the row's tree depth. Control rows and ExpandableItems use the same
     * formula, so nested rows line up.
     */
    @Override
    public int getPosition(SongItem item)
    {
        return LayoutUtils.getIndentDp(item.getDepth());
    }

    /**
     * Final, and the same for every row: rows show their selected look exactly while the list is
     * in CHANGE_ORDER_STATE.
     */
    @Override
    public final boolean isSelected(SongItem item)
    {
        return isChangeOrderMode();
    }

    /**
     * Marks the row of the song NowPlaying reports. For example, NowPlaying id 42 and song id 42
     * give true, while id -1 gives false for every row, even a song whose id is -1. A null song
     * never matches.
     */
    @Override
    public boolean isExpanded(SongItem item)
    {
        long id = NowPlaying.getInstance().id;
        MediaItem song = item.getSong();

        return song != null && (song.getSongId() == id && id != -1);
    }

    /**
     * Builds a queue from the selected song rows and starts it at the clicked song. Each song is
     * put at the front of the list, so the list ends in reverse visit order. takeSnapshot runs
     * before increment, so for the clicked row the snapshot holds the number of song rows visited
     * before it. For example, with A, B, C visited and B clicked: songList is C, B, A, the
     * snapshot is 1, the count is 3, and start = 3 - 1 - 1 = 1, which is B.
     */
    @Override
    public void onSongClicked(SongItem item)
    {
        List<MediaItem> songList = new ArrayList<>();

        CounterSnapshot snapshot = new CounterSnapshot(0);

        item.forEachSelected((child) ->
        {
            if(child instanceof SongItem)
            {
                songList.add(0, ((SongItem)child).getSong());

                if(child == item)
                    snapshot.takeSnapshot();

                snapshot.increment();
            }
        });

        int start = snapshot.getCount() - snapshot.getSnapshot() - 1;

        // When count equals the snapshot, start is -1 and no play request is sent.
        if(start != -1)
        {
            HMediaService.sendPlaySource(
                    getContext(),
                    PlaybackQueue.createFromSongs(getContext(), songList, start));
        }
    }



    /**
     * Always returns false, whichever item was chosen. Ids not listed are ignored, and cancel
     * leaves the current mode through closeMenu.
     */
    private boolean onSelectionMenuItem(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_item_select_all:
                selectAll();
                break;
            case R.id.menu_item_select_none:
                deselectAll();
                break;
            case R.id.menu_item_select_inverse:
                invertSelection();
                break;
            case R.id.menu_item_select_cancel:
                closeMenu();
                break;
            default:
                break;
        }

        return false;
    }



    /**
     * Looks only at the flat item list and returns the entries of the selected ExpandableItems in
     * list order.
     */
    protected List<PlaylistEntry> selectedAlbums()
    {
        List<PlaylistEntry> albums = new ArrayList<>();

        for(Item item : listManager.getItems())
        {
            if(item instanceof ExpandableItem && item.isSelected())
            {
                albums.add(((ExpandableItem)item).getTrack());
            }
        }

        return albums;
    }

    /**
     * Every item that forEachItem visits is passed to collectSongs, which appends to the shared
     * list. The result is a new, mutable list, so callers such as playSelected can reverse it.
     */
    protected List<MediaItem> selectedSongs()
    {
        List<MediaItem> songs = new ArrayList<>();

        listManager.getRootItem().forEachItem((item) ->
        {
            collectSongs(songs, item);
        });

        return songs;
    }

    /**
     * A song row adds its own song. Folder, album and artist rows add all their songs loaded from
     * storage. A PlaylistItem2 adds its songs only when its playlist is not a RepeatPlaylist,
     * reading them inside a database read. Every other item adds nothing. The list is never
     * deduplicated, so a song reached through two items appears twice.
     */
    private void collectSongs(List<MediaItem> songs, Item item)
    {
        if(item instanceof SongItem)
        {
            MediaItem song = ((SongItem)item).getSong();
            songs.add(song);
        }
        else
        {
            List<MediaItem> found;

            if(item instanceof FolderItem)
                found = ((FolderItem)item).getFolder().getExistingSongs(getContext());
            else if(item instanceof AlbumItem)
                found = ((AlbumItem)item).getAlbum().getSongs(getContext());
            else if(item instanceof ArtistItem)
                found = ((ArtistItem)item).getArtist().getSongs(getContext());
            else
            {
                if(item instanceof PlaylistItem2)
                {
                    PlaylistBase playlist = ((PlaylistItem2)item).getPlaylist();

                    if(!(playlist instanceof RepeatPlaylist))
                    {
                        DbTransactions.readWith(getContext(), (db) ->
                                collectPlaylistSongs(playlist, songs, db));
                    }
                }
                return;
            }

            songs.addAll(found);
        }
    }

    /**
     * Appends the playlist's songs in the order loadItems returns them.
     */
    private void collectPlaylistSongs(PlaylistBase playlist, List<MediaItem> songs, SQLiteDatabase db)
    {
        List<PlaylistSong> songItems = playlist.loadItems(getContext(), db);
        for(PlaylistSong item : songItems)
            songs.add(item.getSong());
    }



    /**
     * Bound as the child click listener. Passes both indices and the clicked view on to
     * listManager.dispatchClickAt.
     */
    private void onItemDrag(int fromIndex, int toIndex, View view)
    {
        listManager.dispatchClickAt(fromIndex, toIndex, view);
    }

    /**
     * Bound as the move filter. Returns listManager.swapItems's boolean result to the selector for
     * each move step.
     */
    private boolean swapItems(int fromIndex, int toIndex)
    {
        return listManager.swapItems(fromIndex, toIndex);
    }


    /**
     * Order matters: adView is looked up before registerAdReceiver loads into it, mainMenuBar
     * exists before this fragment listens to modeController, and listManager (created in onCreate) is
     * attached before the adapter is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(listLayoutRes(), container, false);
        adView = rootView.findViewById(R.id.adView);
        registerAdReceiver();

        // Created before modeController gets this fragment as a listener, because onStateChanged
        // uses mainMenuBar without checking it.
        mainMenuBar = createMainMenuBar(rootView.findViewById(R.id.mainMenuButtons));

        ImageView emptyImage = rootView.findViewById(R.id.list_empty_image);
        TextView emptyText = rootView.findViewById(R.id.list_empty_text);
        emptyImage.setImageResource(R.drawable.ic_empty_song);
        // Tints the empty-list icon with the color resolved from the theme attribute
        // myIconColor_sub.
        emptyImage.setColorFilter(AppUtils.resolveThemeAttr(getContext(), R.attr.myIconColor_sub, false));
        emptyText.setText(emptyTextRes());

        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setEmptyView(rootView.findViewById(R.id.list_empty));
        adapter = createAdapter();
        listManager.attach(recyclerView, adapter);
        recyclerView.setAdapter(adapter);


        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);


        // The selector is bound to the adapter. The static register calls below hand the SongItem,
        // Mp3ControllerItem, ExpandableItem and SongItem3 classes the same dragHelper::select
        // callback for their clicks.
        dragHelper = new RecyclerSelector(getContext(), recyclerView, adapter);
        dragHelper.setChildClickListener(this::onItemDrag);
        dragHelper.setTapListener(this::enterSelectionMode);
        dragHelper.setMoveFilter(this::swapItems);

        SongItem.registerClicks(dragHelper::select);
        Mp3ControllerItem.bindClicks(dragHelper::select);
        ExpandableItem.registerClickIds(dragHelper::select);
        SongItem3.registerClicks(dragHelper::select);


        // Turns off item animations at first. onStateChanged later sets left- or right-shift
        // animators when the mode changes.
        RecyclerViewUtils.disableAnimations(recyclerView);


        dragHelper.setClickListener(this::clickItemAt);


        // Records only the moment scrolling becomes idle. onChanged measures its 5000 ms
        // pause from that time.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    lastScrollTime = System.currentTimeMillis();
            }
        });



        // These two listeners are added each time the view is created and removed in
        // onDestroyView, so a recreated view registers them only once.
        NowPlaying.getInstance().addListener(this);

        modeController.addListener(this);


        // A new notifier with this fragment as its listener. Both onDestroyView and onDestroy
        // remove the fragment from it.
        mediaListener = new PlaylistChangeNotifier(this);

        return rootView;
    }

    /**
     * Undoes the listener registrations of onCreateView, so a recreated view does not add them a
     * second time.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        NowPlaying.getInstance().removeListener(this);
        modeController.removeListener(this);
        if(mediaListener != null)
            mediaListener.removeListener(this);
    }



    /**
     * The three visibility actions store option 2 (all), 0 (visible only) or 1 (hidden only), the
     * same values shouldShowSong reads, and then broadcast the refresh action that refreshReceiver
     * listens for. Any other action chosen in NORMAL_STATE calls the hook, switches to
     * SELECT_ITEMS_TO_DO and is stored until confirmSelection. In SELECT_STATE it runs at once on
     * the rows already selected. In any other mode it is ignored.
     */
    protected void onActionMenuClick(SelectModeMenu.SelectModeAction action)
    {
        if(action == SelectModeMenu.SelectModeAction.SHOW_ALL)
        {
            VisibilityOptions.getInstance(getContext()).setVisibilityOption(2);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("98fjkljklsdfjkl"));
        }
        else if(action == SelectModeMenu.SelectModeAction.SHOW_VISIBLE_ONLY)
        {
            VisibilityOptions.getInstance(getContext()).setVisibilityOption(0);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("98fjkljklsdfjkl"));
        }
        else if(action == SelectModeMenu.SelectModeAction.SHOW_HIDDEN_ONLY)
        {
            VisibilityOptions.getInstance(getContext()).setVisibilityOption(1);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("98fjkljklsdfjkl"));
        }
        else
        {
            if(modeController.getValue() == ListMode.NORMAL_STATE)
            {
                onSelectionModeEntered(action);
                modeController.setValue(ListMode.SELECT_ITEMS_TO_DO);
                pendingSelectAction = action;
            }
            else if(modeController.getValue() == ListMode.SELECT_STATE)
            {
                runSelectAction(action);
            }
        }
    }

    /**
     * Empty hook, called before the mode switches to SELECT_ITEMS_TO_DO.
     */
    protected void onSelectionModeEntered(SelectModeMenu.SelectModeAction action)
    {
    }

    /**
     * After the song playlist dialog closes, the subtitle is looked up again and the whole list is
     * redrawn, whatever the user did in the dialog.
     */
    private void onPlaylistDialogClosed(Mp3ControllerItem item)
    {
        fillMenuTitle(item);
        listManager.notifyDataChanged();
    }

    /**
     * Refreshes the subtitle and redraws the list only when the quick save reports a new item;
     * otherwise nothing changes.
     */
    private void onPartSavedToRepeatPlaylist(Mp3ControllerItem controlRow, boolean newItem,
                                           RepeatPlaylist list)
    {
        if(newItem)
        {
            fillMenuTitle(controlRow);
            listManager.notifyDataChanged();
        }
    }

    private void onSongSavedToPlaylist(Mp3ControllerItem controlRow, boolean newItem,
                                        SongPlaylist list)
    {
        if(newItem)
        {
            fillMenuTitle(controlRow);
            listManager.notifyDataChanged();
        }
    }

    private void onRepeatPlaylistDialogClosed(Mp3ControllerItem controlRow)
    {
        fillMenuTitle(controlRow);
        listManager.notifyDataChanged();
    }

    /**
     * Inserts the visible songs starting at the anchor's index. The anchor's own song is skipped,
     * but the position still moves past it so the order is kept. For example, with the anchor at
     * index 3 and songs X, the anchor's song and Y: X goes in at 3, the anchor moves to 4, the
     * position moves to 5, and Y goes in at 5, giving X, anchor, Y. A null anchor starts at 0 and
     * skips nothing.
     */
    protected final void addSongItemsAt(ParentItem parent, SongItem anchor, List<MediaItem> songs, int flags)
    {
        int position;
        if(anchor != null)
            position = anchor.getIndexInParent();
        else
            position = 0;

        for(MediaItem song : songs)
        {
            if(shouldShowSong(song, flags))
            {
                if(anchor == null || song.getSongId() != anchor.getSongId())
                    parent.addItemAt(position, new SongItem(getContext(), listManager, song, this));
                position++;
            }
        }
    }

    /**
     * Appends one SongItem for each song that passes shouldShowSong, in list order.
     */
    protected final void addSongItems(ParentItem parent, List<MediaItem> songs, int flags)
    {
        for(MediaItem item : songs)
        {
            if(shouldShowSong(item, flags))
            {
                SongItem songItem = new SongItem(getContext(), listManager, item, this);
                parent.addItem(songItem);
            }
        }
    }

    /**
     * True as soon as one song reports isHidden; false for an empty list. anySongVisible below is
     * its exact opposite test.
     */
    protected boolean anySongHidden(List<MediaItem> songs)
    {
        for(MediaItem mediaItem : songs)
        {
            if(mediaItem.isHidden(getContext()))
            {
                return true;
            }
        }
        return false;
    }

    protected boolean anySongVisible(List<MediaItem> songs)
    {
        for(MediaItem mediaItem : songs)
        {
            if(!mediaItem.isHidden(getContext()))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * The count is stored in holder inside the readWith callback and read right after it, so this
     * relies on readWith running the callback before it returns. noRepeatPlaylistsExist below
     * works the same way with repeat playlists.
     */
    private boolean noPlaylistsExist()
    {
        Holder<Integer> holder = new Holder<Integer>();

        DbTransactions.readWith(getContext(), (db) ->
                holder.set(PlaylistDao.getAllPlaylistNames(db).size()));

        return holder.get() == 0;
    }


    private boolean noRepeatPlaylistsExist()
    {
        Holder<Integer> holder = new Holder<Integer>();

        DbTransactions.readWith(getContext(), (db) ->
                holder.set(RepeatPlaylistDao.getAllRepeatPlaylistNames(db).size()));

        return holder.get() == 0;
    }

    protected boolean shouldShowSong(MediaItem item, int flags)
    {
        // true if the item should be in the visible part of the list.
        int visibility = VisibilityOptions.getInstance(getContext()).getVisibilityOption();

        // flags overrides the stored option: 2 forces option 1 and 1 forces option 0, while any
        // other value keeps the stored option. For example, stored option 2 with flags 1 and a
        // song whose isHidden is true gives option 0 and returns false.
        if(flags == 2)
            visibility = 1;
        else if(flags == 1)
            visibility = 0;

        boolean shouldBeHidden = !item.isHidden(getContext());

        // Option 2 shows every song, option 0 shows songs whose isHidden is false, and option 1
        // shows those whose isHidden is true. Any other option value shows nothing.
        if (visibility == 2)
            return true;
        else if (visibility == 0 && shouldBeHidden)
        {
            return true;
        }
        else if (visibility == 1 && !shouldBeHidden)
            return true;
        else
            return false;
    }

    /**
     * Decides from the play counts keyed by the album id. A total of 0 always returns false. Under
     * option 0 the album needs a flagged count above 0, and under option 1 an unflagged count
     * above 0. For example, total 5 and flagged 0 under option 0 returns false.
     * refreshItemVisibility applies the same tests to AlbumItem rows.
     */
    protected boolean shouldShowAlbum(CombinedFilter filter, int flags)
    {
        // true if the item should be in the visible part of the list.
        int visibility = VisibilityOptions.getInstance(getContext()).getVisibilityOption();

        if(flags == 2)
            visibility = 1;
        else if(flags == 1)
            visibility = 0;

        RefCounter counter = SongModel.getInstance().getPlayCounts();
        int totalItems = counter.getTotal(filter.albumId);

        if(totalItems == 0)
            return false;

        int hiddenItems = counter.getFlaggedCount(filter.albumId);

        if(hiddenItems == 0 && visibility == 0)
            return false;

        int showItems = counter.getUnflaggedCount(filter.albumId);

        if(showItems == 0 && visibility == 1)
            return false;

        return true;
    }


    /**
     * Same rules as shouldShowAlbum, using the favorite counts keyed by filter.artistId.
     */
    protected boolean shouldShowPlaylist(SingleFilter filter, int flags)
    {
        // true if the item should be in the visible part of the list.
        int visibility = VisibilityOptions.getInstance(getContext()).getVisibilityOption();

        if(flags == 2)
            visibility = 1;
        else if(flags == 1)
            visibility = 0;

        RefCounter counter = SongModel.getInstance().getFavoriteCounts();
        int totalItems = counter.getTotal(filter.artistId);
        if(totalItems == 0)
            return false;

        int hiddenItems = counter.getFlaggedCount(filter.artistId);

        if(hiddenItems == 0 && visibility == 0)
            return false;

        int showItems = counter.getUnflaggedCount(filter.artistId);

        if(showItems == 0 && visibility == 1)
            return false;

        return true;
    }
    /**
     * OrderedSongEntry is passed straight to shouldShowSong, so it is a MediaItem. Each visible
     * entry becomes a ControlledSongItem, which onItemChanged later casts back to
     * OrderedSongEntry.
     */
    protected void addAlbumItems(ParentItem parent, List<OrderedSongEntry> entries, int flags)
    {
        for(OrderedSongEntry entry : entries)
        {
            if(shouldShowSong(entry, flags))
            {
                ControlledSongItem songItem = new ControlledSongItem(getContext(), listManager, entry, this);
                parent.addItem(songItem);
            }
        }
    }

    /**
     * Always passes flags 0, so playlist rows follow the stored visibility option.
     */
    protected void addPlaylistItems(ParentItem parent, List<PlaylistSong> songs)
    {
        for(PlaylistSong song : songs)
        {
            if(shouldShowSong(song, 0))
            {
                SongItem3 songItem = new SongItem3(getContext(), listManager, song, this);
                parent.addItem(songItem);
            }
        }
    }



    /**
     * Overridable layout. Whatever it returns must contain the view ids onCreateView looks up:
     * adView, mainMenuButtons, list, list_empty, list_empty_image and list_empty_text.
     */
    protected int listLayoutRes()
    {
        return R.layout.fragment_song_list;
    }

    protected int emptyTextRes()
    {
        return R.string.list_empty_song;
    }

    /**
     * Built on listManager's item list, so listManager has to exist before this is called. View
     * type 5 gets SongItem's plain view holder; every other type uses the default.
     */
    protected ItemAdapter createAdapter()
    {
        return new ItemAdapter(listManager.getItems())
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                if(viewType == 5)
                    return SongItem.createPlainViewHolder(parent);
                else
                    return super.onCreateViewHolder(parent, viewType);
            }
        };
    }

    /**
     * Loads the banner, then replaces any earlier score listener, so repeated calls keep a single
     * registration. The callback's hidden flag toggles the banner through setAdVisible.
     */
    protected void registerAdReceiver()
    {
        AdManager.loadBannerAdInto(getContext(), adView);
        if(mediaVisibilityReceiver != null)
            AdScoreTracker.unregisterScoreListener(getContext(), mediaVisibilityReceiver);
        mediaVisibilityReceiver = AdScoreTracker.registerScoreListener(getContext(), 0, (hidden) ->
        {
            setAdVisible(hidden);
        });
    }


    /**
     * Runs before onCreateView. The model listener, the receivers and the item tree with its root
     * change listener are set up here once per fragment instance, not once per view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SongModel.getInstance().addListener(this);
        // getContext is available here because onCreate comes after onAttach.
        registerReceivers();
        listManager = new ItemManager<T>();
        listManager.getRootItem().setChangeListener(this);
    }



    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Only arms refreshPending; no listeners are removed here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        refreshPending = true;
    }

    /**
     * On the first resume after a pause, every active song row in the tree is exited. The visitor
     * returns true for every node.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(refreshPending)
        {
            refreshPending = false;
            if(listManager != null)
            {
                TreeWalker.forEachNode(listManager.getRootItem(), (item) ->
                {
                    if(item instanceof SongItem)
                    {
                        SongItem songItem = (SongItem)item;
                        if(songItem.isActive())
                            songItem.exit();
                    }
                    return true;
                });
            }
        }

        // The null checks let this run before the view exists or after onDestroy has cleared these
        // fields.
        if(recyclerView != null && adapter != null && listManager != null)
            PlayingItemScroller.scrollToPlaying(recyclerView, adapter, listManager);
    }

    @Override
    public void onDataChanged()
    {
    }

    /**
     * Two local receivers, each on its own action string. unregisterReceivers removes both in
     * onDestroy.
     */
    private void registerReceivers()
    {
        IntentFilter reloadFilter = new IntentFilter("98fjkljklsdfjkl");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, reloadFilter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                adReloadReceiver, new IntentFilter("aksljflkjaldfiouwer"));
    }



    /**
     * Reacts to every mode change by redrawing the rows whose look depends on the mode and by
     * setting the matching menu bar state.
     */
    @Override
    public void onStateChanged(ListMode newState, ListMode oldState, int selectedItem)
    {
        switch(newState)
        {
            case NORMAL_STATE:
            {
                pendingSelectAction = null;
                // Only leaving a select or reorder mode redraws rows: expandable rows after
                // CHANGE_ORDER_STATE, selectable rows after the two select modes. Leaving
                // SEARCH_STATE only resets the menu bar.
                if(oldState == ListMode.SELECT_STATE || oldState == ListMode.CHANGE_ORDER_STATE ||
                        oldState == ListMode.SELECT_ITEMS_TO_DO)
                {
                    RecyclerViewUtils.setRightShiftAnimator(recyclerView);
                    int size = listManager.getItems().size();
                    for(int i=0; i<size; i++)
                    {
                        if(oldState == ListMode.CHANGE_ORDER_STATE)
                        {
                            if(listManager.getItems().get(i).isExpandable())
                                adapter.notifyItemChanged(i);
                        }
                        else
                        {
                            if(listManager.getItems().get(i).isSelectable())
                                adapter.notifyItemChanged(i);
                        }

                    }
                }

                mainMenuBar.setMenuState(PlaylistMenuController.MenuState.NORMAL_STATE);
                break;
            }
            // Reorder mode redraws the expandable rows, whose look comes from isSelected and
            // isDraggableItem.
            case CHANGE_ORDER_STATE:

                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);

                for(int i=0; i<listManager.getItems().size(); i++)
                {
                    if(listManager.getItems().get(i).isExpandable())
                        adapter.notifyItemChanged(i);
                }

                mainMenuBar.setMenuState(PlaylistMenuController.MenuState.CHANGE_ORDER_STATE);

                break;
            case SELECT_STATE:
            {
                // Notifications are paused while every selection is cleared and the tapped row is
                // marked, so those changes do not each redraw the list. The selectable rows are
                // then redrawn together. A selectedItem of -1 marks no row.
                listManager.disableNotify();
                listManager.getRootItem().setSelectedAndNotify(false, 1);

                if(selectedItem != -1)
                    listManager.getItems().get(selectedItem).setSelected(true);

                listManager.enableNotify();
                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);

                for(int i=0; i<listManager.getItems().size(); i++)
                {
                    if(listManager.getItems().get(i).isSelectable())
                        adapter.notifyItemChanged(i);
                }

                mainMenuBar.setMenuState(PlaylistMenuController.MenuState.SELECT_STATE);
                break;
            }
            case SEARCH_STATE:{
                mainMenuBar.setMenuState(PlaylistMenuController.MenuState.SEARCH_STATE);
                break;
            }

            case SELECT_ITEMS_TO_DO:
            {
                // Same steps as SELECT_STATE; only the menu bar state differs.
                listManager.disableNotify();
                listManager.getRootItem().setSelectedAndNotify(false, 1);

                if(selectedItem != -1)
                    listManager.getItems().get(selectedItem).setSelected(true);

                listManager.enableNotify();
                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);

                for(int i=0; i<listManager.getItems().size(); i++)
                {
                    if(listManager.getItems().get(i).isSelectable())
                        adapter.notifyItemChanged(i);
                }
                mainMenuBar.setMenuState(PlaylistMenuController.MenuState.SELECT_ITEMS_TO_DO);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs the action only in the two select modes. In any other mode, including NORMAL_STATE
     * after pendingSelectAction was cleared, nothing happens.
     */
    private void runSelectAction(SelectModeMenu.SelectModeAction action)
    {
        ListMode mode = modeController.getValue();
        if(mode == ListMode.SELECT_ITEMS_TO_DO || mode == ListMode.SELECT_STATE)
        {
            runBulkAction(action);
        }
    }

    /**
     * Runs the action stored by onActionMenuClick on the rows picked since then.
     */
    @Override
    public void confirmSelection()
    {
        runSelectAction(pendingSelectAction);
    }

    protected boolean isSelectionMode()
    {
        ListMode mode = modeController.getValue();
        return mode == ListMode.SELECT_ITEMS_TO_DO || mode == ListMode.SELECT_STATE ;
    }

    /**
     * Only switches to SELECT_STATE without a row position; onStateChanged's SELECT_STATE branch
     * then runs.
     */
    @Override
    public void selectAllItems()
    {
        modeController.setValue(ListMode.SELECT_STATE);
    }

    @Override
    public void openChangeOrder()
    {
        modeController.setValue(ListMode.CHANGE_ORDER_STATE);
    }

    @Override
    public void autoGenerate()
    {
        if (modeController.getValue() == ListMode.SELECT_STATE)
        {
            ItemManager<T> manager = listManager;
            if(manager != null)
                manager.getRootItem();
        }
    }
    @Override
    public boolean isControlShown(SongItem item)
    {
        return true;
    }


    /**
     * Opens the picker dialog when the parent is already in a list (fillMenuTitle returns true) or
     * when no list exists yet. Otherwise it saves straight to the recent playlist. Because of the
     * short-circuit, the database count runs only when fillMenuTitle found no name, and
     * fillMenuTitle always refreshes the subtitle first. Repeat parts follow the same rule with
     * repeat playlists.
     */
    @Override
    public void onAddToPlaylist(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();
        if(parent instanceof SongItem)
        {
            SongItem songItem = (SongItem) parent;
            if(fillMenuTitle(item) || noPlaylistsExist())
            {
                PlaylistDialog dialog = new PlaylistDialog(getContext(), songItem.getSong());
                dialog.show(() -> onPlaylistDialogClosed(item));
            }
            else
            {
                RecentPlaylistSaver.saveRecentPlaylist(
                        getContext(), songItem.getSong(), (newItem, inserted) ->
                                onSongSavedToPlaylist(item, newItem, inserted));
            }
        }
        else if(parent instanceof ExpandableItem)
        {
            ExpandableItem artistItem = (ExpandableItem) parent;
            PlaylistEntry entry = artistItem.getTrack();

            if(fillMenuTitle(item) || noRepeatPlaylistsExist())
            {
                PlaylistSelectDialog dialog = new PlaylistSelectDialog(getContext(), entry);
                dialog.show(() -> onRepeatPlaylistDialogClosed(item));
            }
            else
            {
                RecentPlaylistSaver.saveTracksToPlaylist(
                        getContext(), entry,(newItem, inserted) ->
                                onPartSavedToRepeatPlaylist(item, newItem, inserted));
            }
        }
    }


    /**
     * Only the auto-generate button under a song row is handled. loadDetails reports through a
     * callback, which passes its success flag and waveform on to addSongToRepeatList.
     */
    @Override
    public void onButtonAction(Mp3ControllerItem item, int buttonId)
    {
        if(buttonId == MenuItems.FLAG_AUTO_GENERATE)
        {
            ParentItem parent = item.getParent();

            if(parent instanceof SongItem)
            {
                MediaItem song = ((SongItem)parent).getSong();
                song.loadDetails(getContext(), (success,wav) ->
                        addSongToRepeatList(song, success,wav));
            }
        }
    }




    /**
     * Every entry is turned on except view, which shows only outside the select modes. Then the
     * subclass hook may change entries before the menu is shown.
     */
    @Override
    public void onEditClicked(View anchor)
    {
        SelectModeMenu menu = new SelectModeMenu();
        menu.viewVisible = !isSelectionMode();
        menu.addToPlaylistVisible = true;
        menu.hideVisible = true;
        menu.unhideVisible = true;
        menu.playSelectedVisible = true;
        menu.removeFilesVisible = true;

        configureActionMenu(menu);
        menu.show(getContext(), anchor, this::onActionMenuClick);
    }

    @Override
    public void onSortClicked(View anchor)
    {
    }

    @Override
    public void onSelectAllClicked(View anchor)
    {
        new SelectionMenu().show(getContext(), anchor, (item) -> onSelectionMenuItem(item));
    }

    /**
     * The parameter means hidden: true gives GONE, false gives VISIBLE. After onDestroy has set
     * adView to null, calls do nothing.
     */
    private void setAdVisible(boolean hidden)
    {
        if(adView != null)
            adView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Passes the parent row to the dialog whatever its type.
     */
    @Override
    public void onRename(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        RepeatSectionDialogs.showRepeatSectionDialog(getContext(), parent);
    }

    @Override
    public void onWebSearch(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        if(parent instanceof SongItem)
        {
            MediaItem song = ((SongItem)parent).getSong();

            RepeatEditor.searchWeb(getContext(), song);
        }
    }


    /**
     * Only control rows under a song row open the editor, identified by song id and content URI.
     */
    @Override
    public void onEditRepeat(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        if(parent instanceof SongItem)
        {
            MediaItem song = ((SongItem)parent).getSong();

            EditorDialogs.showEditChoice(getContext(), song.getSongId(), song.getContentUri(), 0L);
        }
    }

    @Override
    public int depthOf(ExpandableItem item)
    {
        return LayoutUtils.getIndentDp(item.getDepth());
    }

    /**
     * Parts can be selected only in SELECT_STATE, not in SELECT_ITEMS_TO_DO.
     */
    @Override
    public boolean isSelectableItem(ExpandableItem item)
    {
        return modeController.getValue() == ListMode.SELECT_STATE;
    }

    @Override
    public boolean hasChildren(ExpandableItem item)
    {
        return true;
    }

    /**
     * Drops the control row and the repeat parts that onSelected added, so the next selection
     * builds them again from the database.
     */
    @Override
    public void onDeselected(SongItem item)
    {
        item.removeAllChildren();
    }

    @Override
    public boolean canSelectItem(ExpandableItem item)
    {
        return false;
    }


    @Override
    public boolean isDraggableItem(ExpandableItem item)
    {
        return modeController.getValue() == ListMode.CHANGE_ORDER_STATE;
    }

    /**
     * Swaps the two entries' sort orders and writes both in one transaction. For example, orders
     * 10 and 20 become 20 and 10.
     */
    @Override
    public void onItemMoved(ExpandableItem first, ExpandableItem second)
    {
        PlaylistEntry firstItem = first.getTrack();
        PlaylistEntry secondItem = second.getTrack();

        long order = firstItem.getSortOrder();
        firstItem.setSortOrder(secondItem.getSortOrder());
        secondItem.setSortOrder(order);

        DbTransactions.writeWithTransaction(
                getContext(), (db) -> {
                    firstItem.insertInto(db);
                    secondItem.insertInto(db);
                });
    }

    /**
     * Adds a control row with add-to-playlist, rename, delete and link-image entries under the
     * expanded part. Its subtitle comes from the repeat playlists that hold the part.
     */
    @Override
    public void onExpand(ExpandableItem item)
    {
        int menuFlags =
                MenuItems.FLAG_ADD_TO_PLAYLIST |
                        MenuItems.FLAG_RENAME |
                        MenuItems.FLAG_DELETE |
                        MenuItems.FLAG_LINK_IMAGE;

        Mp3ControllerItem ctlItem = new Mp3ControllerItem(getContext(), listManager, this, menuFlags);
        item.addItem(ctlItem);
        fillMenuTitle(ctlItem);
    }

    /**
     * Same index mapping as onSongClicked, applied to the selected repeat parts.
     */
    @Override
    public void onItemClicked(ExpandableItem item)
    {
        CounterSnapshot snapshot = new CounterSnapshot(0);

        List<PlaylistEntry> playList = new ArrayList<>();
        item.forEachSelected((child) ->
        {
            if(child instanceof ExpandableItem)
            {
                playList.add(0, ((ExpandableItem)child).getTrack());

                if(child == item)
                    snapshot.takeSnapshot();

                snapshot.increment();
            }
        });

        // No ExpandableItem was visited, so there is no queue to send.
        if(snapshot.getCount() < 1)
            return;

        HMediaService.sendPlaySource(
                getContext(),
                PlaybackQueue.createFromEntries(
                        getContext(), playList, snapshot.getCount() - 1 - snapshot.getSnapshot()));
    }



    /**
     * The database row is deleted before the tree row is removed. A SongItem3 drops its
     * playlist-song row; an ExpandableItem or PlaylistItem deletes its entry. Any other parent is
     * left as it is.
     */
    @Override
    public void onDelete(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();
        if(parent instanceof SongItem3)
        {
            DbTransactions.writeWithTransaction(
                    getContext(), (db) -> ((SongItem3)parent).getPlaylistSong().removeFromDatabase(db));

            parent.removeFromParent();
        }
        else if(parent instanceof ExpandableItem)
        {
            DbTransactions.writeWithTransaction(getContext(), (db) -> removeAlbumSongs(parent, db));
            parent.removeFromParent();
        }
        else if(parent instanceof PlaylistItem)
        {
            DbTransactions.writeWithTransaction(getContext(), (db) -> removeArtistSongs(parent, db));
            parent.removeFromParent();
        }
    }



    /**
     * The cast relies on onDelete having checked that parent is an ExpandableItem.
     */
    private void removeAlbumSongs(ParentItem parent, SQLiteDatabase db)
    {
        ExpandableItem item = (ExpandableItem)parent;
        PlaylistEntry aItem = item.getTrack();
        aItem.deleteFrom(getContext(), db);
    }

    private void removeArtistSongs(ParentItem parent, SQLiteDatabase db)
    {
        PlaylistItem item = (PlaylistItem)parent;
        item.getTrack().deleteFrom(getContext(), db);
    }

    @Override
    public void createPlaylist()
    {

    }


    /**
     * The casts rely on ControlledSongItem rows being built from OrderedSongEntry in
     * addAlbumItems. Only the two swapped sort orders are saved, through writeToContext.
     */
    @Override
    public void onItemChanged(ControlledSongItem first, ControlledSongItem second)
    {
        OrderedSongEntry firstItem = (OrderedSongEntry)first.getSong();
        OrderedSongEntry secondItem = (OrderedSongEntry)second.getSong();


        long order = firstItem.getSortOrder();

        firstItem.setSortOrder(secondItem.getSortOrder());
        secondItem.setSortOrder(order);


        DbTransactions.writeToContext(
                getContext(), (db) ->
                {
                    firstItem.saveSortOrder(db);
                    secondItem.saveSortOrder(db);
                });
    }

    /**
     * The selection is reversed before the playlist loader runs. An empty selection closes the
     * menu at once; otherwise addSongsToPlaylist closes it once the loader answers.
     */
    protected void addSelectedToPlaylist()
    {
        List<MediaItem> songs = selectedSongs();
        Collections.reverse(songs);

        if(songs.size() !=0)
        {
            PlaylistActions.createPlaylistLoader(getContext()).load((newItem, selectedList) ->
                    addSongsToPlaylist(songs, newItem, selectedList));
        }
        else
        {
            closeMenu();
        }
    }


    /**
     * Songs are written to the chosen list only when the loader reports a new item, all in one
     * transaction. The menu closes in both cases.
     */
    private void addSongsToPlaylist(List<MediaItem> songs, boolean newItem, PlaylistBase list)
    {
        if(newItem)
        {
            DbTransactions.writeWithTransaction(getContext(), (db) ->

                    {
                        for(MediaItem song : songs)
                            song.writeTo(db, list);
                    });
        }
        closeMenu();
    }


    /**
     * SongItem3 rows get delete instead of delete-file, because they remove a playlist entry
     * rather than the track. The control row is added first, so it stays at child index 0 ahead of
     * the repeat parts loaded after it.
     */
    @Override
    public void onSelected(SongItem item)
    {
        int flag = 0;

        if(item instanceof SongItem3)
        {
            flag = MenuItems.FLAG_ADD_TO_PLAYLIST | MenuItems.FLAG_WEB_SEARCH |
                    MenuItems.FLAG_SHOW_HIDE | MenuItems.FLAG_EDIT_REPEAT| MenuItems.FLAG_EXTRA|
                    MenuItems.FLAG_DELETE| MenuItems.FLAG_AUTO_GENERATE;
        }
        else
        {
            flag = MenuItems.FLAG_DELETE_FILE | MenuItems.FLAG_ADD_TO_PLAYLIST | MenuItems.FLAG_WEB_SEARCH |
                    MenuItems.FLAG_SHOW_HIDE | MenuItems.FLAG_EDIT_REPEAT| MenuItems.FLAG_EXTRA |
                    MenuItems.FLAG_AUTO_GENERATE;
        }


        Mp3ControllerItem ctlItem = new Mp3ControllerItem(getContext(), listManager, this, flag);
        item.addItem(ctlItem);
        fillMenuTitle(ctlItem);

        DbTransactions.readWith(getContext(), (db) -> loadAlbumsOfArtist(item, db));
    }

    /**
     * The db argument is not used; the parts are fetched by song id. Each part becomes an
     * ExpandableItem appended after the control row.
     */
    private void loadAlbumsOfArtist(SongItem songItem, SQLiteDatabase db)
    {
        MediaItem song = songItem.getSong();
        List<PlaylistEntry> entries = RepeatPartDao.getRepeatPartsForSong(getContext(), song.getSongId());
        for(PlaylistEntry entry : entries)
            songItem.addItem(new ExpandableItem(getContext(), listManager, entry, this));
    }

    @Override
    public void onPlaylistChanged(RepeatPlaylistItem child)
    {
    }


    /**
     * Only VISIBLE and HIDDEN events rebuild rows, and the whole list is checked again rather than
     * the single song. onSongsEvent below does the same for a batch.
     */
    @Override
    public void onSongEvent(SongModel.Visibility visibility, MediaItem item)
    {
        if(visibility == SongModel.Visibility.VISIBLE || visibility == SongModel.Visibility.HIDDEN)
        {
            refreshItemVisibility();
        }
    }

    @Override
    public void onSongsEvent(SongModel.Visibility visibility, List<MediaItem> songs)
    {
        if(visibility == SongModel.Visibility.VISIBLE || visibility == SongModel.Visibility.HIDDEN)
        {
            refreshItemVisibility();
        }
    }

    /**
     * Walks the flat list from the end, so removing a row does not shift the indices still to be
     * visited. Song rows are removed when deleted or when they no longer match the option; the
     * rows that stay are redrawn. Album and artist rows use the same counter tests as
     * shouldShowAlbum and shouldShowPlaylist, but with no flags. Rows of any other type are left
     * as they are.
     */
    private void refreshItemVisibility()
    {
        List<Item> items = listManager.getItems();
        int size = items.size();

        int visibility = VisibilityOptions.getInstance(getContext()).getVisibilityOption();

        RefCounter counter;

        for(int i=size-1; i>=0; i--)
        {
            Item item = items.get(i);
            ParentItem removeItem;

            if(item instanceof SongItem)
            {
                SongItem songItem = (SongItem)item;
                removeItem = songItem;

                MediaItem mediaItem = songItem.getSong();

                boolean hidden = mediaItem.isHidden(getContext());

                // A song that is not deleted and still matches the current option stays in the tree
                // and its row is redrawn.
                if(!mediaItem.isDeleted() && (visibility != 1 || hidden) &&
                        (visibility != 0 || !hidden))
                {
                    listManager.notifyItemChangedAt(removeItem.getIndexInManager());
                    continue;
                }
            }
            else if(item instanceof AlbumItem)
            {
                AlbumItem albumItem = (AlbumItem)item;
                removeItem = albumItem;

                long albumId = albumItem.getAlbumId();

                counter = SongModel.getInstance().getPlayCounts();

                if(counter.getTotal(albumId) != 0 &&
                        (counter.getUnflaggedCount(albumId) != 0 || visibility != 1) &&
                        (counter.getFlaggedCount(albumId) != 0 || visibility != 0))
                {
                    continue;
                }
            }
            else if(item instanceof ArtistItem)
            {
                ArtistItem albumItem = (ArtistItem)item;
                removeItem = albumItem;

                long artistId = albumItem.getArtistId();

                counter = SongModel.getInstance().getFavoriteCounts();

                if(counter.getTotal(artistId) != 0 &&
                        (counter.getUnflaggedCount(artistId) != 0 || visibility != 1) &&
                        (counter.getFlaggedCount(artistId) != 0 || visibility != 0))
                {
                    continue;
                }
            }
            else
                continue;

            removeItem.removeFromParent();
        }
    }


    /**
     * Reacts only to UPDATE_INFO. For example, if scrolling stopped at time t, an update at t+3000
     * only redraws the list, while one at t+6000 scrolls to the playing row.
     */
    @Override
    public void onChanged(NowPlaying nowPlaying, NowPlaying.UpdateType event)
    {
        switch(event)
        {
            case UPDATE_INFO:
                // right after a scroll only refresh, don't jump to the playing item.
                if(System.currentTimeMillis() - lastScrollTime < 5000L)
                {
                    listManager.notifyDataChanged();
                    return;
                }
                PlayingItemScroller.scrollToPlaying(recyclerView, adapter, listManager);
                break;
            default:
                break;
        }
    }



    /**
     * Toggles visibility: a visible song is hidden, any other song is shown.
     */
    @Override
    public void onShowHide(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        if(parent instanceof SongItem)
        {
            SongItem sItem = (SongItem)parent;

            if(sItem.isSongVisible(getContext()))
                SongModel.getInstance().hideSong(getContext(), sItem.getSong());
            else
                SongModel.getInstance().showSong(getContext(), sItem.getSong());
        }
    }

    /**
     * Toggles the favorite by song id. Rows other than song rows are ignored.
     */
    @Override
    public void onFavorite(Mp3ControllerItem item)
    {
        ParentItem parent = item.getParent();

        if(parent instanceof SongItem)
        {
            SongItem sItem = (SongItem)parent;

            long songId = sItem.getSong().getSongId();
            if(SongActions.isFavorite(getContext(), songId))
                SongActions.removeFavorite(getContext(), songId);
            else
                SongActions.addFavorite(getContext(), songId);
        }
    }


    @Override
    public int getPosition(Mp3ControllerItem controlItem)
    {
        return LayoutUtils.getIndentDp(controlItem.getDepth());
    }

    /**
     * A control row whose parent is not a song row always reports the song as not visible.
     */
    @Override
    public boolean isSongVisible(Mp3ControllerItem controlItem)
    {
        ParentItem parent = controlItem.getParent();
        if(parent instanceof SongItem)
        {
            return ((SongItem)parent).isSongVisible(getContext());
        }
        else
            return false;
    }


    /**
     * A ControlledSongItem parent reports favorite without a lookup. It is checked before
     * SongItem, so the lookup runs only for other song rows.
     */
    @Override
    public boolean isFavoriteOn(Mp3ControllerItem controlItem)
    {
        ParentItem parent = controlItem.getParent();
        if(parent instanceof ControlledSongItem)
        {
            return true;
        }
        else if(parent instanceof SongItem)
        {
            return SongActions.isFavorite(getContext(), ((SongItem)parent).getSong().getSongId());
        }
        else
            return false;
    }

    /**
     * Undoes every registration made in onCreate and onCreateView, then nulls the fields so the null
     * checks elsewhere see the torn-down state.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Logs the subclass name so each teardown can be told apart.
        Log.d("musicplayer_media", "onDestroy:" + getClass().getSimpleName());

        SongModel.getInstance().removeListener(this);
        if(mediaListener != null)
            mediaListener.removeListener(this);

        mediaListener = null;

        unregisterReceivers();


        if(adView != null)
        {
            adView.destroy();
            adView = null;
        }

        NowPlaying.getInstance().removeListener(this);


        if(dragHelper != null)
        {
            dragHelper.release();
            dragHelper = null;
        }

        if(modeController != null)
        {
            modeController.removeListener(this);
            modeController.dispose();
            modeController = null;
        }

        if(mediaVisibilityReceiver != null)
        {
            AdScoreTracker.unregisterScoreListener(getContext(), mediaVisibilityReceiver);
            mediaVisibilityReceiver = null;
        }

        if(adapter != null)
        {
            adapter.releaseItems();
            adapter = null;
        }

        if(listManager != null)
        {
            listManager.release();
            listManager = null;
        }

        if(mainMenuBar != null)
        {
            mainMenuBar.release();
            mainMenuBar = null;
        }

        recyclerView = null;
    }

    /**
     * Both receivers are unregistered and the fields set to null, so the fragment no longer refers
     * to them.
     */
    private void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(adReloadReceiver);

        adReloadReceiver = null;
        refreshReceiver = null;
    }


    /**
     * Only a successful load creates parts: the loud ranges found in the waveform are written as
     * auto repeat parts in one transaction. A failed load adds nothing.
     */
    private void addSongToRepeatList(MediaItem song, boolean waveLoaded, WaveFormData waveData)
    {
        if(waveLoaded)
        {
            List times = waveData.findLoudRanges();
            DbTransactions.writeWithTransaction(
                    getContext(), (db) ->
                            addSongToPlaylist(song, times, db));
        }
    }


    /**
     * Creates the auto repeat parts for the song from the loud ranges, using the write
     * transaction's database.
     */
    private void addSongToPlaylist(MediaItem song, List loudParts, SQLiteDatabase db)
    {
        RepeatPartDao.createAutoRepeatParts(getContext(), db, song, loudParts);
    }
}
