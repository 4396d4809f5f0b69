/*
 * Binds a SongItem to a full song row with title and subtitle, album art, a hidden-song marker, a
 * drag handle, a check box and an expand/fold control. The active state drives several views at
 * once. It hides the bottom separator and the vertical delimiter and swaps the expand icon for the
 * fold icon. Each bind sets every view it touches in both branches, because holders are recycled.
 * The expand and fold icons are the exception: they keep their last state when the control is
 * hidden.
 */
package com.renverio.app.musicplayer.core.library.holders;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.images.AlbumArtLoader;

public class SongViewHolder extends RecyclerView.ViewHolder {
    public final View checkBoxLayout;
    public TextView titleView;
    public TextView artistView;
    public ImageView albumIcon;
    public CheckBox checkBox;
    private final View invisibleIcon;
    private final View settingsButton;
    private final View verticalDelimiter;
    private final View depthView;
    private final View expandIcon;
    private final View foldIcon;
    private final View bottomSeparator;
    public View rowView;
    public View dragButton;

    /**
     * Start margin last applied, in dp; compared on bind so an unchanged depth does not reset the
     * margin.
     */
    private int depth = 0;

    private SongViewHolder(View view) {
        super(view);
        this.rowView = view;
        bottomSeparator = view.findViewById(R.id.bottomSeparator);
        invisibleIcon = view.findViewById(R.id.invisibleIcon);
        checkBox = view.findViewById(R.id.checkBox);
        checkBoxLayout = view.findViewById(R.id.checkBoxLayout);
        titleView = view.findViewById(R.id.textTitle);
        artistView = view.findViewById(R.id.textArtist);
        albumIcon = view.findViewById(R.id.imageAlbumIcon);
        dragButton = view.findViewById(R.id.btn_drag);
        expandIcon = view.findViewById(R.id.image_expand);
        foldIcon = view.findViewById(R.id.image_fold);
        settingsButton = view.findViewById(R.id.btnSettings);
        verticalDelimiter = view.findViewById(R.id.verticalDelimiter);

        depthView = view.findViewById(R.id.depth1);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_adapter_song_w_control, parent, false);
        return new SongViewHolder(view);
    }

    /**
     * The given layout must contain every id looked up in the constructor, because bind uses each
     * view without a null check.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int layout) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);
        return new SongViewHolder(view);
    }

    /**
     * Text after the last '/', e.g. "/sd/x.flac" gives "x.flac"; null gives "", and a path without
     * '/' is returned whole.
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
        int itemDepth = itemData.getPosition();
        if (depth != itemDepth) {
            depth = itemDepth;
            LayoutUtils.setStartMarginDp(depthView, depth);
        }

        // An active row drops its bottom separator.
        bottomSeparator.setVisibility(itemData.isActive() ? View.GONE : View.VISIBLE);

        // Rows whose song is not visible for this context show the invisible marker.
        if (itemData.isSongVisible(context)) {
            invisibleIcon.setVisibility(View.GONE);
        }
        else {
            invisibleIcon.setVisibility(View.VISIBLE);
        }

        // Swipeable items show only the file name from the data path and hide the subtitle line.
        if (itemData.isSwipeable()) {
            titleView.setText(getFileName(itemData.getDataPath()));
            titleView.setVisibility(View.VISIBLE);
            artistView.setVisibility(View.GONE);
        } else {
            titleView.setText(itemData.getTitle());
            artistView.setText(itemData.getSubtitle());
            titleView.setVisibility(View.VISIBLE);
            artistView.setVisibility(View.VISIBLE);
        }

        // Display drag button
        if (itemData.isSelectable() && itemData.isDragShown()) {
            // The drag handle needs both the selectable and the drag-shown flags; if either is
            // false, the handle is hidden.
            dragButton.setVisibility(View.VISIBLE);
        } else {
            dragButton.setVisibility(View.GONE);
        }

        // Show the check box.
        if (itemData.isCheckBoxShown()) {
            checkBoxLayout.setVisibility(View.VISIBLE);
            checkBox.setChecked(itemData.isSelected());
        } else {
            // Hide the check box.
            checkBoxLayout.setVisibility(View.GONE);
        }

        // Toggle control button.
        if (itemData.isControlShown()) {
            // Toggle open / close icon.
            boolean expanded = itemData.isActive();
            // show or collapse control.
            settingsButton.setVisibility(View.VISIBLE);
            // When active, the delimiter is hidden and the fold icon replaces the expand icon.
            verticalDelimiter.setVisibility(itemData.isActive() ? View.GONE : View.VISIBLE);
            expandIcon.setVisibility(expanded ? View.GONE : View.VISIBLE);
            foldIcon.setVisibility(expanded ? View.VISIBLE : View.GONE);
        } else {
            //collapse control
            verticalDelimiter.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        }

        // Art is requested on every bind, with the default album drawable and a theme color as
        // fallback; the load is asynchronous, so the image can appear after bind returns.
        int fallbackColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
        AlbumArtLoader.getInstance(context).displayAlbumArtAsync(albumIcon, itemData.getAlbumId(), R.drawable.ic_action_album_default, fallbackColor, true);
        // Movable rows get the theme's now-playing color; the others are reset to transparent so a
        // recycled row loses an old highlight.
        if (itemData.canBeMoved()) {
            int color = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
            rowView.setBackgroundColor(color);
        } else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
