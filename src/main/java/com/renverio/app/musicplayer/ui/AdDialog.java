/*
 * Shows a dialog view in a centred popup and fills its ad_template with a native ad from
 * NativeAdLoader unless ads are disabled; when no ad is available the template is hidden.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.NativeAdLoader;
import com.renverio.app.musicplayer.popup2.PopupFactory;

public class AdDialog {
	public static void show(Context context, View parent, View dialogView) {
		PopupWindow window = PopupFactory.createPopup(dialogView);
		TemplateView nativeTemplate = dialogView.findViewById(R.id.ad_template);
		UnifiedNativeAd nativeAd = null;

		if(!AdManager.isAdsDisabled(context)) {
			NativeAdLoader loader = NativeAdLoader.getInstance(context, "ca-app-pub-0000000000000000/0000000000");
			nativeAd = loader.pollAd();
		}

		if(nativeAd != null) {
			nativeTemplate.setNativeAd(nativeAd);
			// destroyNativeAd runs when the popup is dismissed, so the ad is released together
			// with the popup.
			window.setOnDismissListener(nativeTemplate::destroyNativeAd);
		} else
			nativeTemplate.setVisibility(View.GONE);

		window.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
}
