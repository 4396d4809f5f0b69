/*
 * Shows one song row in a now-playing list, with title, artist, album art, optional repeat, delay
 * and speed buttons, a drag handle and a selection checkbox. Every displayed value and every
 * visibility choice is fetched from a weakly held SongListener at bind time. Once the listener is
 * collected, those values fall back to -1, 0, false or an empty string. The item extends
 * ParentItem yet reports itself as not expandable, and its selectability is also left to the
 * listener. Taps on the row go to onClick, and taps on registered child views go to dispatchClick;
 * both forward to listener callbacks or toggle the base class selection.
 */
package com.renverio.app.musicplayer.library;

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
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.track.model.info.Track;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class SongItem2 extends ParentItem<Item> {

    /**
     * Protected so subclasses can reach the listener directly; the context is also weak, so
     * bindView does nothing once it has been collected.
     */
    protected final WeakReference<SongListener> listenerRef;
    private final WeakReference<Context> contextRef;
    /**
     * Track model given at construction; getSongInfo returns it and release sets it to null.
     */
    protected Track songInfo;

    public static class SongViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        private final View repeatButton;
        private final View delayButton;
        private final View speedButton;
        private final TextView repeatCountText;
        public TextView titleText;
        public TextView artistText;
        private final TextView delayTimeText;
        private final TextView speedText;
        public CheckBox checkBox;
        public final View checkBoxLayout;
        public ImageView albumIcon;
        public View dragHandle;

        private SongViewHolder(View v) {
            super(v);

            rootView = v;

            repeatCountText = v.findViewById(R.id.textRepeatCount);
            delayTimeText = v.findViewById(R.id.textDelayTime);
            speedText = v.findViewById(R.id.textSpeed);
            checkBox = v.findViewById(R.id.checkBox);
            checkBoxLayout = v.findViewById(R.id.checkBoxLayout);
            titleText = v.findViewById(R.id.textTitle);
            artistText = v.findViewById(R.id.textArtist);
            albumIcon = v.findViewById(R.id.imageAlbumIcon);
            dragHandle = v.findViewById(R.id.btn_drag);

            repeatButton = v.findViewById(R.id.btnRepeat);
            delayButton = v.findViewById(R.id.btnDelay);
            speedButton = v.findViewById(R.id.btnSpeed);
        }

        /**
         * Title and artist are made visible on every bind, since a recycled holder may have had
         * them hidden.
         */
        public void bind(Context context, SongItem2 songItem) {

            titleText.setText(songItem.getTitle());
            artistText.setText(songItem.getArtist());
            titleText.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.VISIBLE);

            if (songItem.isRepeatVisible()) {
                repeatButton.setVisibility(View.VISIBLE);
                String text = Integer.toString(songItem.getRepeatValue());
                repeatCountText.setText(text);
            }
            else {
                repeatButton.setVisibility(View.GONE);
            }

            if (songItem.isDelayVisible()) {
                delayButton.setVisibility(View.VISIBLE);
                String text = Integer.toString(songItem.getDelayValue());
                delayTimeText.setText(text);
            }
            else {
                delayButton.setVisibility(View.GONE);
            }

            if (songItem.isSpeedVisible()) {
                speedButton.setVisibility(View.VISIBLE);
                String text = Float.toString(songItem.getSpeed());
                speedText.setText(text);
            }
            else {
                speedButton.setVisibility(View.GONE);
            }

            // The handle needs both conditions; because isExpandable returns false in this class,
            // it stays hidden unless a subclass overrides that method.
            if (songItem.isExpandable() && songItem.isDragVisible()) {
                dragHandle.setVisibility(View.VISIBLE);
            }
            else {
                dragHandle.setVisibility(View.GONE);
            }

            if (songItem.isCheckBoxVisible()) {
                checkBoxLayout.setVisibility(View.VISIBLE);
                // Reflects the base class selection state that onClick and dispatchClick toggle.
                checkBox.setChecked(songItem.isSelected());
            }
            else {
                checkBoxLayout.setVisibility(View.GONE);
            }

            // bindView already returns early on a null context, so this guard only matters for
            // direct callers of bind.
            if (context != null) {
                int color = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);

                AlbumArtLoader.getInstance(context).displayAlbumArtAsync(albumIcon, songItem.getAlbumId(),
                        R.drawable.ic_action_album_default, color, true);

                // The -1 check stops a row whose listener is gone (getSongId gives -1) from
                // matching when NowPlaying's id is also -1.
                long id = NowPlaying.getInstance().id;
                if (id != -1 && id == songItem.getSongId()) {

                    color = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);

                    rootView.setBackgroundColor(color);
                }
                else {
                    // Reset explicitly so that a recycled holder which was highlighted does not
                    // keep the colour.
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }


    private boolean isDelayVisible() {
        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isDelayVisible(this);
        }

        return b;
    }

    private boolean isRepeatVisible() {

        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isRepeatVisible(this);
        }

        return b;
    }

    private boolean isSpeedVisible() {

        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isSpeedVisible(this);
        }

        return b;
    }

    private float getSpeed() {
        float f = 0.0f;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            f = listener.getSpeed(this);
        }

        return f;
    }


    public interface SongListener {
        String getTitle(SongItem2 songItem);
        String getArtist(SongItem2 songItem);
        long getAlbumId(SongItem2 songItem);
        long getSongId(SongItem2 songItem);
        boolean isDragVisible(SongItem2 songItem);
        boolean isCheckBoxVisible(SongItem2 songItem);
        boolean isSelectable(SongItem2 songItem);
        int getRepeatValue(SongItem2 songItem);
        int getDelayValue(SongItem2 songItem);
        float getSpeed(SongItem2 songItem);
        boolean isDelayVisible(SongItem2 songItem);
        boolean isRepeatVisible(SongItem2 songItem);
        boolean isSpeedVisible(SongItem2 songItem);
        void onRepeatClick(SongItem2 songItem, View v);
        void onDelayClick(SongItem2 songItem, View v);
        void onSpeedClick(SongItem2 songItem, View v);
        void onCheckToggle(SongItem2 songItem);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        LayoutInflater i = LayoutInflater.from(viewGroup.getContext());
        View itemView = i.inflate(R.layout.layout_adapter_now_playing_song, viewGroup, false);

        return new SongViewHolder(itemView);
    }

    /**
     * Listener and context are both wrapped weakly; the track is held strongly until release.
     */
    public SongItem2(Context context, ItemManager manager, Track track, SongListener listener) {
        super(manager);

        listenerRef = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        songInfo = track;
    }

    @Override
    public void release() {
        super.release();
        songInfo = null;
    }

    /**
     * Registers five child ids; dispatchClick has no branch for btnSettings, so in this class a
     * tap there has no effect.
     */
    public static void bindClicks(Iterations.IntVisitor visitor) {
        Iterations.forEachInt(new int[] {
                R.id.btnSettings, R.id.checkBoxLayout,
                R.id.btnDelay, R.id.btnRepeat, R.id.btnSpeed
        },  visitor);
    }

    public Track getSongInfo() {
        return songInfo;
    }

    public long getSongId() {
        long l = -1;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            l = listener.getSongId(this);
        }

        return l;
    }

    public long getAlbumId() {
        long i = -1;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getAlbumId(this);
        }

        return i;
    }

    public String getArtist() {

        String str = "";

        SongListener listener = listenerRef.get();
        if (listener != null) {
            str = listener.getArtist(this);
        }

        return str;
    }

    public int getDelayValue() {
        int i = 0;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getDelayValue(this);
        }

        return i;
    }

    public int getRepeatValue() {
        int i = 0;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            i = listener.getRepeatValue(this);
        }

        return i;
    }

    public String getTitle() {
        String str = "";

        SongListener listener = listenerRef.get();
        if (listener != null) {
            str = listener.getTitle(this);
        }

        return str;
    }

    public boolean isDragVisible() {
        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isDragVisible(this);
        }

        return b;
    }

    public boolean isCheckBoxVisible() {
        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isCheckBoxVisible(this);
        }

        return b;
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public boolean isSelectable() {

        // Selectability is decided per row by the listener; without one, the row cannot be
        // selected.
        boolean b = false;

        SongListener listener = listenerRef.get();
        if (listener != null) {
            b = listener.isSelectable(this);
        }

        return b;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {

        Context context = contextRef.get();

        if (context == null) {
            return;
        }

        // The type check lets a holder of another class pass without a cast failure; such a holder
        // is simply left unbound.
        if (viewHolder instanceof SongViewHolder) {
            SongViewHolder holder = (SongViewHolder) viewHolder;

            holder.bind(context, this);
        }
    }

    /**
     * In checkbox mode the tap toggles the selection locally, in drag mode it is ignored, and
     * otherwise the listener receives onCheckToggle.
     */
    @Override
    public void onClick() {
        SongListener listener = listenerRef.get();
        if (listener != null) {

            if (listener.isCheckBoxVisible(this)) {
                toggleSelected();
            }
            else if (!listener.isDragVisible(this)){
                listener.onCheckToggle(this);
            }
        }
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void dispatchClick(int i, View view) {
        SongListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        // The checkbox area toggles selection directly, without the drag and listener checks that
        // onClick makes, and the base dispatchClick is not called for any id.
        if (i == R.id.checkBoxLayout) {
            toggleSelected();

        } else if (i == R.id.btnRepeat) {

            listener.onRepeatClick(this, view);

        } else if (i == R.id.btnDelay) {

            listener.onDelayClick(this, view);

        } else if (i == R.id.btnSpeed) {
            listener.onSpeedClick(this, view);

        }
    }
}
