/*
 * Binds a SongItem to a compact song row: an indented title, an optional check box and a highlight
 * when the song matches NowPlaying. RecyclerView reuses holders, and a reused holder keeps the
 * visibility, text and margin its previous item left. So each branch in bind sets its views
 * explicitly.
 */
package com.renverio.app.musicplayer.core.library.holders;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.playback2.NowPlaying;

public class SimpleSongViewHolder extends RecyclerView.ViewHolder {
    public final View checkBoxLayout;
    private final View depthView;
    public View rowView;
    public TextView titleView;
    public CheckBox checkBox;

    /**
     * Last start margin applied, in dp; a new holder starts at 0, so a depth-0 item leaves the
     * layout's own margin in place.
     */
    private int depth = 0;

    private SimpleSongViewHolder(View view) {
        super(view);
        this.rowView = view;
        depthView = view.findViewById(R.id.depth1);
        checkBox = view.findViewById(R.id.checkBox);
        checkBoxLayout = view.findViewById(R.id.checkBoxLayout);
        titleView = view.findViewById(R.id.textTitle);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_adapter_song_simple, parent, false);
        return new SimpleSongViewHolder(view);
    }

    /**
     * Returns the text after the last '/', e.g. "/music/a.mp3" gives "a.mp3"; with no slash,
     * lastIndexOf is -1, so the whole string is kept, and null gives "".
     */
    private String getFileName(String str) {
        if (str == null) {
            return "";
        }
        else {
            return str.substring(str.lastIndexOf("/") + 1);
        }
    }

    public void bind(Context context, SongItem itemData) {
        // getPosition serves as the indent in dp; the margin is reset only when it differs from
        // the last value, so rebinding at the same depth skips the layout change.
        int itemDepth = itemData.getPosition();
        if (depth != itemDepth) {
            depth = itemDepth;
            LayoutUtils.setStartMarginDp(depthView, depth);
        }
        // Swipeable items show the file name from their data path instead of the title.
        if (itemData.isSwipeable()) {
            titleView.setText(getFileName(itemData.getDataPath()));
        } else {
            titleView.setText(itemData.getTitle());
        }
        titleView.setVisibility(View.VISIBLE);

        // Show the check box.
        if (itemData.isCheckBoxShown()) {
            checkBoxLayout.setVisibility(View.VISIBLE);
            checkBox.setChecked(itemData.isSelected());
        } else {
            // Hide the check box.
            checkBoxLayout.setVisibility(View.GONE);
        }


        // Coloring active item.
        if (context != null) {
            // A null context skips this block, so the row keeps the background from its last bind;
            // id -1 is excluded, so no row highlights while the playing id is -1.
            NowPlaying nowPlaying = NowPlaying.getInstance();
            if (nowPlaying.id != -1L && nowPlaying.id == itemData.getSongId()) {
                int color = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
                rowView.setBackgroundColor(color);
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
