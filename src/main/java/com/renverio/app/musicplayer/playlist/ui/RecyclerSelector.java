/*
 * Wraps a RecyclerView with an ItemTouchHelper for drag reordering and a RecyclerGestureDetector
 * for touches, both attached in the constructor. Each gesture first maps the touched row to its
 * adapter position. It then checks the child view ids registered through select(), comparing
 * screen coordinates, to decide between a child listener and a whole-item listener. Drags start
 * only when a down event lands on the R.id.btn_drag view, and each move must pass the MoveFilter.
 * Listeners are read when an event arrives, so they can be set or replaced after construction, and
 * release() clears the references held here.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.RecyclerGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes clicks, taps and long presses on RecyclerView items and on registered child views,
 * and starts item drags from the drag handle.
 */
public class RecyclerSelector {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * With no filter set, every drag move is rejected.
     */
    private MoveFilter moveFilter;
    private ItemTouchHelper touchHelper;
    private ChildClickListener childClickListener;
    private ItemClickListener clickListener;
    private ItemTapListener tapListener;
    private LongPressListener longPressListener;
    private Context context;

    /**
     * Controlled mutation to selection is allowed through select()
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Child view ids are tested in the order they were registered, so the first one whose bounds
     * contain the touch handles the event.
     */
    private List<Integer> selectedIds = new ArrayList<>();

    public RecyclerSelector(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;

        setUpTouchHandling();
    }

    /**
     * Allows only vertical dragging and no swiping; moves are approved by the MoveFilter.
     */
    private ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                // A swipe flag of 0 disables swiping, which is why onSwiped has no body.
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, 0);
                }

        @Override
            public boolean isLongPressDragEnabled() {
                // Use custom drag handle
                return false;
            }
                /*
                * Called when this item is moving
                * @param viewHolder The item being moved
                * @param target The item to be swapped with
                * */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The filter runs before anything changes; returning false leaves the item where it
            // is.
            if(moveFilter == null || !moveFilter.canMove(fromPosition, toPosition)) {
                return false;
            }
            // Only the adapter is notified of the move; this callback does not reorder any
            // underlying data.
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }
    };

    public interface MoveFilter {
        boolean canMove(int fromPosition, int toPosition);
    }

    public interface ChildClickListener {
        void onChildClick(int position, int childViewId, View childView);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemTapListener {
        void onItemTap(int position);
    }

    public interface LongPressListener {
        boolean onLongPress(int position);
    }
    private void setUpTouchHandling() {
        touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerGestureDetector(context, new RecyclerGestureDetector.RecyclerGestureCallback() {

            @Override
            public void onItemClick(RecyclerView rv, MotionEvent motionEvent, View childView) {
                // Ignores taps on a row whose adapter position is not yet known, for example
                // during a layout change.
                int childViewPos = recyclerView.getChildAdapterPosition(childView);
                if(childViewPos == RecyclerView.NO_POSITION) return;

                RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForAdapterPosition(childViewPos);
                if(itemViewHolder != null) {
                    // A hit on any registered child goes to the child listener and returns early,
                    // so the whole-item click is skipped.
                    for (int id : selectedIds) {
                        View child = findTouchedChild(itemViewHolder, motionEvent, id);
                        if (child != null) {
                            if (childClickListener != null)
                                childClickListener.onChildClick(childViewPos, id, child);
                            return;
                        }
                    }
                }

                if (clickListener != null)
                    clickListener.onItemClick(childViewPos);
            }

            @Override
            public boolean onItemDown(RecyclerView rv, MotionEvent motionEvent, View childView) {
                int childViewPos = recyclerView.getChildAdapterPosition(childView);
                RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForAdapterPosition(childViewPos);
                if(itemViewHolder != null) {
                    // A down event on the drag handle starts the drag by hand, which is needed
                    // because long-press dragging is turned off.
                    View child = findTouchedChild(itemViewHolder, motionEvent, R.id.btn_drag);
                    if (child != null) {
                        touchHelper.startDrag(itemViewHolder);
                        return false;
                    }
                    // Away from the handle, this returns what longPressListener returns for the
                    // down event; it returns false when no listener is set.
                    if (longPressListener != null)
                        return longPressListener.onLongPress(childViewPos);
                }
                return false;
            }

            @Override
            public void onItemLongPress(RecyclerView rv, MotionEvent motionEvent, View childView) {
                // Like onItemClick, but when no registered child is hit it notifies tapListener
                // instead of clickListener.
                int childViewPos = recyclerView.getChildAdapterPosition(childView);
                if(childViewPos == RecyclerView.NO_POSITION) return;

                RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForAdapterPosition(childViewPos);
                if(itemViewHolder != null) {
                    for (int id : selectedIds) {
                        View child = findTouchedChild(itemViewHolder, motionEvent, id);
                        if (child != null) {
                            if (childClickListener != null)
                                childClickListener.onChildClick(childViewPos, id, child);
                            return;
                        }
                    }
                }

                if (tapListener != null)
                    tapListener.onItemTap(childViewPos);
            }
        }));
    }

    /**
     * Returns secondary list element, if any
     */
    private View findTouchedChild(RecyclerView.ViewHolder itemViewHolder, MotionEvent motionEvent, int id) {
        // Builds the child's bounds in raw screen coordinates to compare with the event's raw
        // point. For example, a 48x48 child at screen (100,400) covers (100,400)-(148,448), so a
        // touch at (120,420) hits it. A child that is not VISIBLE never counts as touched.
        View child = itemViewHolder.itemView.findViewById(id);
        if (child != null) {
            if (child.getVisibility() != View.VISIBLE)
                return null;
            Rect bounds = new Rect();
            child.getDrawingRect(bounds);
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            bounds.offset(location[0], location[1]);

            if (bounds.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY()))
                return child;
        }
        return null;
    }

    /**
     * Registers a child view id for hit testing. Duplicates are ignored through the
     * SparseBooleanArray, and the instance is returned so calls can be chained.
     */
    public RecyclerSelector select(int id) {
        if(!selectedPositions.get(id)) {
            selectedPositions.put(id, true);
            selectedIds.add(id);
        }
        return this;
    }

    /**
     * Drops the references held by this object, including the listeners, view, adapter and
     * context; the touch handlers attached in the constructor stay on the RecyclerView.
     */
    public void release() {
        longPressListener = null;
        tapListener = null;
        dragCallback = null;
        touchHelper = null;
        recyclerView = null;
        adapter = null;
        moveFilter = null;
        clickListener = null;
        childClickListener = null;
        context = null;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTapListener(ItemTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setChildClickListener(ChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    public void setMoveFilter(MoveFilter moveFilter) {
        this.moveFilter = moveFilter;
    }
}
