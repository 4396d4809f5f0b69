/*
 * Shows a playlist entry (name, start time, end time) as a row that can expand to show child items
 * and collapse again. Indent depth, whether children exist, selectability, dragging, clicks and
 * moves are answered by a weakly held Listener. When that listener is gone, the item falls back to
 * no indent, not selectable, not draggable, and clicks that do nothing. expand marks the row
 * active, tells the listener, scrolls to the row and redraws it; exit drops the children and
 * redraws. On every bind, the ViewHolder asks these same questions to choose the checkbox or drag
 * handle, the time range, the expand or fold icon and the now-playing highlight.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class ExpandableItem extends ParentItem<Item> implements SelectionMode {

    /**
     * Set to null by release; after that, getTitle, getStartTime, getEndTime, getTrackId and
     * isNowPlaying would throw NullPointerException.
     */
    private PlaylistEntry track;
    /**
     * Held weakly so this row does not keep the listener or Context alive; every use calls get()
     * and handles null.
     */
    private final WeakReference<Listener> listener;
    private final WeakReference<Context> contextRef;
    /**
     * True between expand and exit; it selects the fold icon and hides the bottom separator.
     */
    private boolean active = false;

    public ExpandableItem(Context context, ItemManager manager, PlaylistEntry track, Listener listener) {
        super(manager);
        this.listener = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.track = track;
    }

    @NonNull
    public static ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        LayoutInflater inflater =LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.layout_adapter_repeat_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The listener's depth is used as a start margin in dp by the ViewHolder; 0 when the listener
     * has been collected.
     */
    private int getIndentDp() {
        Listener listener = this.listener.get();
        if (listener != null) {
            return listener.depthOf(this);
        }
        return 0;
    }

    private boolean hasChildren() {
        Listener listener = this.listener.get();
        if (listener == null) {
            return false;
        }
        return listener.hasChildren(this);
    }

    /**
     * Needs the listener's canSelectItem and, through isSelectable, its isSelectableItem to both
     * be true; a missing listener gives false.
     */
    private boolean isCheckable() {
        Listener listener = this.listener.get();
        return listener != null && listener.canSelectItem(this) && isSelectable();
    }

    private boolean isDraggable() {
        Listener listener = this.listener.get();
        if (listener == null) {
            return false;
        }
        return listener.isDraggableItem(this);
    }

    /**
     * Hands these two child view ids to consumer; dispatchClick toggles selection for the checkbox
     * and toggles expand or collapse for the settings button.
     */
    public static void registerClickIds(Iterations.IntVisitor consumer) {
        Iterations.forEachInt( new int[] {
                                    R.id.checkBox,
                                    R.id.btnSettings
                               }, consumer);
    }

    @Override
    public void onChildItemClick(Item item, int position, View view) {
        // Child clicks are dropped once the Context has been collected, the same guard bindView
        // uses.
        Context context = contextRef.get();
        if (context != null) {
            super.onChildItemClick(item, position, view);
        }
    }

    @Override
    public void release() {
        super.release();
        track = null;
    }

    public void expand() {
        Listener listener = this.listener.get();
        if (listener != null) {
            // Close any other active item before expanding this one
            forEachSelected(child -> {
                if (child instanceof SelectionMode) {
                    SelectionMode selectable = (SelectionMode) child;
                    if (selectable.isActive()) {
                        selectable.exit();
                    }
                }
            });
            // active is set before onExpand, so a listener that queries isActive sees true, and
            // the final redraw shows the fold icon.
            active = true;
            listener.onExpand(this);
            manager.scrollToItem(this);
            manager.notifyItemChangedAt(getIndexInManager());
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public long getStartTime() {
        return track.getStartTime();
    }

    public long getEndTime() {
        return track.getEndTime();
    }

    public long getTrackId() {
        return track.getId();
    }

    @Override
    public void exit() {
        // Unlike expand, exit does not notify the listener; it only clears the flag, removes all
        // children and redraws the row.
        active = false;
        removeAllChildren();
        manager.notifyItemChangedAt(getIndexInManager());
    }

    public PlaylistEntry getTrack() {
        return track;
    }

    public String getTitle() {
        return track.getName();
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public boolean isSelectable() {
        Listener listener = this.listener.get();
        if (listener != null) {
            return listener.isSelectableItem(this);
        }
        return false;
    }


    public interface Listener {
        boolean canSelectItem(ExpandableItem expandableItem);
        boolean hasChildren(ExpandableItem expandableItem);
        boolean isSelectableItem(ExpandableItem expandableItem);
        int depthOf(ExpandableItem expandableItem);
        void onItemMoved(ExpandableItem expandableItem, ExpandableItem that);
        void onExpand(ExpandableItem expandableItem);
        boolean isDraggableItem(ExpandableItem expandableItem);

        void onItemClicked(ExpandableItem expandableItem);
    }

    public boolean isNowPlaying() {
        NowPlaying nowPlaying = NowPlaying.getInstance();
        // True only when NowPlaying has a segment and its queueIndex equals this entry's id; for
        // example, id 12 with queueIndex 12 highlights the row.
        return nowPlaying.hasSegment && track.getId() == nowPlaying.queueIndex;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        // Binding is skipped without a Context, because the ViewHolder needs it to resolve the
        // theme colour.
        Context context = contextRef.get();
        if (context != null) {
            ExpandableItem.ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.bind(context, this);
        }
    }

    @Override
    public void onClick() {
        // Order of precedence: a checkable row toggles its selection; otherwise a draggable row
        // ignores the click; only a row that is neither reaches onItemClicked.
        if (isCheckable()) {
            toggleSelected();
        } else if (!isDraggable()) {
            Listener listener = this.listener.get();
            if (listener != null) {
                listener.onItemClicked(this);
            }
        }
    }

    @Override
    public boolean isSameAs(Item item) {
        Listener listener = this.listener.get();
        // Returns true, after calling onItemMoved(this, that), only when item is another
        // ExpandableItem with the same parent and the listener is alive; every other case returns
        // false with no call.
        if (listener == null || !(item instanceof ExpandableItem)) {
            return false;
        }
        ExpandableItem that = (ExpandableItem) item;
        if (that.getParent() !=getParent()) {
            return false;
        }
        listener.onItemMoved(this, that);
        return true;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public void dispatchClick(int clickedViewId, View clickedView) {
        // The settings button switches between expand and exit and then redraws this row; the
        // checkbox toggles selection; any other id goes to the base class.
        if (clickedViewId == R.id.btnSettings) {
            if (isActive()) {
                exit();
            } else {
                expand();
            }
            manager.notifyItemChangedAt(getIndexInManager());
        } else if (clickedViewId == R.id.checkBox) {
            toggleSelected();
        } else {
            super.dispatchClick(clickedViewId, clickedView);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View bottomSeparator;
        private final View dragHandle;
        private final TextView startText;
        private final TextView endText;
        private final TextView titleText;
        private final View playIcon;
        private final CheckBox checkBox;
        private final View expandIcon;
        private final View foldIcon;
        private final View settingsButton;
        private final View depthView;
        /**
         * Caches the last margin applied, so setStartMarginDp runs only when the depth changes;
         * because it starts at 0, a depth-0 item on a fresh holder keeps the layout's own margin.
         */
        private int depthLevel = 0;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            bottomSeparator = itemView.findViewById(R.id.bottomSeparator);
            dragHandle = itemView.findViewById(R.id.btn_drag);
            startText = itemView.findViewById(R.id.textStart);
            endText = itemView.findViewById(R.id.textEnd);
            titleText = itemView.findViewById(R.id.textTitle);
            playIcon = itemView.findViewById(R.id.playIcon);
            checkBox = itemView.findViewById(R.id.checkBox);
            expandIcon = itemView.findViewById(R.id.image_expand);
            foldIcon = itemView.findViewById(R.id.image_fold);
            settingsButton = itemView.findViewById(R.id.btnSettings);
            depthView = itemView.findViewById(R.id.depth1);
        }

        public void bind(Context context, ExpandableItem item) {
            int depth = item.getIndentDp();
            if (depthLevel != depth) {
                depthLevel = depth;
                LayoutUtils.setStartMarginDp(depthView, depth);
            }
            // The settings button is the expand control, so it is shown only when the listener
            // reports children.
            settingsButton.setVisibility(item.hasChildren() ? View.VISIBLE : View.GONE);
            startText.setText(TimeFormat.formatMinutesSeconds(item.getStartTime()));
            endText.setText(TimeFormat.formatMinutesSeconds(item.getEndTime()));
            titleText.setText(item.getTitle());

            // The drag handle takes priority over the checkbox, so at most one of the two is ever
            // visible.
            if (item.isDraggable()) {
                dragHandle.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            } else if (item.isCheckable()) {
                dragHandle.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.isSelected());
            } else {
                dragHandle.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }


            // An expanded row hides its bottom separator, and below it swaps the expand icon for
            // the fold icon.
            if (item.active) {
                bottomSeparator.setVisibility(View.GONE);
            } else {
                bottomSeparator.setVisibility(View.VISIBLE);
            }

            if (item.isActive()) {
                expandIcon.setVisibility(View.GONE);
                foldIcon.setVisibility(View.VISIBLE);
            } else {
                expandIcon.setVisibility(View.VISIBLE);
                foldIcon.setVisibility(View.GONE);
            }

            // The background is set on every bind, transparent when not playing, because a
            // recycled holder may still carry the highlight of an earlier row.
            int bgColor = item.isNowPlaying() ? AppUtils.resolveThemeAttr(context, R.attr.nowPlayingColor, false) : Color.TRANSPARENT;
            itemView.setBackgroundColor(bgColor);
        }
    }
}
