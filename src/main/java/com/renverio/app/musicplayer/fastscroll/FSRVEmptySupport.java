/*
 * Swaps the fast-scrolling list for a separate empty view whenever the attached adapter reports
 * zero items, and shows the list again once items appear. Each adapter passed to setAdapter gets a
 * data observer registered on it. The observer is unregistered when the adapter is replaced or the
 * view is detached, and observerRegistered keeps the register and unregister calls paired.
 * setEmptyView must be called before setAdapter, because setAdapter runs the first check and the
 * observer changes nothing while the empty view is null.
 */
package com.renverio.app.musicplayer.fastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FSRVEmptySupport extends FastScrollRecyclerView {
    private View emptyView;
    private boolean observerRegistered;
    // shows the empty view instead of the list while the adapter has no items
    private RecyclerView.AdapterDataObserver dataObserver = new AdapterDataObserver() {
        // Needs both an adapter and an empty view; if either is null, both views keep whatever
        // visibility they already had.
        private void updateEmptyState() {
            Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if(adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            }
        }
        
        @Override
        public void onChanged() {
            updateEmptyState();
        }
        
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }
        
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    public FSRVEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);

        observerRegistered = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        final Adapter adapter = getAdapter();
        // The flag stops a second unregister of the same observer, which the adapter's observable
        // rejects with an IllegalStateException.
        if (adapter != null && observerRegistered) {
            observerRegistered = false;
            adapter.unregisterAdapterDataObserver(dataObserver);
        }

        // Dropping the empty view on detach means that after a reattach, setEmptyView has to be
        // called again before the list and empty view are toggled.
        emptyView = null;

        super.onDetachedFromWindow();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter must be read before super.setAdapter replaces it, or the observer could
        // not be removed from it.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null && observerRegistered) {
            observerRegistered = false;
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            observerRegistered = true;
            adapter.registerAdapterDataObserver(dataObserver);
        }

        // Runs the empty check at once for the new adapter instead of waiting for its first data
        // change; with a null adapter it does nothing.
        dataObserver.onChanged();
    }

    public void setEmptyView(View view) {
        emptyView = view;
    }
}
