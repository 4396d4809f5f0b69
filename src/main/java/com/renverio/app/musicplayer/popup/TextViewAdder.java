/*
 * Appends clickable text views to a container found inside a given view. It holds the context and
 * the container weakly, so adding does nothing once either is gone.
 */
package com.renverio.app.musicplayer.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renverio.app.musicplayer.R;

import java.lang.ref.WeakReference;

public class TextViewAdder {
    private WeakReference<Context> contextRef;
    private WeakReference<ViewGroup> containerRef;

    public TextViewAdder(Context context, View view) {
        contextRef = new WeakReference<>(context);
        containerRef = new WeakReference<>(view.findViewById(R.id.container));

    }

    private ViewGroup getContainer() {
        return containerRef == null ? null : containerRef.get();
    }

    private Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    /**
     * Returns null without adding anything when the context or container is gone, which includes
     * the case where the given view had no container. Inflating with the container as parent but
     * with attachToRoot false makes the layout parameters match that parent before addView
     * attaches the view at the end.
     */
    public TextView addTextView(String text, View.OnClickListener listener) {
        Context context = getContext();
        ViewGroup container = getContainer();
        if (context == null || container == null) return null;
        TextView tv = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.layout_default_text_view, container, false);

        tv.setText(text);
        tv.setOnClickListener(listener);
        container.addView(tv);
        return tv;
    }
}
