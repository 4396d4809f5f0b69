/*
 * Shows yes/no exit confirmations with an optional native ad and a "don't ask again" box, and
 * sends a track into SoundEditActivity in advanced or simple mode. Both flows keep their choice as
 * an int in PrefsHelper under a string key. Exit prompts store 1 when skipped, and the edit mode
 * stores 0, 1 or 2. confirmExit and resetExitPrompt share one key, and showEditChoice and
 * resetEditPrompt share another, so a reset brings the prompt back on the next call.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.ads.NativeAdLoader;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.v2.repeatedit.repeatmode.RepeatModeDialog;

public class EditorDialogs {

    //--------------------------------------------------------------------------------------------
    //region Public static methods
    //--------------------------------------------------------------------------------------------

    public static void confirmExit(Activity activity) {
        // Uses the editor's skip key, which is the same key resetExitPrompt clears.
        showExitDialog(
                activity,
                "DNSK_FOR_EDITOR_ACTIVITY",
                R.string.are_you_sure_you_want_to_exit);
    }

    public static void confirmQuit(Activity activity) {
        // Has its own skip key, which resetExitPrompt does not clear; setPromptSkipped with this
        // key and false does.
        showExitDialog(
                activity,
                "Main_activity_finish_Selected_key",
                R.string.are_you_sure_you_want_to_quit_application);
    }

    public static void resetExitPrompt(Context context) {
        // Writing 0 makes isPromptSkipped false for the editor exit key, so confirmExit asks
        // again.
        PrefsHelper.putInt(context,"DNSK_FOR_EDITOR_ACTIVITY", 0);
    }

    public static void resetEditPrompt(Context context) {
        PrefsHelper.putInt(context, "Edit_activity_Editor_Selected_key", 0);
    }

    public static boolean isPromptSkipped(Context context, String key) {
        // Only a stored 1 counts as skipped. A missing key reads as 0, and any other value also
        // counts as not skipped.
        return ( PrefsHelper.getInt(context,key, 0) == 1 );
    }

    /**
     * Either launches the editor at once from a remembered mode or asks through RepeatModeDialog
     * first. A stored value other than 0, 1 or 2 launches nothing.
     */
    public static void showEditChoice(Context context,
                                      long id,
                                      Uri trackUri,
                                      long durationUs) {
        int selectedEditMode = PrefsHelper.getInt(context, "Edit_activity_Editor_Selected_key", 0) ;// 0: 선택 아직, 1: 고급모드, 2: 단순모드

        if (selectedEditMode == 0) {
            RepeatModeDialog dlg = new RepeatModeDialog(context);

            // 고급모드 선택
            dlg.setAdvanceModeListener(view -> {
                // The mode is saved only when the remember box is ticked; otherwise the stored 0
                // stays and the dialog appears again next time.
                if ( dlg.isRememberChoiceChecked() ) {
                    PrefsHelper.putInt(context, "Edit_activity_Editor_Selected_key", 1);
                }

                // true opens the advanced editor; the simple-mode listener passes false.
                SoundEditActivity.launch(context, id, trackUri, durationUs, true);

                dlg.dismiss();
            });

            // 구간 반복 모드 선택
            dlg.setSimpleModeListener(view -> {
                if ( dlg.isRememberChoiceChecked() ) {
                    PrefsHelper.putInt(context, "Edit_activity_Editor_Selected_key", 2);
                }

                SoundEditActivity.launch(context, id, trackUri, durationUs, false);

                dlg.dismiss();
            });

            dlg.show();
        } else if (selectedEditMode == 1) {
            SoundEditActivity.launch(context, id, trackUri, durationUs, true);
        } else if (selectedEditMode == 2) {
            SoundEditActivity.launch(context, id, trackUri, durationUs, false);
        }
    }

    public static void setPromptSkipped(Context context, String key, boolean value) {
        // Stores 1 for true and 0 for false, the form that isPromptSkipped and showExitDialog read
        // back.
        PrefsHelper.putInt(context, key, value? 1 : 0);
    }

    //endregion


    //--------------------------------------------------------------------------------------------
    //region Private Static Methods
    //--------------------------------------------------------------------------------------------

    private static void showExitDialog(Activity activity, String promptKey, int message) {
        // A destroyed activity cannot host a dialog, so nothing is shown and finish is not called
        // again.
        if (activity.isDestroyed()) {
            return;
        }

        // 이전에 'Don't ask again' 선택했는지 검사
        int selectedNoAsk = PrefsHelper.getInt(activity, promptKey, 0) ;
        // A remembered skip finishes at once, without building the dialog or loading an ad.
        if (selectedNoAsk == 1) {
            activity.finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View customView = LayoutInflater.from(activity).inflate(R.layout.layout_dont_ask_again, null);
        CheckBox dontAskAgain = customView.findViewById(R.id.skip);

        builder.setView(customView);

        TemplateView template = customView.findViewById(R.id.ad_template);

        // The ad slot is hidden both when ads are disabled and when the loader has no ad ready.
        if (AdManager.isAdsDisabled(activity)) {
            template.setVisibility(View.GONE);
        } else {
            NativeAdLoader adsLoader = NativeAdLoader.getInstance(activity,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            UnifiedNativeAd nativeAd = adsLoader.pollAd();
            if (nativeAd != null) {
                template.setNativeAd(nativeAd);

                // The destroy hook is set only when an ad was placed, so a dialog dismissed
                // without an ad has nothing to release.
                builder.setOnDismissListener(dialog -> {
                    template.destroyNativeAd(); // Must destroy ad;
                });
            } else {
                template.setVisibility(View.GONE);
            }
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // Both buttons save the checkbox. Ticking it and pressing No still stores 1, so the
            // next call finishes without asking.
            PrefsHelper.putInt(activity, promptKey, dontAskAgain.isChecked() ? 1 : 0);
            activity.finish();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            PrefsHelper.putInt(activity, promptKey, dontAskAgain.isChecked() ? 1 : 0);
        });

        builder.show();
    }

    //endregion
}
