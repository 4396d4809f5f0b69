// Stand-in for Google Mobile Ads' AdView (no real network): a plain, empty View (constructible from XML);
// a load never fills and reports ERROR_CODE_NO_FILL to the AdListener set, posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = adListener;
        if (l != null) post(() -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void destroy() {
        adListener = null;
    }
}
