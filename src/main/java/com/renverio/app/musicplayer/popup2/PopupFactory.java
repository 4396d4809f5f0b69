/*
 * Builds a full-width popup, as tall as its content, that takes focus and can be closed by
 * touching outside it.
 */
package com.renverio.app.musicplayer.popup2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class PopupFactory {
    public static PopupWindow createPopup(View contentView) {
        PopupWindow popupWindow = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(-1); // default
        // An empty ColorDrawable gives the window a transparent background.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        return popupWindow;
    }
}
