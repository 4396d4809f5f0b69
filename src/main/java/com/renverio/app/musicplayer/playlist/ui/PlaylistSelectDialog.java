/*
 * Shows a dialog of checkable repeat playlists for one playlist entry. The constructor loads the
 * ids of the repeat playlists that already contain the entry. show() loads every repeat playlist
 * as a row, checks the preloaded ones, builds the list view, loads a native ad and opens the
 * dialog. The "new playlist" button asks for a name, creates the playlist in a write transaction,
 * and adds it as a checked row. On dismiss, one write transaction stores the differences between
 * the final checks and the starting ids, records the latest-used playlist, releases the list
 * objects and runs the callback.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.track.dialog.playlist.UniqueNameGenerator;
import com.renverio.app.musicplayer.track.dialog.input.InputDialogs;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.settings3.ActionCallback;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistSelectDialog implements PlaylistItem2.SelectionListener {
    /**
     * Held weakly. Each method that needs the context checks it first and does nothing, or returns
     * null or an empty name, once the context is gone.
     */
    private final WeakReference<Context> contextRef;
    private PlaylistEntry playlistInfo;
    private ItemManager<PlaylistItem2<RepeatPlaylistEntry>> items = new ItemManager<>();
    private ItemAdapter playlistAdapter;
    /**
     * Holds the ids of the repeat playlists that contained the entry at construction. Each id maps
     * to itself, so the array works as a set. It is not changed afterwards, so the sync compares
     * the final checks against this starting state.
     */
    private LongSparseArray<Long> selectedIds;
    private RecyclerSelector listController;
    /**
     * -1 means none. Row clicks set it to the clicked id when the row becomes checked and back to
     * -1 when unchecked. syncItemSelection can overwrite it with a newly linked id.
     */
    private long lastSelectedId = -1;
    /**
     * A main-looper handler, used to defer the first list refresh until after the dialog is shown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistSelectDialog(Context context, PlaylistEntry playlistInfo) {
        contextRef = new WeakReference<>(context);
        this.playlistInfo = playlistInfo;
        this.selectedIds = loadSelectedIds(context, playlistInfo);
    }

    private static LongSparseArray<Long> loadSelectedIds(Context context, PlaylistEntry playlistInfo) {
        LongSparseArray<Long> selectedIds = new LongSparseArray<>();
        long playlistId = playlistInfo.getId();
        List<Long> repeatPlaylistIds = RepeatPlaylistDao.getRepeatPlaylistIdsForPart(context, playlistId);
        for(long id : repeatPlaylistIds) {
            selectedIds.put(id, id);
        }
        return selectedIds;
    }

    private boolean isSelected(long id) {
        Long itemId = selectedIds.get(id);
        return itemId!=null;
    }

    private void release() {
        if(items!=null) {
            items.release();
        }
        items = null;
        if(listController!=null) {
            listController.release();
        }
        listController = null;
        if(playlistAdapter!=null) {
            playlistAdapter.releaseItems();
        }
        playlistAdapter = null;
    }

    /**
     * Checks every row whose playlist id is in selectedIds and returns the last such row in child
     * order, or null when none match; show() scrolls to that row. loadPlaylists must have filled
     * the rows first.
     */
    private PlaylistItem2<RepeatPlaylistEntry> collectCheckedItem() {
        AppUtils.Holder<PlaylistItem2<RepeatPlaylistEntry>> result = new AppUtils.Holder<>();
        ParentItem<PlaylistItem2<RepeatPlaylistEntry>> rootItem = items.getRootItem();
        rootItem.forEachChild(childItem -> collectChecked(result, childItem));
        return result.get();
    }

    private void collectChecked(AppUtils.Holder<PlaylistItem2<RepeatPlaylistEntry>> result, PlaylistItem2 childItem) {
        boolean selected = isSelected(childItem.getPlaylist().getId());
        if(selected) {
            childItem.setSelected(true);
            result.set(childItem);
        }
    }

    private void refreshList() {
        playlistAdapter.notifyDataSetChanged();
    }

    private void displayDialog(View dialogView, DialogInterface.OnDismissListener dismissListener) {
        Context context = this.contextRef.get();
        if(context!=null) {
            AlertDialog.Builder loginAlert = new AlertDialog.Builder(context);
            loginAlert.setView(dialogView);
            loginAlert.setOnDismissListener(dismissListener);
            loginAlert.show();
            // Posted rather than called directly, so the adapter refresh runs on the main looper
            // after the current call chain, once the dialog is showing.
            handler.post(()->refreshList());
        }
    }

    /**
     * Order matters here. The sync reads the rows, so it must run before release() clears them.
     * lastSelectedId is read after the sync because the sync can change it. For example, if the
     * user checked playlist 9, which was not linked before, the sync links the entry to 9, sets
     * lastSelectedId to 9, and 9 is then recorded as latest used.
     */
    private void onDialogDismissed(boolean hasAd, TemplateView tmpl, Context context, ActionCallback callback, DialogInterface dialog) {
        if(hasAd) {
            tmpl.destroyNativeAd();
        }
        DbTransactions.writeWithTransaction(context, (db)->{
            syncAllSelections(db);
        });
        if(lastSelectedId!=-1) {
            RepeatPlaylist.setLatestUsed(context, lastSelectedId);
        }
        release();
        callback.run();
    }

    private void loadPlaylists() {
        Context context = this.contextRef.get();
        if(context!=null) {
            // Reads all repeat playlists in one read call and appends one row per playlist under
            // the root.
            DbTransactions.readWith(context, this::addPlaylistItems);
        }
    }

    private View buildDialogView() {
        View view = null;
        Context context = this.contextRef.get();
        if(context!=null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_playlist_select2, null);
            view.findViewById(R.id.idNewPlaylist).setOnClickListener((btn) -> onNewPlaylistClicked(context, btn));
            playlistAdapter = new ItemAdapter(items.getItems());
            RecyclerView view1 = view.findViewById(R.id.list);
            view1.setAdapter(playlistAdapter);
            LinearLayoutManager layout = new LinearLayoutManager(context);
            view1.setLayoutManager(layout);
            listController = new RecyclerSelector(context, view1, playlistAdapter);
            // Row clicks go to items.clickItemAt and clicks on child views go to
            // items.dispatchClickAt. PlaylistItem2 registers its clickable ids with the selector's
            // select method.
            listController.setClickListener(items::clickItemAt);
            listController.setChildClickListener(items::dispatchClickAt);
            PlaylistItem2.registerClickIds(listController::select);
            items.attach(view1, playlistAdapter);
            RecyclerViewUtils.disableAnimations(view1);
        }
        return view;
    }

    private void onNewPlaylistClicked(Context context, View btn) {
        showNewPlaylistDialog(context);
    }

    private void showNewPlaylistDialog(Context context) {
        InputDialogs.showInput(context, context.getString(R.string.inputPlayListName), buildDefaultName(), (ok, name)->{
            onNewPlaylistNamed(context, ok, name);
        });
    }

    /**
     * Collects every existing repeat playlist name and has UniqueNameGenerator derive a name from
     * the base "Repeat PlayList" that avoids them. It returns the empty string when the context is
     * gone.
     */
    private String buildDefaultName() {
        String name = "";
        List<String> names = new ArrayList<>();
        Context context = this.contextRef.get();
        if(context!=null) {
            DbTransactions.readWith(context, transactionDb -> {
                List<String> names_ = RepeatPlaylistDao.getAllRepeatPlaylistNames(transactionDb);
                names.addAll(names_);
            });
            String uniqueName = UniqueNameGenerator.uniqueName("Repeat PlayList", names);
            name = uniqueName;
        }
        return name;
    }

    /**
     * Runs inside the write transaction opened by onNewPlaylistNamed. The new row is left checked
     * and scrolled into view, so at dismiss syncItemSelection treats it like any other checked
     * row.
     */
    private void createNamedPlaylist(Context context, String name, SQLiteDatabase db) {
        RepeatPlaylist repeatPlaylist = RepeatPlaylistDao.createRepeatPlaylist(context, db, name);
        PlaylistItem2<RepeatPlaylistEntry> item = createItem(repeatPlaylist);
        ParentItem root = items.getRootItem();
        root.addItem(item);
        items.getRootItem().setSelected(false);
        item.setSelected(true);
        items.scrollToItem(item);
    }

    private PlaylistItem2<RepeatPlaylistEntry> createItem(RepeatPlaylist repeatPlaylist) {
        PlaylistItem2<RepeatPlaylistEntry> item = null;
        Context context = this.contextRef.get();
        if(context!=null) {
            // This anonymous subclass updates lastSelectedId after the base click handling has
            // changed the check: a checked row gives its own id and an unchecked row gives -1. The
            // method returns null when the context is gone.
            item = new PlaylistItem2<RepeatPlaylistEntry>(context, items, repeatPlaylist, this) {
                @Override
                public void onClick() {
                    super.onClick();
                    if (isSelected()) {
                        lastSelectedId = getPlaylist().getId();
                    } else {
                        lastSelectedId = -1;
                    }
                }
            };
        }
        return item;
    }

    private void onNewPlaylistNamed(Context context, boolean ok, String name) {
        if(ok) {
            DbTransactions.writeWithTransaction(context, db-> {
                createNamedPlaylist(context, name, db);
            });
        }
    }

    /**
     * Every item may be selected. Initial checks come only from collectChecked.
     */
    @Override
    public boolean isSelectableItem(PlaylistItem2 item) {
        return true;
    }

    /**
     * Nothing is recorded per selection event, because syncAllSelections reads each row's
     * isSelected() when the dialog closes.
     */
    @Override
    public void onSelected(PlaylistItem2 item) {

    }

    /**
     * Every item is editable, so a row click toggles its check.
     */
    @Override
    public boolean canEditItem(PlaylistItem2 item) {
        return true;
    }

    /**
     * Rows cannot be dragged, so onItemMoved has nothing to handle.
     */
    @Override
    public boolean canDragItem(PlaylistItem2 item) {
        return false;
    }

    @Override
    public void onItemMoved(PlaylistItem2 item1, PlaylistItem2 item2) {

    }

    @Override
    public void onDeselected(PlaylistItem2 item) {
    }

    private void addPlaylistItems(SQLiteDatabase db) {
        List<RepeatPlaylist> playlists = RepeatPlaylistDao.getAllRepeatPlaylists(db);
        ParentItem rootItem = items.getRootItem();
        for(RepeatPlaylist playlist : playlists) {
            PlaylistItem2<RepeatPlaylistEntry> item = createItem(playlist);
            rootItem.addItem(item);
        }
    }

    private void syncAllSelections(SQLiteDatabase db) {
        ParentItem<PlaylistItem2<RepeatPlaylistEntry>> rootItem = items.getRootItem();
        rootItem.forEachChild((item)->{
            syncItemSelection(db, item);
        });
    }

    /**
     * Writes only the differences from the starting state in selectedIds, and unchanged rows cause
     * no write. A checked row that was not originally linked is added with addRepeatPartToPlaylist
     * and becomes lastSelectedId. An unchecked row that was linked goes to the second branch. For
     * example, with a start of {3, 7} and final checks of {3, 9}, 9 is added, 7 takes the second
     * branch and 3 is untouched.
     */
    private void syncItemSelection(SQLiteDatabase db, PlaylistItem2 item) {
        PlaylistBase repeatPlaylistEntry = item.getPlaylist();
        boolean selected = item.isSelected();
        long id = repeatPlaylistEntry.getId();
        if(selected) {
            if(!isSelected(id)) {
                lastSelectedId = repeatPlaylistEntry.getId();
                RepeatPlaylistItemDao.addRepeatPartToPlaylist(db, playlistInfo, repeatPlaylistEntry.getId());
            }
        }
        else {
            if(isSelected(id)) {
                ((RepeatPlaylist)(repeatPlaylistEntry)).addItem(db, playlistInfo);
            }
        }
    }

    /**
     * The steps run in a fixed order: load the rows, mark the starting checks, build the view
     * around the filled list, load the ad, show the dialog, then scroll to the last preselected
     * row. Nothing happens if the context is gone, and the callback runs only after dismissal.
     */
    public void show(ActionCallback callback) {
        Context context = this.contextRef.get();
        if(context!=null) {
            loadPlaylists();
            PlaylistItem2<RepeatPlaylistEntry> selectedItem = collectCheckedItem();
            View dialogView = buildDialogView();
            TemplateView tmpl = dialogView.findViewById(R.id.ad_template);
            // hasAd is captured so that the dismiss handler destroys the native ad only when
            // loadNativeAd returned true.
            boolean hasAd = PlaylistDialog.loadNativeAd(context, tmpl);
            displayDialog(dialogView, (dialog) -> {onDialogDismissed(hasAd, tmpl, context, callback, dialog);});
            if(selectedItem!=null) {
                items.scrollToItem(selectedItem);
            }
        }
    }
}
