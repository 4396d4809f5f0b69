/*
 * Renders one repeat segment row: its start and end as minutes and seconds, a title, the song
 * title, album art, and optional repeat, delay and speed buttons. All values and visibility
 * choices are pulled on each bind from a weakly held RepeatListener. When that listener is gone
 * the getters return defaults (0, false, -1 or an empty string), so a row still binds with blank
 * values. Clicks arrive through dispatchClick for the ids in bindClicks, and the checkbox area is
 * routed through onClick, which either toggles the row's own selection or asks the listener to.
 * The item is selectable and keeps a direct reference to its context, which release clears
 * together with the segment info.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.list.AbstractItem;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class RepeatItem extends AbstractItem {

    /**
     * Segment model handed in at construction; it is only exposed through getRepeatInfo and is set
     * to null by release.
     */
    private TimedTrack repeatInfo;

    private final WeakReference<RepeatListener> listenerRef;
    /**
     * Held strongly, unlike the listener, and passed straight to the holder's bind.
     */
    private Context context;

    public interface RepeatListener {
        String getTitle(RepeatItem repeatItem);
        long getStartTime(RepeatItem repeatItem);
        long getEndTime(RepeatItem repeatItem);
        long getAlbumId(RepeatItem repeatItem);
        String getSongTitle(RepeatItem repeatItem);
        long getSongId(RepeatItem repeatItem);
        int getRepeatValue(RepeatItem repeatItem);
        void onRepeatClick(RepeatItem repeatItem, View v);
        void onSpeedClick(RepeatItem repeatItem, View v);
        void onDelayClick(RepeatItem repeatItem, View v);

        int getDelayValue(RepeatItem repeatItem);

        float getSpeed(RepeatItem repeatItem);

        boolean isDelayVisible(RepeatItem repeatItem);

        boolean isRepeatVisible(RepeatItem repeatItem);

        boolean isSpeedVisible(RepeatItem repeatItem);

        boolean isDragVisible(RepeatItem repeatItem);

        boolean isCheckBoxVisible(RepeatItem repeatItem);

        void onCheckToggle(RepeatItem repeatItem);
    }

    public static class RepeatViewHolder extends RecyclerView.ViewHolder {
        private final View repeatButton;
        private final View delayButton;
        private final TextView repeatCountText;
        private final TextView delayTimeText;
        private final View speedButton;
        private final TextView speedText;
        private final View dragHandle;
        private final TextView startText;
        private final TextView endText;
        private final TextView titleText;
        private final TextView songTitleText;
        private final ImageView albumIcon;
        private final View checkBoxLayout;
        private final CheckBox checkBox;

        public RepeatViewHolder(View v) {
            super(v);

            repeatButton = v.findViewById(R.id.btnRepeat);
            delayButton = v.findViewById(R.id.btnDelay);
            repeatCountText = v.findViewById(R.id.textRepeatCount);
            delayTimeText = v.findViewById(R.id.textDelayTime);
            speedButton = v.findViewById(R.id.btnSpeed);
            speedText = v.findViewById(R.id.textSpeed);
            dragHandle = v.findViewById(R.id.btn_drag);
            startText = v.findViewById(R.id.textStart);
            endText = v.findViewById(R.id.textEnd);
            titleText = v.findViewById(R.id.textTitle);
            songTitleText = v.findViewById(R.id.textSongTitle);
            albumIcon = v.findViewById(R.id.imageAlbumIcon);
            checkBoxLayout = v.findViewById(R.id.checkBoxLayout);
            checkBox = v.findViewById(R.id.checkBox);
        }

        /**
         * Each control is set on both branches of its check because holders are recycled between
         * rows; leaving one untouched would show another row's state.
         */
        public void bind(Context context, RepeatItem item) {
            // 0 is a fully transparent ARGB colour, so a row that is not playing ends up with no
            // background.
            int color = 0;

            if (item.isRepeatVisible()) {
                repeatButton.setVisibility(View.VISIBLE);
                // The repeat count is shown as a plain integer; with no listener it reads 0.
                String text = Integer.toString(item.getRepeatValue());
                repeatCountText.setText(text);
            }
            else {
                repeatButton.setVisibility(View.GONE);
            }

            if (item.isDelayVisible()) {
                delayButton.setVisibility(View.VISIBLE);
                String text = Integer.toString(item.getDelayValue());
                delayTimeText.setText(text);
            }
            else {
                delayButton.setVisibility(View.GONE);
            }

            if (item.isSpeedVisible()) {
                speedButton.setVisibility(View.VISIBLE);
                // Float.toString prints the speed as returned, for example 1.5f as 1.5 and 1.0f as
                // 1.0.
                String text = Float.toString(item.getSpeed());
                speedText.setText(text);
            }
            else {
                speedButton.setVisibility(View.GONE);
            }

            // Start and end come from the listener as longs and are formatted by TimeFormat; with
            // no listener, both show the formatted value of 0.
            String value = TimeFormat.formatMinutesSeconds(item.getStartTime());
            startText.setText(value);
            value = TimeFormat.formatMinutesSeconds(item.getEndTime());
            endText.setText(value);
            value = item.getTitle();
            titleText.setText(value);

            // The drag handle wins over the checkbox: when the listener reports both as visible,
            // only the handle is shown.
            if (item.isDragVisible()) {
                dragHandle.setVisibility(View.VISIBLE);
                checkBoxLayout.setVisibility(View.GONE);
            }
            else if (item.isCheckBoxVisible()) {
                dragHandle.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.VISIBLE);

                // The checkbox mirrors the base class selection state, which onClick toggles.
                checkBox.setChecked(item.isSelected());
            }
            else {
                dragHandle.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
            }


            if (item.isPlaying()) {
                color = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
            }
            itemView.setBackgroundColor(color);

            // The color variable is reused here for the placeholder tint, after the background has
            // already been set.
            color = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);

            // Loads art asynchronously by album id and shows the default drawable tinted with that
            // colour meanwhile; with no listener the id is -1.
            AlbumArtLoader.getInstance(context).displayAlbumArtAsync(albumIcon, item.getAlbumId(),
                    R.drawable.ic_action_album_default, color, true);

            value = item.getSongTitle();
            songTitleText.setText(value);
        }
    }

    public static RepeatViewHolder createViewHolder(ViewGroup viewGroup) {

        LayoutInflater i = LayoutInflater.from(viewGroup.getContext());

        View itemView = i.inflate(R.layout.layout_adapter_cur_playing_repeat_item, viewGroup, false);

        return new RepeatViewHolder(itemView);
    }

    private boolean isDelayVisible() {
        boolean b = false;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isDelayVisible(this);
        }

        return b;
    }

    private boolean isRepeatVisible() {

        boolean b = false;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isRepeatVisible(this);
        }

        return b;
    }

    private boolean isSpeedVisible() {

        boolean b = false;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isSpeedVisible(this);
        }

        return b;
    }

    private long getAlbumId() {
        long i = -1;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getAlbumId(this);
        }

        return i;
    }

    private int getDelayValue() {
        int i = 0;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getDelayValue(this);
        }

        return i;
    }

    private int getRepeatValue() {
        int i = 0;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getRepeatValue(this);
        }

        return i;
    }

    private String getSongTitle() {
        String str = "";

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            str = listener.getSongTitle(this);
        }

        return str;
    }

    private float getSpeed() {
        float f = 0.0f;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            f = listener.getSpeed(this);
        }

        return f;
    }

    private boolean isCheckBoxVisible() {
        boolean b = false;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isCheckBoxVisible(this);
        }

        return b;
    }

    private boolean isDragVisible() {
        boolean b = false;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isDragVisible(this);
        }

        return b;
    }

    public static void bindClicks(Iterations.IntVisitor v) {
        Iterations.forEachInt(new int[] {
                R.id.checkBoxLayout, R.id.btnDelay, R.id.btnRepeat, R.id.btnSpeed
        }, v);

    }

    public long getStartTime() {
        long l = 0;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            l = listener.getStartTime(this);
        }

        return l;
    }
    public long getEndTime() {
        long l = 0;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            l = listener.getEndTime(this);
        }

        return l;
    }

    /**
     * Only the listener is wrapped in a WeakReference; the context and the segment info are stored
     * directly.
     */
    public RepeatItem(Context context, ItemManager manager, TimedTrack info, RepeatListener rl) {
        super(manager);

        listenerRef = new WeakReference<>(rl);
        this.context = context;
        this.repeatInfo = info;
    }

    public TimedTrack getRepeatInfo() {
        return repeatInfo;

    }

    @Override
    public void release() {
        super.release();

        repeatInfo = null;
        context = null;
    }

    public long getSongId() {
        long l = -1;

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            l = listener.getSongId(this);
        }

        return l;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        RepeatViewHolder holder = (RepeatViewHolder) viewHolder;

        holder.bind(context, this);
    }

    public String getTitle() {
        String str = "";

        RepeatListener listener = listenerRef.get();
        if (listener != null) {
            str = listener.getTitle(this);
        }

        return str;
    }
    /**
     * With the checkbox shown, a tap changes this row's selection locally; otherwise the listener
     * decides what toggling means.
     */
    @Override
    public void onClick() {

        if (isCheckBoxVisible()) {
            toggleSelected();
        }
        else {
            RepeatListener listener = listenerRef.get();
            if (listener != null) {
                listener.onCheckToggle(this);
            }
        }
    }

    /**
     * Used by bind for the highlight: true only when NowPlaying has a segment and its queueIndex
     * equals this row's song id, which is -1 once the listener is gone.
     */
    public boolean isPlaying() {

        NowPlaying nowPlaying = NowPlaying.getInstance();

        return nowPlaying.hasSegment
                && getSongId() == nowPlaying.queueIndex;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void dispatchClick(int i, View view) {
        RepeatListener listener = listenerRef.get();

        if (listener == null) {
            return;
        }

        // The base class sees the click first, and then the matching listener callback runs;
        // without a listener neither happens.
        super.dispatchClick(i, view);

        if (i == R.id.btnDelay) {
            listener.onDelayClick(this, view);

        } else if (i == R.id.btnRepeat) {
            listener.onRepeatClick(this, view);

        } else if (i == R.id.btnSpeed) {
            listener.onSpeedClick(this, view);

        } else if (i == R.id.checkBoxLayout) {

            // The checkbox area behaves like a tap on the row, so what it does depends on
            // isCheckBoxVisible, as in onClick.
            onClick();
        }
    }
}
