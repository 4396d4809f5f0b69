/*
 * A list row for one QueueItem that shows its title, start and end times, a checkbox or drag
 * handle, and an expand or fold toggle. The row stores no selection, drag or playing state of its
 * own. It asks a weakly held listener for that state on each bind and reports clicks, toggles,
 * expansion and moves back to it. The expanded flag is what isActive reports: expand sets it after
 * asking the other active rows to exit, and exit clears it and removes the row's children. Each
 * change asks the manager to redraw this row.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playback.queue.QueueItem;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class PlaylistItem extends ParentItem<Item> implements SelectionMode {

    /**
     * The listener both answers state queries for a row and receives the row's user actions.
     */
    public interface PlaylistItemListener {
        boolean isItemSelected(PlaylistItem item);
        boolean canDragItem(PlaylistItem item);
        boolean isPlayingTrack(QueueItem track);
        void moveItem(QueueItem item, QueueItem other);
        void onItemExpanded(PlaylistItem item);
        void onItemOpened(PlaylistItem item);
        void onItemToggled(PlaylistItem item);
    }

    /**
     * Looks up the child views once, so each bind only updates them.
     */
    static class PlaylistItemViewHolder extends RecyclerView.ViewHolder {

        private final View bottomSeparator;
        private final View dragHandle;
        private final TextView startText;
        private final TextView endText;
        private final TextView titleText;
        private final CheckBox checkBox;
        private final View expandIcon;
        private final View foldIcon;

        PlaylistItemViewHolder(View view) {
            super(view);
            bottomSeparator = view.findViewById(R.id.bottomSeparator);
            dragHandle = view.findViewById(R.id.btn_drag);
            startText = view.findViewById(R.id.textStart);
            endText = view.findViewById(R.id.textEnd);
            titleText = view.findViewById(R.id.textTitle);
            checkBox = view.findViewById(R.id.checkBox);

            expandIcon = view.findViewById(R.id.image_expand);
            foldIcon = view.findViewById(R.id.image_fold);
        }

        public void bind(Context context, PlaylistItem item) {
            // Three modes: a selecting row shows the checkbox, a draggable row shows the drag
            // handle, and any other row shows neither. Selecting is checked first, so it wins over
            // dragging.
            if (item.isSelecting()) {
                titleText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                dragHandle.setVisibility(View.GONE);
            } else if (item.canDrag()) {
                titleText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                dragHandle.setVisibility(View.VISIBLE);
            } else {
                dragHandle.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }
            startText.setText(TimeFormat.formatMinutesSeconds(item.getStart()));
            endText.setText(TimeFormat.formatMinutesSeconds(item.getEnd()));
            titleText.setText(item.getTitle());
            // Every field is reset on each bind because the holder is reused for other rows.
            checkBox.setChecked(item.isSelected());
            // An expanded row hides its bottom separator and swaps the expand icon for the fold
            // icon.
            bottomSeparator.setVisibility(item.isActive() ? View.GONE : View.VISIBLE);

            if (item.isActive()) {
                expandIcon.setVisibility(View.GONE);
                foldIcon.setVisibility(View.VISIBLE);
            } else {
                expandIcon.setVisibility(View.VISIBLE);
                foldIcon.setVisibility(View.GONE);
            }

            // A colour of 0 is fully transparent, so a non-playing row clears any highlight left
            // from a reused holder.
            int color = 0;
            if (item.isPlaying()) {
                color = AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false);
            }
            itemView.setBackgroundColor(color);
        }
    }

    /**
     * Held weakly so the row does not keep the listener alive. Once it is cleared, the state
     * queries return false and clicks do nothing.
     */
    private final WeakReference<PlaylistItemListener> listenerRef;
    private QueueItem track;
    private Context context;
    private boolean expanded = false;

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Passing the parent applies the layout_ attributes on the XML root without attaching it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rp_edit_item, parent, false);
        return new PlaylistItemViewHolder(view);
    }

    /**
     * True only while the listener exists and reports isItemSelected for this row.
     */
    private boolean isSelecting() {
        PlaylistItemListener l = listenerRef.get();
        return l != null && l.isItemSelected(this);
    }

    private boolean canDrag() {
        PlaylistItemListener l = listenerRef.get();
        return l != null && l.canDragItem(this);
    }

    /**
     * Visits exactly the two view ids that dispatchClick acts on.
     */
    public static void bindActions(Iterations.IntVisitor visitor) {
        Iterations.forEachInt(
                new int[] {
                        R.id.btnSettings,
                        R.id.checkBox
                }, visitor
        );
    }

    /**
     * Does nothing if the listener is gone. Otherwise it calls exit on each active SelectionMode
     * that forEachSelected visits, then sets expanded, tells the listener, scrolls to this row and
     * redraws it.
     */
    public void expand() {
        PlaylistItemListener listener = listenerRef.get();
        if (listener != null) {
            // Collapse any other expanded item first
            forEachSelected((item) -> {
                if (item instanceof SelectionMode) {
                    SelectionMode selectionMode = (SelectionMode) item;
                    if (selectionMode.isActive()) {
                        selectionMode.exit();
                    }
                }
            });
            expanded = true;
            listener.onItemExpanded(this);
            manager.scrollToItem(this);
            manager.notifyItemChangedAt(getIndexInManager());
        }
    }

    /**
     * The listener is wrapped in a WeakReference here, so the caller has to keep its own reference
     * to it.
     */
    public PlaylistItem(Context context, ItemManager manager, QueueItem track, PlaylistItemListener listener) {
        super(manager);
        this.context = context;
        this.track = track;
        listenerRef = new WeakReference<>(listener);
    }

    public long getStart() {
        return track.getStartTime();
    }

    public long getEnd() {
        return track.getEndTime();
    }

    /**
     * After release the track is null, so getStart, getEnd, getTitle and binding must not be used
     * on this row any more.
     */
    @Override
    public void release() {
        super.release();
        context = null;
        track = null;
    }

    public QueueItem getTrack() {
        return track;
    }

    @Override
    public boolean isActive() {
        return expanded;
    }

    public String getTitle() {
        return track.getName();
    }

    public boolean isPlaying() {
        PlaylistItemListener listener = listenerRef.get();
        return listener != null && listener.isPlayingTrack(track);
    }

    /**
     * Removing the children drops any rows that were added under this one while it was expanded.
     */
    @Override
    public void exit() {
        expanded = false;
        removeAllChildren();
        manager.notifyItemChangedAt(getIndexInManager());
    }

    @Override
    public int getType() {
        return 14;
    }

    /**
     * notifyChanged redraws the row with the new track's title and times.
     */
    public void setTrack(QueueItem track) {
        this.track = track;
        notifyChanged();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        ((PlaylistItemViewHolder) holder).bind(context, this);
    }

    /**
     * In selecting mode a click toggles the row and redraws it. Otherwise it opens the row. Both
     * do nothing without a listener.
     */
    @Override
    public void onClick() {
        PlaylistItemListener listener = listenerRef.get();
        if (listener != null) {
            if (isSelecting()) {
                listener.onItemToggled(this);
                notifyChanged();
            } else {
                listener.onItemOpened(this);
            }
        }
    }

    /**
     * When the listener exists and the other item is a PlaylistItem, both tracks go to moveItem
     * and the method returns true whatever they contain. Any other case falls back to the base
     * comparison.
     */
    @Override
    public boolean isSameAs(Item other) {
        PlaylistItemListener listener = listenerRef.get();
        if (listener != null && other instanceof PlaylistItem) {
            listener.moveItem(track, ((PlaylistItem) other).track);
            return true;
        }
        return super.isSameAs(other);
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    /**
     * The checkbox toggles selection and btnSettings flips the expanded state. Any other id
     * returns early without a redraw.
     */
    @Override
    public void dispatchClick(int viewId, View v) {
        PlaylistItemListener listener = listenerRef.get();
        if (listener != null) {
            if (viewId == R.id.checkBox) {
                listener.onItemToggled(this);
            } else {
                if (viewId != R.id.btnSettings) {
                    return;
                }
                if (isActive()) exit();
                else expand();
            }
            manager.notifyItemChangedAt(getIndexInManager());
        }
    }
}
