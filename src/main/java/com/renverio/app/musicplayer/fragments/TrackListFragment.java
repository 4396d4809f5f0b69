/*
 * Shows the host Activity's tracks in a RecyclerView and lets the user play, reorder, sort,
 * select, merge, delete and add tracks to repeat playlists. Rows are PlaylistItem objects held in
 * an ItemManager, and the root's children form the list; expanding a row adds an Mp3ControllerItem
 * child whose buttons call back into this fragment. A DefaultListState holds the current ListMode,
 * and each change reaches onStateChanged, which redraws the affected rows and switches the toolbar
 * presenter. Database writes run through DbTransactions, and refreshItems then brings the rows in
 * line with their tracks' deleted and split state. The host Activity is reached through a weak
 * reference; it supplies the tracks and receives the play queue.
 */
package com.renverio.app.musicplayer.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.events.RepeatSectionDialogs;
import com.renverio.app.musicplayer.track.dialog.playlist.PlaylistActions;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.MenuItems;
import com.renverio.app.musicplayer.library.PlaylistItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem3;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.list.RootItem;
import com.renverio.app.musicplayer.menus.SelectModeMenu;
import com.renverio.app.musicplayer.menus.SelectionMenu;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.playback.queue.Orderable;
import com.renverio.app.musicplayer.playback.queue.QueueItem;
import com.renverio.app.musicplayer.playback.queue.QueueNode;
import com.renverio.app.musicplayer.playlist.ui.MenuControls;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.playlist.ui.PlaylistSelectDialog;
import com.renverio.app.musicplayer.playlist.ui.RecentPlaylistSaver;
import com.renverio.app.musicplayer.playlist.ui.RecyclerSelector;
import com.renverio.app.musicplayer.selection.PlaylistOrder;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.track.sort.SongTimeComparators;
import com.renverio.app.musicplayer.ui.state.DefaultListState;
import com.renverio.app.musicplayer.ui.state.ListMode;
import com.renverio.app.musicplayer.ui.state.ObservableState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for its own rows, the controller rows, the toolbar presenter and the mode
 * state, so row, menu and mode callbacks all arrive at this one object.
 */
