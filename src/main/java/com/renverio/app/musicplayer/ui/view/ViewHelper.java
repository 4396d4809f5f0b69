/*
 * Binds views under a root in a fluent style. of wraps the root in a Binder, each call finds a
 * view by id and silently skips ids that are absent, and each returns the same Binder for
 * chaining. setOnClick also makes the found view visible before attaching the listener.
 */
package com.renverio.app.musicplayer.ui.view;

import android.view.View;

public class ViewHelper {

    public interface ViewConsumer {
        void accept(View view);
    }

    public static class Binder {
        private final View root;

        public Binder(View root) {
            this.root = root;
        }

        public Binder ifPresent(int resId, ViewConsumer consumer) {
            View view = root.findViewById(resId);
            if (view != null) {
                consumer.accept(view);
            }
            return this;
        }

        public Binder setOnClick(int resId, View.OnClickListener listener) {
            View view = root.findViewById(resId);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(listener);
            }
            return this;
        }
    }

    public static Binder of(View view) {
        return new Binder(view);
    }
}
