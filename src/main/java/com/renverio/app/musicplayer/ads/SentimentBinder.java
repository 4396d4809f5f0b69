/*
 * Shows an icon in a banner view for an ad's current score from AdScoreTracker, picking one of the
 * SentimentOption entries by index. bindSentiment uses the score as it is, while bindNextSentiment
 * previews the score plus one. Both then apply the icon, tint and background the same way, and set
 * the full-ad button's visibility and blinking.
 */
package com.renverio.app.musicplayer.ads;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renverio.app.musicplayer.R;

import java.util.List;

public class SentimentBinder {
    public static void bindSentiment(Context context, View bannerView, int adIndex) {
        ImageView imgSentiment = bannerView.findViewById(R.id.img_sentiment);
        View btnFullAd = bannerView.findViewById(R.id.btn_full_ad);

        int score = AdScoreTracker.getScore(context, adIndex);
        List<SentimentOption> options = SentimentOption.getOptions();

        btnFullAd.setVisibility(View.VISIBLE);

        // getScore never returns less than 0, so only the upper bound is clamped. A score past the
        // last option uses the last icon and hides the full-ad button; for example, a score of 5
        // becomes 2 with the button gone.
        if(score > options.size() - 1) {
            score = options.size() - 1;
            btnFullAd.setVisibility(View.GONE);
        }

        SentimentOption current = options.get(score);

        imgSentiment.setImageDrawable(context.getDrawable(current.iconRes));
        if (current.tintColor != null) {
            imgSentiment.setColorFilter(current.tintColor);
        } else {
            imgSentiment.setColorFilter(null);
        }

        imgSentiment.setBackground(current.background);

        // The button blinks only at score 0, and any other score clears the animation.
        if(score == 0) {
            btnFullAd.setAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
        } else {
            btnFullAd.setAnimation(null);
        }
    }

    public static void bindNextSentiment(Context context, View bannerView, int adIndex) {
        ImageView imgSentiment = bannerView.findViewById(R.id.img_sentiment);
        View btnFullAd = bannerView.findViewById(R.id.btn_full_ad);

        int score = AdScoreTracker.getScore(context, adIndex);
        // This previews the next score. Example: a stored 1 becomes index 2 with the button still
        // visible, while a stored 2 becomes 3, is clamped to 2, and hides the button.
        ++score;
        List<SentimentOption> options = SentimentOption.getOptions();

        btnFullAd.setVisibility(View.VISIBLE);

        if(score > options.size() - 1) {
            score = options.size() - 1;
            btnFullAd.setVisibility(View.GONE);
        }

        SentimentOption current = options.get(score);

        imgSentiment.setImageDrawable(context.getDrawable(current.iconRes));
        if (current.tintColor != null) {
            imgSentiment.setColorFilter(current.tintColor);
        } else {
            imgSentiment.setColorFilter(null);
        }

        imgSentiment.setBackground(current.background);

        if(score == 0) {
            btnFullAd.setAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
        } else {
            btnFullAd.setAnimation(null);
        }
    }
}
