/*
 * Shows a dialog listing every playlist so the user can tick the ones for the current song, then
 * writes the result when the dialog closes. The constructor records the ids of playlists already
 * containing the song in existingIds. show then loads all playlists into playlistManager,
 * pre-selects those ids, builds the RecyclerView with its adapter and selector, fills an optional
 * native ad and opens the dialog. Toggles update selectedId through a PlaylistItem2 subclass. On
 * dismissal saveAll runs in one write transaction, the latest-used playlist is stored, the list
 * objects are released and the caller's callback runs; because release nulls the manager, each
 * instance serves a single show.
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
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.NativeAdLoader;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.track.dialog.playlist.UniqueNameGenerator;
import com.renverio.app.musicplayer.track.dialog.input.InputDialogs;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.settings3.ActionCallback;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistDialog implements PlaylistItem2.SelectionListener {

    /**
     * Weak so the dialog does not keep the context alive; methods that read it do nothing, or
     * return null or "", once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    // to compare dbid of each items
    private MediaItem currentSong;
    /**
     * -1 means no playlist chosen; set on each toggle and by saveSelection, and stored as latest
     * used on dismissal only when not -1.
     */
    private long selectedId = -1;

    private ItemManager<PlaylistItem2>  playlistManager = new ItemManager<>();
    private ItemAdapter playlistAdapter;
    private RecyclerSelector selectionController;

    /**
     * Keyed by playlist id with the id as value, so containsId only tests whether get returns
     * non-null.
     */
    private LongSparseArray<Long> existingIds;
    /**
     * Main-looper handler used to post the adapter refresh after the dialog is shown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private boolean containsId(long id) {
        return existingIds.get(id) != null;
    }

    /**
     * Nulls the manager, selector and adapter after releasing them, so it must run after saveAll
     * has walked the manager's children.
     */
    private void release() {
        if(playlistManager != null) {
            playlistManager.release();
        }
        playlistManager = null;

        if(selectionController != null) {
            selectionController.release();
        }
        selectionController = null;

        if(playlistAdapter != null) {
            playlistAdapter.releaseItems();
        }
        playlistAdapter = null;
    }

    /**
     * Marks each playlist that already contains the song as selected; the holder keeps the last
     * such item visited. If playlists 3 and 7 both contain it and 7 is visited later, both are
     * ticked and 7's item is returned for the initial scroll.
     */
    private PlaylistItem2 findSelectedPlaylist() {
        // store selected playlist
        AppUtils.Holder<PlaylistItem2> holder = new AppUtils.Holder<>();

        ParentItem<PlaylistItem2> root = playlistManager.getRootItem();
        root.forEachChild((it) -> {
            collectSelected(holder, it);
        });
        return holder.get();
    }

    /**
     * Static so other dialogs can call it: takes one ad from NativeAdLoader only when ads are not
     * disabled, and hides the template when none was set. The return value tells the caller
     * whether destroyNativeAd is needed later.
     */
    public static boolean loadNativeAd(Context context, TemplateView templateView) {
        boolean adLoaded = false;
        if(!AdManager.isAdsDisabled(context)) {

            NativeAdLoader loader = NativeAdLoader.getInstance(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" );
            UnifiedNativeAd nativeAd = loader.pollAd();

            if(nativeAd != null) {
                adLoaded = true;
                templateView.setNativeAd(nativeAd);

            }
        }
        if(adLoaded == false) {
            templateView.setVisibility(View.GONE);
        }
        return adLoaded;
    }

    private void showDialog(View dialogContent, DialogInterface.OnDismissListener onDismissListener) {
        Context context = contextRef.get();
        if(context != null) {
            AlertDialog.Builder p = new AlertDialog.Builder(context);
            p.setView(dialogContent);

            p.setOnDismissListener(onDismissListener);

            p.show();

            // The refresh in dismissDialog is posted rather than called, so it runs later on the
            // main looper, after the dialog has been shown.
            mainHandler.post(this::dismissDialog);
        }

    }

    private void loadPlaylists() {
        Context context = contextRef.get();
        if(context != null) {
            // show calls this before findSelectedPlaylist and buildDialogView, which both read the
            // manager's items.
            DbTransactions.readWith(context, db -> {
                addPlaylistsFromDb(db);
            });
        }
    }

    private View buildDialogView() {
        Context context = contextRef.get();
        if(context == null) {
            return null;
        }

        View dialogContent = LayoutInflater.from(context).inflate(R.layout.layout_dialog_playlist_select2, null);

        // setup new playlist
        dialogContent.findViewById(R.id.idNewPlaylist).setOnClickListener(v -> onNewPlaylistClick(context, v));

        // setup list
        playlistAdapter = new ItemAdapter(playlistManager.getItems());
        RecyclerView list = dialogContent.findViewById(R.id.list);
        list.setAdapter(playlistAdapter);
        list.setLayoutManager(new LinearLayoutManager(context));

        // Row clicks go to the manager's clickItemAt and child-view clicks to dispatchClickAt;
        // registerClickIds routes item click ids to the selector's select.
        selectionController = new RecyclerSelector(context, list, playlistAdapter);
        // set click
        selectionController.setClickListener(playlistManager::clickItemAt);
        selectionController.setChildClickListener(playlistManager::dispatchClickAt);

        PlaylistItem2.registerClickIds(selectionController::select);
        playlistManager.attach(list, playlistAdapter);

        RecyclerViewUtils.disableAnimations(list);

        return dialogContent;
    }

    /**
     * The input is prefilled with the name from generatePlaylistName, and the callback receives
     * whether the user confirmed.
     */
    private void showCreatePlaylistDialog(Context context) {
        InputDialogs.showInput(context, context.getString(R.string.inputPlayListName), generatePlaylistName(),
                (ok, name) -> onNewPlaylistNamed(context, ok, name));

    }

    private PlaylistItem2 createItem(SongPlaylist playlist) {
        Context context = contextRef.get();
        if(context != null) {
            // The subclass keeps selectedId in step with toggles: selecting sets it to this
            // playlist's id, and deselecting resets it to -1 even if another playlist is still
            // selected.
            return new PlaylistItem2<PlaylistSong>(context, this.playlistManager, playlist, this) {

                @Override
                public void toggleSelected() {
                    super.toggleSelected();
                    if (isSelected()) {
                        selectedId = getPlaylist().getId();
                    } else {
                        selectedId = -1;
                    }
                }
            };
        }
        return null;
    }

    // Get contain status for the selected songs.
    private static LongSparseArray<Long> loadExistingIds(Context context, MediaItem song) {
        // Duplicate ids from the DAO collapse into one entry.
        LongSparseArray<Long> array = new LongSparseArray<>();
        List<Long> playlistIds = PlaylistDao.getPlaylistIdsForSong(context, song.getSongId());
        for(Long id : playlistIds) {
            array.put(id, id);
        }
        return array;
    }

    private String generatePlaylistName() {
        Context context = contextRef.get();
        if(context != null) {
            List<String> names = new ArrayList<>();
            DbTransactions.readWith(context, (db) -> {
                names.addAll(PlaylistDao.getAllPlaylistNames(db));
            });
            // Existing names are passed so uniqueName can avoid them, with "PlayList" as the base.
            return UniqueNameGenerator.uniqueName("PlayList", names);
        }
        return "";
    }

    public PlaylistDialog(Context context, MediaItem item) {
        contextRef = new WeakReference<>(context);
        currentSong = item;
        // Loaded once here and not refreshed, so playlists created later in this dialog are absent
        // from it.
        existingIds = loadExistingIds(context, item);
    }

    @Override
    public boolean isSelectableItem(PlaylistItem2 item) {
        return true;
    }

    private void addPlaylistsFromDb(SQLiteDatabase db) {
        for(SongPlaylist playlist : PlaylistDao.getAllPlaylists(db)) {
            PlaylistItem2 item = createItem(playlist);
            playlistManager.getRootItem().addItem(item);
        }
    }

    private void onNewPlaylistClick(Context context, View fine) {
        showCreatePlaylistDialog(context);
    }

    /**
     * A cancelled input creates nothing; on confirm the playlist is created inside a write
     * transaction.
     */
    private void onNewPlaylistNamed(Context context, boolean ok, String name) {
        if(ok) {
            DbTransactions.writeWithTransaction(context, (db) -> {
                createPlaylist(context, name, db);
            });
        }
    }

    private void saveSelection(SQLiteDatabase db, PlaylistItem2 item) {

        PlaylistBase playlist = item.getPlaylist();

        boolean selected = item.isSelected();
        long id = playlist.getId();

        // Items whose selected state matches their stored membership cause no write; a newly
        // selected item also becomes selectedId.
        if (selected) {
            if (!containsId(id)) {
                selectedId = playlist.getId();
                currentSong.writeTo(db, playlist);
            }
        } else {
            if (containsId(id)) {
                ((SongPlaylist)playlist).addSong(db, currentSong);
            }
        }
    }

    /**
     * Visits every playlist item under the root inside the caller's transaction.
     */
    private void saveAll(SQLiteDatabase db) {
        ParentItem<PlaylistItem2> root = playlistManager.getRootItem();
        root.forEachChild((item) -> {
            saveSelection(db, item);
        });
    }

    private void createPlaylist(Context context, String name, SQLiteDatabase db) {
        final SongPlaylist playlist = PlaylistDao.createPlaylist(context, db, name);
        PlaylistItem2 newItem = createItem(playlist);
        // existingIds lacks the new id, so leaving the new item selected makes saveSelection write
        // the song to it on dismissal.
        playlistManager.getRootItem().addItem(newItem);

        // select only the new playlist
        playlistManager.getRootItem().setSelected(false);
        newItem.setSelected(true);

        playlistManager.scrollToItem(newItem);
    }

    private void collectSelected(AppUtils.Holder<PlaylistItem2> holder, PlaylistItem2 item) {
        PlaylistBase playlist = item.getPlaylist();

        // Playlists not containing the song are left unchanged; each match overwrites the holder.
        if (containsId(playlist.getId())) {
            item.setSelected(true);

            holder.set(item);
        }
    }

    private void dismissDialog() {
        // Refreshes every row; it runs from the post in showDialog, not when the dialog closes.
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeselected(PlaylistItem2 item) {

    }

    @Override
    public void onSelected(PlaylistItem2 item) {

    }

    @Override
    public boolean canEditItem(PlaylistItem2 item) {
        return true;
    }

    @Override
    public void onItemMoved(PlaylistItem2 src, PlaylistItem2 dst) {

    }

    @Override
    public boolean canDragItem(PlaylistItem2 item) {
        // Dragging is disabled, so onItemMoved has nothing to handle.
        return false;
    }

    /**
     * The ad is destroyed only if one was set. Selections are saved while the manager still
     * exists, then the latest-used id is stored, release drops the list objects, and the caller's
     * action runs last.
     */
    private void onDialogDismissed(boolean adLoaded, TemplateView templateView, Context context, ActionCallback morePlayAction, DialogInterface dialog) {
        if(adLoaded) {
            templateView.destroyNativeAd();
        }

        DbTransactions.writeWithTransaction(context, db -> saveAll(db));

        if (selectedId != -1) {
            // remember the latest selected playlist
            SongPlaylist.setLatestUsed(context, selectedId);
        }

        release();

        morePlayAction.run();
    }

    public void show(ActionCallback morePlayAction) {
        Context context = contextRef.get();

        if(context != null) {

            loadPlaylists();

            // Read before the view is built so the pre-selected item can be scrolled to after the
            // dialog opens.
            PlaylistItem2 selected = findSelectedPlaylist();

            // build dialog
            View dialogContent = buildDialogView();
            TemplateView templateView = dialogContent.findViewById(R.id.ad_template);
            boolean adLoaded = loadNativeAd(context, templateView);

            // The dismiss callback captures adLoaded and templateView so it can clean up the ad
            // this call set.
            showDialog(dialogContent, (d) -> onDialogDismissed(adLoaded, templateView, context, morePlayAction, d));

            if(selected != null) {
                playlistManager.scrollToItem(selected);
            }
        }
    }

}
