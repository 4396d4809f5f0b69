/*
 * Indent and start-margin helpers for views placed in a LinearLayout.
 */
package com.renverio.app.musicplayer.common;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

public class LayoutUtils {

    /**
     * The indent grows 5 dp per level from 10 dp at depth 1, so depth 3 gives 20 dp.
     */
    public static int getIndentDp(int depth){
        return (5 * (depth-1)) + 10;
    }

    public static void setStartMarginDp(View v, int dp){
        Resources r = v.getResources();
        float px = dp * r.getDisplayMetrics().density;
        // Replaces the view's existing params with fresh 0 x 0 LinearLayout params holding only
        // the start margin. At density 2.0, 10 dp gives 20 px, truncated to int.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        lp.setMarginStart((int)px);
        v.setLayoutParams(lp);
    }

}
