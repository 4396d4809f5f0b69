/*
 * Shows a song inside a playlist as a row of type 4 that can be deleted from its playlist and
 * reordered by swapping stored sort orders. It relies on the SongItem base for the song, Context
 * and listener, and on SongViewHolder for both the plain layout and the control layout.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.core.library.contracts.DatabaseUpgrader;
import com.renverio.app.musicplayer.core.library.holders.SongViewHolder;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.songlist.Iterations;
import com.renverio.app.musicplayer.track.db.DbTransactions;

public class SongItem3 extends SongItem implements DatabaseUpgrader {
    public SongItem3(Context context, ItemManager manager, PlaylistSong song, Listener listener) {
        super(context, manager, song, listener);
    }

    @NonNull
    public static RecyclerView.ViewHolder createControlViewHolder(@NonNull ViewGroup parent) {
        return SongViewHolder.createViewHolder(parent, R.layout.layout_adapter_song_w_control_child);
    }

    @NonNull
    public static RecyclerView.ViewHolder createSongViewHolder(@NonNull ViewGroup parent) {
        return SongViewHolder.createViewHolder(parent);
    }

    /**
     * Registers the settings button and the checkbox container as clickable ids.
     */
    public static void registerClicks(Iterations.IntVisitor consumer) {
        Iterations.forEachInt(new int[] {
                                    R.id.btnSettings,
                                    R.id.checkBoxLayout,
                                }, consumer);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void deleteRow(Context context, SQLiteDatabase db) {
        ((PlaylistSong) song).removeFromDatabase(db);
        // The database row is removed first, then the item detaches from its parent, so getParent
        // must not be null here.
        getParent().removeChild(this);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        // Binding is skipped when getContext returns null.
        Context context = getContext();
        if (context != null) {
            SongViewHolder cvh = (SongViewHolder) holder;
            cvh.bind(context, this);
        }
    }

    public PlaylistSong getPlaylistSong() {
        return (PlaylistSong) song;
    }

    @Override
    public boolean isSameAs(Item item) {
        Context context = getContext();
        // A move is accepted only with a live Context, because the swap is written through it;
        // other types or different parents return false.
        if (context == null || !(item instanceof SongItem3)) {
            return false;
        }
        SongItem3 that = (SongItem3) item;
        if (that.getParent() != getParent()) {
            return false;
        }
        // Swap the sort order of both songs and store them
        PlaylistSong a = (PlaylistSong) getSong();
        PlaylistSong b = (PlaylistSong) that.getSong();
        // Worked example: sort orders 3 and 8 become 8 and 3, in memory first and then in the
        // database within a single transaction.
        long tmp = a.getSortOrder();
        a.setSortOrder(b.getSortOrder());
        b.setSortOrder(tmp);
        DbTransactions.writeWithTransaction(context, db -> {
                a.saveSortOrder(db);
                b.saveSortOrder(db);
        });
        return true;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }
}
