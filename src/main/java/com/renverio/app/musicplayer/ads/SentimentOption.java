/*
 * Describes how one score icon looks: a drawable resource, an optional tint colour and an optional
 * background. SentimentBinder clears the colour filter when the tint is null, and it passes the
 * background straight to setBackground.
 */
package com.renverio.app.musicplayer.ads;

import android.graphics.drawable.ColorDrawable;

import com.renverio.app.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class SentimentOption {
    public int iconRes;
    public Integer tintColor;
    public ColorDrawable background;

    public SentimentOption(
            int iconRes,
            Integer tintColor,
            ColorDrawable background) {
        this.iconRes = iconRes;
        this.tintColor = tintColor;
        this.background = background;
    }

    /**
     * Builds a new list on each call. The list index is the score shown, 0 to 2, and every entry
     * has no tint and no background.
     */
    public static List<SentimentOption> getOptions() {
        List<SentimentOption> list = new ArrayList<>();
        list.add(new SentimentOption(R.drawable.ic_sentiment_neutral, null, null));
        list.add(new SentimentOption(R.drawable.ic_sentiment_satisfied, null, null));
        list.add(new SentimentOption(R.drawable.ic_sentiment_very_satisfied, null, null));
        return list;
    }
}
