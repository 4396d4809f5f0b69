/*
 * Keeps a list of (state, view) pairs, and setState shows with a fade-in every view registered for
 * the new state while hiding the rest. One state can own several views. Views and the context are
 * held weakly, so views that have been collected are skipped.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.renverio.app.musicplayer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 화면에 표시된 상태를 모든 뷰에 반영
 * Represents a view switcher for single state.
 * @param <T> state enum
 */
public class StateViewSwitcher<T> {
    private static class StateEntry<T> {
        T state;
        WeakReference<View> viewRef;

        public StateEntry(T state, View view) {
            this.state = state;
            this.viewRef = new WeakReference<>(view);
        }
    }

    private final WeakReference<Context> contextRef;
    private T state;
    private final List<StateEntry<T>> views = new ArrayList<>();

    public StateViewSwitcher(Context context, T initialState) {
        this.state = initialState;
        contextRef = new WeakReference<>(context);
    }

    public void addView(T state, View view) {
        StateEntry<T> entry = new StateEntry<>(state, view);
        views.add(entry);
    }

    /**
     * If the context is gone, only the stored state changes and no view is touched. entry.state ==
     * newState compares by identity, which matches enum constants such as MenuState.
     */
    public void setState(T newState) {
        this.state = newState;
        Context context = this.contextRef.get();
        if(context!=null) {
            for (StateEntry<T> entry : views) {
                View view = entry.viewRef.get();
                if (view != null) {
                    if (entry.state == newState) {
                        view.setVisibility(View.VISIBLE);
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