public class TrackListFragment extends Fragment implements
        PlaylistItem.PlaylistItemListener,
        Mp3ControllerItem.Mp3ControllerListener,
        PlaylistMenuPresenter.PlaylistMenuActions,
        MenuControls,
        ObservableState.StateListener<ListMode> {

    /** Callback interface implemented by any Activity that hosts this fragment. */
    public interface TrackListHost {
        /** Returns the tracks to display. */
        List<PlaylistEntry> getTracks();

        /**
         * Plays the given tracks.
         * @param newTracks Tracks to play.
         * @param selectedIndex Index of the track to start with.
         */
        void onTracksReordered(List<QueueItem> newTracks, int selectedIndex);

        /**
         * Returns the item now playing; isPlayingTrack compares it by reference with each row's
         * track.
         */
        TimedTrack getCurrentItem();

        /** Notifies the host of a change to the list. */
        void onPlaylistChanged();
    }

    /**
     * Built in setupRecycler over itemList's item list, so its positions are the same indexes that
     * onStateChanged and onItemClick use.
     */
    protected ItemAdapter adapter;
    protected RecyclerSelector selectionManager;
    protected RecyclerView recyclerView;
    protected View emptyView;
    /**
     * Weak, so the fragment does not keep the Activity alive; it stays null when the attaching
     * context does not implement TrackListHost, and every host call then becomes a no-op.
     */
    private WeakReference<TrackListHost> hostRef;
    /**
     * Set in setupMainMenu and cleared in onDestroyView; onStateChanged uses it without a null
     * check, so it must exist while the fragment listens to stateMachine.
     */
    private PlaylistMenuPresenter actionBar;
    /**
     * Replaced with a fresh, empty manager in onDestroyView, so a recreated view starts with no
     * rows and loadTracks fills it again.
     */
    protected ItemManager<PlaylistItem> itemList = new ItemManager<>();

    /**
     * Holds the current ListMode; setValue and setValueAt trigger onStateChanged, and canDragItem,
     * isItemSelected and onBackPressed read it directly.
     */
    private final DefaultListState stateMachine = new DefaultListState();

    /** Action queued until the user has selected the items to apply it to. */
    private SelectModeMenu.SelectModeAction pendingAction = null;

    @Override
    public boolean canDragItem(PlaylistItem item) {
        // Rows can be dragged only in change-order mode; in any other mode they stay fixed.
        return stateMachine.getValue() == ListMode.CHANGE_ORDER_STATE;
    }

    @Override
    public boolean isSongVisible(Mp3ControllerItem item) {
        // Controller rows never report their song as visible.
        return false;
    }

    @Override
    public boolean isFavoriteOn(Mp3ControllerItem item) {
        // Controller rows never report a favourite as on.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves hostRef null, so the fragment still runs but loads no tracks
        // and sends no queue.
        if (context instanceof TrackListHost) {
            hostRef = new WeakReference<>((TrackListHost) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the Fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = rootView.findViewById(R.id.list);
        emptyView = rootView.findViewById(R.id.list_empty);

        // Order matters: itemList must be attached to the adapter before loadTracks adds rows,
        // both views must be found before updateEmptyState, and actionBar must exist before the
        // listener is added, because onStateChanged calls it.
        setupRecycler(recyclerView);
        loadTracks();
        updateEmptyState();
        setupMainMenu(rootView);
        stateMachine.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed first so no mode change can reach onStateChanged after actionBar and
        // recyclerView are cleared below.
        stateMachine.removeListener(this);

        recyclerView = null;

        if (actionBar != null) {
            actionBar.release();
            actionBar = null;
        }

        if (selectionManager != null) {
            selectionManager.release();
            selectionManager = null;
        }

        if (itemList != null) {
            itemList.release();
            // A new manager rather than null, because addTrack, refreshItems and the other methods
            // use itemList without a null check.
            itemList = new ItemManager<>();
        }
    }

    @Override
    public void openChangeOrder() {
        stateMachine.setValue(ListMode.CHANGE_ORDER_STATE);
    }

    @Override
    public void openSearch() {
        stateMachine.setValue(ListMode.SEARCH_STATE);
    }

    @Override
    public void autoGenerate() {
        notifyHostChanged();
    }

    @Override
    public void closeMenu() {
        stateMachine.setValue(ListMode.NORMAL_STATE);
    }

    @Override
    public void confirmSelection() {
        // Does nothing unless onSelectionAction queued an action; in plain SELECT_STATE
        // pendingAction is null.
        if (pendingAction == null) return;
        SelectModeMenu.SelectModeAction action = pendingAction;
        // performAction ends with closeMenu, and entering NORMAL_STATE clears pendingAction in
        // onStateChanged, so the queued action runs only once.
        performAction(action);
    }

    @Override
    public void createPlaylist() {

    }

    @Override
    public void onEditClicked(View anchor) {
        // Shows remove, merge, play-selected and add-to-playlist entries; the picked action goes
        // to onSelectionAction.
        SelectModeMenu selectModeMenu = new SelectModeMenu();
        selectModeMenu.removeVisible = true;
        selectModeMenu.mergeVisible = true;
        selectModeMenu.playSelectedVisible = true;
        selectModeMenu.addToPlaylistVisible = true;

        selectModeMenu.show(getContext(), anchor, action ->
            onSelectionAction(action));
    }

    @Override
    public void onItemOpened(PlaylistItem item) {
        // Builds the play queue from the root's direct PlaylistItem children only; controller rows
        // and other items are skipped.
        ArrayList<QueueItem> newTracks = new ArrayList<>();
        int selectedIndex = 0;
        int index = 0;
        for (Item item2 : itemList.getRootItem().getChildren()) {
            if (item2 instanceof PlaylistItem) {
                QueueItem t = ((PlaylistItem) item2).getTrack();
                newTracks.add(t);
                // selectedIndex counts only PlaylistItem children: with children [A, controller,
                // B], opening B gives index 1. If the item is not found, playback starts at 0.
                if (item2 == item ) {
                    selectedIndex = index;
                }
                index++;
            }
        }
        TrackListHost host = getTrackListHost();
        if (host != null) {
            host.onTracksReordered(newTracks, selectedIndex);
        }
        // Redraws the rows, since the host may now report a different current item to
        // isPlayingTrack.
        itemList.notifyDataChanged();
    }

    @Override
    public void onSelectAllClicked(View anchor) {
        SelectionMenu selectAllMenu = new SelectionMenu();
        // Select all, none, inverse and cancel are handled in onMenuItemSelected.
        selectAllMenu.show(getContext(), anchor,  item ->
                onMenuItemSelected(item));
    }

    protected final void onItemClick(int position) {
        // Only in normal mode: the list switches to select mode with the pressed row preselected.
        if (stateMachine.getValue() == ListMode.NORMAL_STATE) {
            //select this item
            Item item = itemList.getItems().get(position);
            if (item instanceof PlaylistItem) {
                // Passes the position so that onStateChanged marks this row as the only selected
                // one.
                stateMachine.setValueAt(ListMode.SELECT_STATE, position);
            }
        }
    }

    /**
     * Adds a track to the list and scrolls to it.
     */
    public void addTrack(PlaylistEntry plist) {
        // The entry is wrapped in a new QueueItem, and the row keeps that wrapper as its track.
        QueueItem item = new QueueItem(plist);
        PlaylistItem item1 = new PlaylistItem(getContext(), itemList, item, this);
        itemList.getRootItem().addItem(item1);
        itemList.scrollToItem(item1);
        updateEmptyState();
    }

    /**
     * Swaps the stored sort order of the two tracks.
     */
    @Override
    public final void moveItem(QueueItem topItem, QueueItem detachedItem) {
        // Both orders are read before either write, so the swap uses the original values: orders 3
        // and 7 end as 7 and 3. The two writes share one transaction.
        final long topSortOrder = topItem.getSortOrder();
        final long newTopSortOrder = detachedItem.getSortOrder();
        DbTransactions.writeWithTransaction(getContext(), database->{
            topItem.detach(database, newTopSortOrder);
            detachedItem.detach(database, topSortOrder);
        });
    }

    /**
     * Adds several tracks at once and scrolls to the first of them.
     */
    public void addTracks(List<PlaylistEntry> plists) {
        // Only the first new row is remembered, so the list scrolls to the start of the added
        // batch; an empty list adds nothing and does not scroll.
        PlaylistItem first = null;
        for (PlaylistEntry plist : plists) {
            QueueItem item = new QueueItem(plist);
            PlaylistItem item1 = new PlaylistItem(getContext(), itemList, item, this);
            itemList.getRootItem().addItem(item1);
            if (first == null) {
                first = item1;
            }
        }

        if (first != null)
            itemList.scrollToItem(first);
        updateEmptyState();
    }

    @Override
    public void onStateChanged(ListMode newState, ListMode oldState, int selectedIndex) {
        switch (newState) {
            case NORMAL_STATE:
                // Any queued action is dropped once the list returns to normal mode, whether it
                // ran or was cancelled.
                pendingAction = null;
                // Rows are redrawn only when leaving a mode that changed how they look; coming
                // back from search changes only the toolbar.
                if (oldState == ListMode.SELECT_STATE ||
                        oldState == ListMode.CHANGE_ORDER_STATE ||
                        oldState == ListMode.SELECT_ITEMS_TO_DO ) {
                    // Entering a mode uses the left-shift animator and leaving uses the
                    // right-shift one, so the row controls slide in and out.
                    RecyclerViewUtils.setRightShiftAnimator(recyclerView);

                    for (int i = 0; i < itemList.getItems().size(); i++) {
                        // After change-order mode the expandable rows carry the drag handles;
                        // after either select mode the selectable rows carry checkboxes, so only
                        // those rows are redrawn.
                        boolean updatable = oldState == ListMode.CHANGE_ORDER_STATE ?
                                itemList.getItems().get(i).isExpandable(): itemList.getItems().get(i).isSelectable();
                        if (updatable) {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
                actionBar.setMenuState(PlaylistMenuController.MenuState.NORMAL_STATE);
                break;
            case SELECT_STATE:
                // Notifications are paused while the root clears every selection and one row is
                // marked, so these changes cause no per-row redraws before the batch below.
                itemList.disableNotify();
                itemList.getRootItem().setSelected(false);
                // selectedIndex is -1 when the mode was set without a row, for example from
                // selectAllItems; then nothing starts out selected.
                if (selectedIndex != -1) {
                    itemList.getItems().get(selectedIndex).setSelected(true);
                }
                itemList.enableNotify();

                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);
                for (int i = 0; i < itemList.getItems().size(); i++) {
                    if (itemList.getItems().get(i).isSelectable()) {
                        adapter.notifyItemChanged(i);
                    }
                }
                actionBar.setMenuState(PlaylistMenuController.MenuState.SELECT_STATE);
                break;
            case CHANGE_ORDER_STATE:
                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);
                for (int i = 0; i < itemList.getItems().size(); i++) {
                    if (itemList.getItems().get(i).isExpandable()) {
                        adapter.notifyItemChanged(i);
                    }
                }
                actionBar.setMenuState(PlaylistMenuController.MenuState.CHANGE_ORDER_STATE);
                break;
            case SEARCH_STATE:
                actionBar.setMenuState(PlaylistMenuController.MenuState.SEARCH_STATE);
                break;
            case SELECT_ITEMS_TO_DO:
                // Prepared like SELECT_STATE; the difference is that pendingAction is waiting, and
                // confirmSelection runs it on the rows chosen here.
                itemList.disableNotify();
                itemList.getRootItem().setSelected(false);
                if (selectedIndex != -1) {
                    itemList.getItems().get(selectedIndex).setSelected(true);
                }
                itemList.enableNotify();

                RecyclerViewUtils.setLeftShiftAnimator(recyclerView);
                for (int i = 0; i < itemList.getItems().size(); i++) {
                    if (itemList.getItems().get(i).isSelectable()) {
                        adapter.notifyItemChanged(i);
                    }
                }
                actionBar.setMenuState(PlaylistMenuController.MenuState.SELECT_ITEMS_TO_DO);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the list into selection mode.
     */
    @Override
    public void selectAllItems() {
        // Only switches mode with no row preselected; the actual checking is done by selectAll
        // through the selection menu.
        stateMachine.setValue(ListMode.SELECT_STATE);
    }

    /**
     * Creates the adapter, wires the selection and drag managers onto
     * the RecyclerView, and binds the tap/long-press listeners.
     */
    private void setupRecycler(RecyclerView recyclerView) {
        // The adapter and itemList share one items list, and attach lets itemList send its change
        // notifications to this adapter.
        adapter = new ItemAdapter(itemList.getItems());
        itemList.attach(recyclerView, adapter);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        selectionManager = new RecyclerSelector(getContext(), recyclerView, adapter);
        // Clicks and drag moves go to itemList, and plain taps go to onItemClick, which can switch
        // the list into select mode.
        selectionManager.setClickListener(itemList::clickItemAt);
        selectionManager.setMoveFilter(itemList::swapItems);
        selectionManager.setTapListener(this::onItemClick);
        // These view ids, together with those registered by PlaylistItem and Mp3ControllerItem
        // below, are handed to the selector's select method.
        selectionManager.select(R.id.checkBoxLayout);
        selectionManager.select(R.id.split_current);
        selectionManager.select(R.id.delete_current);

        PlaylistItem.bindActions(selectionManager::select);
        Mp3ControllerItem.bindClicks(selectionManager::select);

        // Animations start off; onStateChanged sets a shift animator only when the mode changes.
        RecyclerViewUtils.disableAnimations(recyclerView);
        selectionManager.setChildClickListener(itemList::dispatchClickAt );

    }

    /**
     * Loads the current track list from the host Activity and populates the RecyclerView.
     */
    private void loadTracks() {
        TrackListHost host = getTrackListHost();
        // Without a host the list stays empty, and onCreateView then shows the empty view.
        if (host == null) return;

        for (PlaylistEntry plist : host.getTracks()) {
            QueueItem item = new QueueItem(plist);
            itemList.getRootItem().addItem(new PlaylistItem(getContext(), itemList, item, this));
        }
    }

    /**
     * Wires the PlaylistMenuPresenter into this fragment.
     */
    private void setupMainMenu(View outermost) {
        View toolbarRoot = outermost.findViewById(R.id.mainMenuButtons);

        PlaylistMenuController menuController = new PlaylistMenuController(getContext());
        // Auto-generate, sort and change-order buttons are shown and search is hidden; this
        // fragment is passed both as the action handler and as the menu controls.
        menuController.autoGenVisible = true;
        menuController.sortVisible = true;
        menuController.searchVisible = false;
        menuController.setChangeOrderVisible(true);
        actionBar = new PlaylistMenuPresenter(menuController, this, this, toolbarRoot);
    }

    private void onSelectionAction(SelectModeMenu.SelectModeAction action) {
        // In normal mode nothing is selected yet, so the action waits while the user picks rows in
        // SELECT_ITEMS_TO_DO; in a select mode it runs at once on the current selection.
        if (isNormalState()) {
            //select your items in normal state
            pendingAction = action;
            stateMachine.setValue(ListMode.SELECT_ITEMS_TO_DO);
        } else {
            performAction(action);
        }
    }

    /**
     * Runs inside removeSelected's transaction; it only deletes the selected tracks from the
     * database, and refreshItems later removes their rows.
     */
    private void applyGroupUpdate(RootItem<PlaylistItem> playlist, SQLiteDatabase database) {
        for (Item item : playlist.getChildren()) {
            if (item instanceof PlaylistItem && ((PlaylistItem) item).isSelected()) {
                PlaylistItem playlistItem = (PlaylistItem) item;
                playlistItem.getTrack().deleteFrom(getContext(), database);
            }
        }
    }

    /**
     * The caller, onDelete, has already checked that the item is a PlaylistItem before this cast.
     */
    private void applyTrackUpdate(ParentItem item, SQLiteDatabase database) {
        PlaylistItem playlistItem = (PlaylistItem) item;
        playlistItem.getTrack().deleteFrom(getContext(), database);
    }

    /**
     * The caller, onDelete, has already checked that the item is an ExpandableItem before this
     * cast.
     */
    private void applyExtrasUpdate(ParentItem item, SQLiteDatabase database) {
        ExpandableItem playlistItem = (ExpandableItem) item;
        playlistItem.getTrack().deleteFrom(getContext(), database);
    }

    /**
     * Normal: selection UI is not shown.
     */
    private boolean isNormalState() {
        return stateMachine.getValue() == ListMode.NORMAL_STATE;
    }

    @Override
    public void onSortClicked(View anchor) {

        // Only alphabetical, time and duration sorting are offered; the chosen order is handled in
        // onSortSelected.
        SortMenu sortMenu = new SortMenu();
        sortMenu.groupEnabled = false;
        sortMenu.userDefinedVisible = false;
        sortMenu.fileNameVisible = false;
        sortMenu.alphabetVisible = true;
        sortMenu.dateAddedVisible = false;
        sortMenu.artistVisible = false;
        sortMenu.timeVisible = true;
        sortMenu.durationVisible = true;
        sortMenu.subMenuVisible = false;

        sortMenu.setSortListener(this::onSortSelected);

        sortMenu.show(getContext(), anchor);
    }

    /**
     * Returns true when the back press only closed a mode, so the host does not go back as well;
     * in normal mode it returns false.
     */
    public boolean onBackPressed() {
        if (stateMachine.getValue() != ListMode.NORMAL_STATE) {
            closeMenu();
            return true;
        }
        return false;
    }

    /** Returns true when no repeat playlists exist. */
    private boolean isPlaylistEmpty() {
        // The count is stored in a holder because a local captured by the lambda must be
        // effectively final; it is read right after readWith returns.
        AppUtils.Holder<Integer> result = new AppUtils.Holder<>();
        DbTransactions.readWith(getContext(), database->{
            List<String> names = RepeatPlaylistDao.getAllRepeatPlaylistNames(database);
            result.set(names.size());
        });
        return result.get() == 0;
    }

    @Override
    public void onAddToPlaylist(Mp3ControllerItem controlRow) {
        ParentItem item = controlRow.getParent();
        if (item instanceof PlaylistItem) {
            PlaylistItem item1 = (PlaylistItem) item;
            QueueItem queueItem = item1.getTrack();
            // The quick save is used only when the track is in no repeat playlist yet and at least
            // one playlist exists; otherwise the full selection dialog opens. bindTitle also
            // updates the subtitle as it checks.
            if (!bindTitle(controlRow) && !isPlaylistEmpty()) {
                RecentPlaylistSaver.saveTracksToPlaylist(getContext(),
                        queueItem.getWrapped(),
                        (saved, playlist)->{
                            // Runs after the save attempt and passes the control row through so
                            // its subtitle can be refreshed.
                            onPlaylistPicked(controlRow, saved, playlist);
                        });
            } else {
                PlaylistSelectDialog dialog = new PlaylistSelectDialog(getContext(), queueItem.getWrapped());

                dialog.show(()->{
                    applyAndRefresh(controlRow);
                });
            }
        }
    }

    // handle only positive result
    private void onPlaylistPicked(Mp3ControllerItem id, boolean saved, RepeatPlaylist playlist) {
        // A cancelled or failed save leaves the subtitle and the list unchanged.
        if (saved) {
            bindTitle(id);
            itemList.notifyDataChanged();
        }
    }

    private void applyAndRefresh(Mp3ControllerItem controlRow) {
        // The subtitle is rebound whatever the dialog did, because the track's first playlist may
        // have changed.
        bindTitle(controlRow);
        itemList.notifyDataChanged();
    }

    private void onSortSelected(SortMenu.SortOrder order) {
        // Maps the menu's order to the comparator index that sortTracks expects.
        int type = SongTimeComparators.indexOfSortType(order);
        sortTracks(type);
    }

    /**
     * Needs both views from onCreateView, since they are used without a null check.
     */
    protected final void updateEmptyState() {
        boolean isEmpty = itemList.getItems().size() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE  : View.VISIBLE);
    }

    /**
     * Sets the subtitle to the first playlist that contains the parent's song or part, or to null
     * when there is none, and returns whether one was found; any other parent type is left alone
     * and returns false.
     */
    protected boolean bindTitle(Mp3ControllerItem item) {
        ParentItem element = item.getParent();
        if (element instanceof SongItem) {
            SongItem item1 = (SongItem) element;
            MediaItem media = item1.getSong();
            // Plain songs are looked up in regular playlists through PlaylistDao, not in repeat
            // playlists.
            String playlistName = firstPlaylistName(media);
            item.setSubtitle(playlistName);
            return playlistName != null;
        } else if (element instanceof ExpandableItem) {
            ExpandableItem item1 = (ExpandableItem) element;
            PlaylistEntry part = item1.getTrack();
            String playlistName = firstRepeatPlaylistName(part);
            item.setSubtitle(playlistName);
            return playlistName != null;
        } else if (element instanceof PlaylistItem) {
            PlaylistItem item1 = (PlaylistItem) element;
            QueueItem core = item1.getTrack();
            // The row's QueueItem wraps the PlaylistEntry whose id is used for the repeat-playlist
            // lookup.
            PlaylistEntry part = core.getWrapped();
            String playlistName = firstRepeatPlaylistName(part);
            item.setSubtitle(playlistName);
            return playlistName != null;
        } else
            return false;
    }

    private String firstPlaylistName(MediaItem item) {
        List<String> playlists = PlaylistDao.getPlaylistNamesForSong(getContext(), item.getSongId());
        // An empty result gives null, and bindTitle treats null as "in no playlist".
        if (playlists.isEmpty()) return null;
        return playlists.get(0);
    }

    private String firstRepeatPlaylistName(PlaylistEntry item) {
        List<String> playlists = RepeatPlaylistDao.getRepeatPlaylistNamesForPart(getContext(), item.getId());
        if (playlists.isEmpty()) return null;
        return playlists.get(0);
    }

    private List<PlaylistEntry> collectTracks() {
        final List<PlaylistEntry> list = new ArrayList<>();
        // Collects the tracks of every PlaylistItem in display order; sortTracks relies on this
        // order and on each element being a QueueItem.
        for (Item item1 : itemList.getItems()) {
            if (item1 instanceof PlaylistItem) {
                list.add(((PlaylistItem) item1).getTrack());
            }
        }
        return list;
    }

    /**
     * Walks only the root's direct children, in display order, so playSelected queues the checked
     * tracks in the same order as the list.
     */
    private List<QueueItem> collectCheckedItems() {
        final List<QueueItem> list = new ArrayList<>();
        for (Item item1: itemList.getRootItem().getChildren()) {
            if (item1 instanceof PlaylistItem) {
                PlaylistItem item2 = (PlaylistItem) item1;
                if (item2.isSelected()) {
                    list.add(item2.getTrack());
                }
            }
        }
        return list;
    }

    /**
     * Same walk as collectCheckedItems, but typed as PlaylistEntry for the repeat-playlist DAO.
     */
    private List<PlaylistEntry> collectCheckedTracks() {
        final List<PlaylistEntry> list = new ArrayList<>();
        for (Item item1: itemList.getRootItem().getChildren()) {
            if (item1 instanceof PlaylistItem) {
                PlaylistItem item2 = (PlaylistItem) item1;
                if (item2.isSelected()) {
                    list.add(item2.getTrack());
                }
            }
        }
        return list;
    }

    /**
     * Each handled action ends in closeMenu, which returns to normal mode; an unrecognised action
     * returns early and leaves the current mode as it is.
     */
    private void performAction(SelectModeMenu.SelectModeAction action) {
        switch (action) {
            case ADD_TO_PLAYLIST:
                addToPlaylist();
                break;
            case PLAY_SELECTED:
                playSelected();
                break;
            case REMOVE_ITEMS:
                removeSelected();
                break;
            case MERGE_SELECTED:
                mergeSelected();
                break;
            case RENAME_ITEMS:
                break;
            default:
                return;
        }
        closeMenu();
    }

    private void addToPlaylist() {
        final List<PlaylistEntry> list = collectCheckedTracks();
        // With nothing checked, no playlist picker is shown.
        if (list.size() == 0) return;
        // The loader reports whether a playlist was chosen or saved; the checked tracks were
        // collected before it opened.
        PlaylistActions.createRepeatPlaylistLoader(getContext()).load((saved, base)->{
            addToPlaylistAsync(list, saved, base);
        });
    }

    private void addToPlaylistAsync(List<PlaylistEntry> list, boolean saved, PlaylistBase base) {
        // Writes only when the loader reports success; the parts are appended to that playlist's
        // id in one transaction.
        if (saved) {
            DbTransactions.writeWithTransaction(getContext(), database->{
                long createId = base.getId();
                RepeatPlaylistItemDao.addRepeatPartsToPlaylist(database, list, createId);
            });
        }
    }

    private void playSelected() {
        final List<QueueItem> list = collectCheckedItems();
        if (list.size() == 0) return;
        TrackListHost host = getTrackListHost();
        if ( host != null) {
            // The checked tracks replace the queue, and playback starts at the first of them.
            host.onTracksReordered(list, 0);
        }
    }

    private void mergeSelected() {
        final List<QueueItem> list = collectCheckedItems();
        // The merge runs only when something is checked, but the rows are always refreshed
        // afterwards.
        if (list.size() != 0) {
            DbTransactions.writeWithTransaction(getContext(), database->{
                saveItems(list, database);
            });
        }
        // refreshItems brings the rows in line with the merge, dropping rows whose tracks are now
        // deleted and expanding split tracks.
        refreshItems();
        updateEmptyState();
    }

    private void unselectAll() {
        for (Item item1: itemList.getItems()) {
            // Rows whose SelectionMode is active are locked and keep their state in all three bulk
            // selection helpers.
            if (item1.isSelectable() && !isLocked(item1)) {
                item1.setSelected(false);
            }
        }
    }


    private void invertSelection() {
        for (Item item1: itemList.getItems()) {
            if (item1.isSelectable() && !isLocked(item1)) {
                item1.setSelected(!item1.isSelected());
            }
        }
    }

    private void selectAll() {
        for (Item item1: itemList.getItems()) {
            if (item1.isSelectable() && !isLocked(item1)) {
                item1.setSelected(true);
            }
        }
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Each case changes the selection or closes the mode, and false is returned for every
        // item.
        switch (item.getItemId()) {
            case R.id.menu_item_select_all:
                selectAll();
                break;
            case R.id.menu_item_select_none:
                unselectAll();
                break;
            case R.id.menu_item_select_cancel:
                closeMenu();
                break;
            case R.id.menu_item_select_inverse:
                invertSelection();
                break;
        }
        return false;
    }

    private void removeSelected() {
        RootItem playlist = itemList.getRootItem();
        // All selected tracks are deleted in one transaction before the rows are reconciled.
        DbTransactions.writeWithTransaction(getContext(), database->{
            applyGroupUpdate(playlist, database);
        });
        // Rows are removed here, not during the deletion, by checking each track's isDeleted().
        refreshItems();
        closeMenu();
        updateEmptyState();
    }

    protected void notifyHostChanged() {
        TrackListHost host = getTrackListHost();
        if (host != null) {
            host.onPlaylistChanged();
        }
    }

    protected TrackListHost getTrackListHost() {
        // Null when onAttach found no host or the Activity has been collected.
        if (hostRef == null) return null;
        return hostRef.get();
    }

    private void saveItems(List<QueueItem> items, SQLiteDatabase database) {
        QueueItem.mergeItems(getContext(), database, items);
    }

    private boolean isLocked(Item item) {
        // An item counts as locked only when it implements SelectionMode and reports itself
        // active.
        if (item instanceof SelectionMode) {
            return ((SelectionMode) item).isActive();
        } else
            return false;
    }

    public void refreshAdapter() {
        itemList.notifyDataChanged();
    }

    /** Removes tracks flagged for removal and expands split tracks into their parts. */
    public void refreshItems() {
        ParentItem playlist = itemList.getRootItem();
        // Children are edited in place while walking them, so i and size are adjusted after each
        // removal or insertion to keep i on the next unvisited row.
        ArrayList<Item> children = playlist.getChildren();
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Item item1 = children.get(i);
            if (!(item1 instanceof PlaylistItem)) continue;
            PlaylistItem playlistItem = (PlaylistItem) item1;
            // Rows whose track reports isDeleted() are the ones removed here.
            if (playlistItem.getTrack().isDeleted()) {
                playlistItem.removeFromParent();
                // The removed row's successor moves into slot i; the decrement cancels the loop's
                // increment so that row is still checked.
                i--;
                size--;
                continue;
            }
            QueueNode node = playlistItem.getTrack().getSplitInfo();
            if (node == null) continue;
            // The row stays in place but now shows the primary part of the split.
            playlistItem.setTrack((QueueItem) node.getPrimary());
            Orderable before = node.getSplitStart();
            if (before != null) {
                PlaylistItem newItem = new PlaylistItem(getContext(), itemList, (QueueItem) before, this);
                // For children [A, B, C], a start part S for B goes in at index 1, giving [A, S,
                // B, C]; i moves from 1 to 2 so it points at B again.
                playlist.addItemAt(i, newItem);
                i++;
                size++;
            }
            Orderable after = node.getSplitEnd();
            if (after != null) {
                PlaylistItem newItem = new PlaylistItem(getContext(), itemList, (QueueItem) after, this);
                // An end part E goes after B: i becomes 3 and the list becomes [A, S, B, E, C];
                // the loop's increment then moves on to C.
                i++;
                playlist.addItemAt(i, newItem);
                size++;
            }
        }
        updateEmptyState();
    }

    @Override
    public int getPosition(Mp3ControllerItem item) {
        // The result is the row's indent in dp, worked out from its nesting depth.
        int depth = item.getDepth();
        return LayoutUtils.getIndentDp(depth);
    }

    @Override
    public final boolean isPlayingTrack(QueueItem item) {
        TrackListHost host = getTrackListHost();

        if (host == null) {
            return false;
        }

        // The track is compared by reference, so an equal but separate QueueItem does not count as
        // playing.
        return host.getCurrentItem() == item;
    }

    @Override
    public void onDelete(Mp3ControllerItem item) {
        ParentItem parent = item.getParent();
        // The kind of database deletion depends on the controller row's parent type; an unknown
        // parent returns early, so its row is not removed.
        if (parent instanceof SongItem3) {
            DbTransactions.writeWithTransaction(getContext(), database->{
                SongItem3 item1 = (SongItem3) parent;
                item1.getPlaylistSong().removeFromDatabase(database);
            });
        } else if (parent instanceof ExpandableItem) {
            DbTransactions.writeWithTransaction(getContext(), database->{
                applyExtrasUpdate(parent, database);
            });
        } else if (parent instanceof PlaylistItem) {
            DbTransactions.writeWithTransaction(getContext(), database->{
                applyTrackUpdate(parent, database);
            });
        } else {
            return;
        }
        //refresh after deletion...
        parent.removeFromParent();
    }

    @Override
    public void onRename(Mp3ControllerItem item) {
        ParentItem parent = item.getParent();
        // Opens the repeat-section dialog for the row that owns this controller row.
        RepeatSectionDialogs.showRepeatSectionDialog(getContext(), parent);
    }

    @Override
    public void onWebSearch(Mp3ControllerItem item) {

    }

    @Override
    public void onShowHide(Mp3ControllerItem item) {

    }

    @Override
    public void onDeleteFile(Mp3ControllerItem item) {
    }

    @Override
    public void searchQueryChanged(String query) {}

    private void sortTracks(final int type) {
        final List<PlaylistEntry> oldList = collectTracks();
        // An empty list is not sorted, written or rebuilt.
        if (oldList.isEmpty()) return;
        Collections.sort(oldList, SongTimeComparators.getComparator(type));
        // The new order is stored before the rows are rebuilt, so the database and the list agree.
        PlaylistOrder.reorderTracks(getContext(), oldList);
        itemList.disableNotify();
        // Every row is replaced with a new PlaylistItem, so controller rows added by earlier
        // expansions are not carried over; notifications are paused during the rebuild and sent
        // once at the end.
        itemList.getRootItem().removeAllChildren();
        for (PlaylistEntry item: oldList) {
            itemList.getRootItem().addItem(new PlaylistItem(getContext(), itemList, (QueueItem) item, this ));
        }
        itemList.enableNotify();
        itemList.notifyDataChanged();

    }

    @Override
    public void onFavorite(Mp3ControllerItem item) {

    }

    @Override
    public void onEditRepeat(Mp3ControllerItem controlRow) {
    }

    @Override
    public void onButtonAction(Mp3ControllerItem item, int which) {

    }

    @Override
    public void onItemExpanded(PlaylistItem item) {
        // The expanded row gets a controller child offering add-to-playlist, rename and delete;
        // bindTitle then fills its subtitle with the track's first repeat playlist.
        int buttons = MenuItems.FLAG_ADD_TO_PLAYLIST | MenuItems.FLAG_RENAME | MenuItems.FLAG_DELETE;
        Mp3ControllerItem item1 = new Mp3ControllerItem(getContext(), itemList, this, buttons);
        item.addItem(item1);
        bindTitle(item1);

    }

    @Override
    public final void onItemToggled(PlaylistItem item) {
        item.toggleSelected();
    }

    @Override
    public boolean isItemSelected(PlaylistItem item) {
        // Answers from the mode, not from the row: every row gets true while the list is in
        // SELECT_STATE or SELECT_ITEMS_TO_DO.
        return stateMachine.getValue() == ListMode.SELECT_ITEMS_TO_DO ||
               stateMachine.getValue() == ListMode.SELECT_STATE;
    }

}
