/*
 * Drives the add-to-playlist control for the song that is playing now. refresh looks up that song,
 * asks PlaylistDao which playlists contain it, and shows either the first playlist name with the
 * tinted "added" icon or the default label with the add icon. A click quick-saves the song through
 * RecentPlaylistSaver or opens a PlaylistDialog, and both paths refresh the view afterwards.
 * release drops the context and views, and after that refresh does nothing.
 */
package com.renverio.app.musicplayer.ui.playlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playlist.ui.PlaylistDialog;
import com.renverio.app.musicplayer.playlist.ui.RecentPlaylistSaver;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.List;

public class AddToPlaylistView {

    private Context context;
    private ImageView addedIcon;
    private TextView label;
    private View addIcon;
    private View container;

    public AddToPlaylistView(Context context, View container) {
        this.context = context;
        // If the container has no addToPlaylist view, no click listener is set and the icon and
        // label fields stay null.
        this.container = container.findViewById(R.id.addToPlaylist);
        if (this.container != null) {
            this.container.setOnClickListener(this::onClick);
            addIcon = this.container.findViewById(R.id.imageViewAdd);
            addedIcon = this.container.findViewById(R.id.imageViewAdded);
            label = this.container.findViewById(R.id.addToPlayListText);
        }
    }

    /**
     * Skips the update when no song is ready or the container is missing, and the container is
     * also missing after release.
     */
    private void refresh() {
        MediaItem item = currentSong();
        if (item != null && container != null) {
            String name = findPlaylistName();
            int color = AppUtils.resolveThemeAttr(context, R.attr.icFavoriteOnColor, false);
            if (name == null) {
                label.setText(R.string.add_to_playlist);
                addIcon.setVisibility(View.VISIBLE);
                addedIcon.setVisibility(View.GONE);
            }  else {
                label.setText(name);
                addIcon.setVisibility(View.GONE);
                addedIcon.setVisibility(View.VISIBLE);
                addedIcon.setColorFilter(color);
            }

        }
    }

    /**
     * Returns the first name in the list PlaylistDao returns, or null if the song is in no
     * playlist.
     */
    private String findPlaylistName() {
        MediaItem item = currentSong();
        if (item != null) {
            List<String> names = PlaylistDao.getPlaylistNamesForSong(context, item.getSongId());
            if (!names.isEmpty()) {
                return names.get(0);
            }
        }
        return null;
    }

    /**
     * Gives null until NowPlaying is marked ready, and otherwise loads the song by the playing id.
     */
    private MediaItem currentSong() {
        NowPlaying np = NowPlaying.getInstance();
        if (np.ready) {
            return SongModel.getInstance().getSong(context, np.id);
        }
        return null;
    }

    public void release() {
        this.context = null;
        container = null;
        addIcon = null;
        addedIcon = null;
        label = null;
    }

    public void onResume() {
        refresh();
    }

    /**
     * A lambda cannot assign a local variable, so the playlist count comes out through a Holder.
     */
    private boolean isPlaylistsEmpty() {
        AppUtils.Holder<Integer> holder = new AppUtils.Holder<>();
        DbTransactions.readWith(context, (db) -> {
            holder.set(PlaylistDao.getAllPlaylistNames(db).size());
        });
        return holder.get() == 0;
    }

    /**
     * If the song is in no playlist yet but some playlist exists, it is saved through
     * RecentPlaylistSaver. If it is already in a playlist, or no playlists exist, the dialog opens
     * and refresh is passed as its callback.
     */
    private void onClick(View v) {
        String playlist = findPlaylistName();
        if (playlist == null && !isPlaylistsEmpty()) {
            RecentPlaylistSaver.saveRecentPlaylist(context, currentSong(), this::onPlaylistAdded);
        } else {
            new PlaylistDialog(context, currentSong())
                    .show(
                            this::refresh
                    );
        }
    }

    /**
     * Refreshes only when the save succeeded.
     */
    private void onPlaylistAdded(boolean added, SongPlaylist playlist) {
        if (added) {
            refresh();
        }
    }
}
