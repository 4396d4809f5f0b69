package com.renverio.app.musicplayer.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.u;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.renverio.app.musicplayer.BaseActivity;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.CacheCleaner;
import com.renverio.app.musicplayer.core.backup.BackupManager;
import com.renverio.app.musicplayer.billing.BillingController;
import com.renverio.app.musicplayer.ads.AdConsent;
import com.renverio.app.musicplayer.ads.AdManager;
import com.renverio.app.musicplayer.visibility.VisibilityCache;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;
import com.renverio.app.musicplayer.v3.test.TestActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Static and shared by all callers. Null means no dialog is showing.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Bound to the main looper so the backup thread can post UI work back.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs on a worker thread. The dialog is closed through the main handler because dialogs must
     * be touched on the UI thread.
     */
    private void writeBackupInBackground(Uri uri) {
        BackupManager.writeBackup(this, uri);
        handler.post(() -> dismissProgress());
    }

    public static void showProgress(Context context) {
        // While a dialog is open, further calls do nothing, so no second dialog stacks up.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.please_wait_a_moment));
            progressDialog.show();
        }
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 43 is the result that writes a backup, on a worker thread behind a spinner; 42 is the
        // result that restores one, here on the main thread. Cancelled results and null data do
        // nothing.
        if (requestCode == 43 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                showProgress(this);
                new Thread(() -> writeBackupInBackground(uri)).start();
            }
        } else if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                BackupManager.restoreBackup(this, uri);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        u transaction = D().i();
        transaction.o(R.id.settings, new SettingsFragment());
        transaction.h();
        androidx.appcompat.app.a_2 actionBar = M();
        if (actionBar != null) {
            actionBar.t(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires every settings entry to its handler. Each click handler returns true to mark the click
     * as handled.
     */
    public static class SettingsFragment extends androidx.preference.g_2 {

        private boolean onDeleteTempFilesClick(Preference preference) {
            // && short-circuits: if clearing the cache files fails, the wave data is not cleared
            // and no toast is shown.
            if (CacheCleaner.clearCacheFiles(M1()) && CacheCleaner.clearWaveData(M1())) {
                Toast.makeText(M1(), "Temp files removed.", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        private boolean onClearEditorClick(Preference preference) {
            EditorDialogs.resetEditPrompt(M1());
            EditorDialogs.resetExitPrompt(M1());
            Toast.makeText(M1(), "Editor Selection is cleared.", Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onResetHiddenFilesClick(Preference preference) {
            VisibilityCache.getInstance(T1()).reset(T1());
            Toast.makeText(M1(), n2(R.string.hidden_songs_setting_reset), Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onResetAdConsentClick(Preference preference) {
            AdConsent.resetConsent(M1());
            return true;
        }

        private boolean onShareAppClick(Preference preference) {
            AppUtils.shareApp(M1());
            return true;
        }

        private boolean onFinishAskChanged(Preference preference, Object newValue) {
            // The key must match the one read back for the switch's initial state below. The cast
            // expects a Boolean new value.
            EditorDialogs.setPromptSkipped(T1(), "Main_activity_finish_Selected_key", (Boolean) newValue);
            return true;
        }

        private void setPreferenceClick(String key, Preference.e_2 listener) {
            Preference button = (Preference) J(key);
            button.C0(listener);
        }

        /**
         * Returns "" when M1() returns null.
         */
        private String getAppVersion() throws PackageManager.NameNotFoundException {
            Activity activity = M1();
            if (activity != null) {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return packageInfo.versionName;
            } else {
                return "";
            }
        }

        private String[] getThemeTitles(Context context) {
            Resources resources = context.getResources();
            String[] titles = resources.getStringArray(R.array.pref_theme_list_titles);
            return titles;
        }

        @Override
        public void b1(Preference preference) {
            if (preference instanceof ThemePreference) {
                ThemePreference.ThemeDialogFragment fragment = ThemePreference.ThemeDialogFragment.newInstance(preference.y());
                fragment.V3(this, 0);
                fragment.i4(Y1(), null);
            } else {
                super.b1(preference);
            }
        }

        private boolean onPurchaseClick(Preference preference) {
            BillingController billingController = new BillingController();
            billingController.restorePurchases(M1());
            AdManager.setAdsDisabled(T1(), false);
            b.p.a.a_2.b(T1()).d(
                    new Intent("aksljflkjaldfiouwer")
            );
            return true;
        }

        private boolean onDebuggingClick(Preference preference) {
            Intent intent = new Intent(M1(), TestActivity.class);
            M1().startActivity(intent);
            return true;
        }

        private boolean onEditorAskChanged(Preference preference, Object newValue) {
            // Same key as the isPromptSkipped call for this switch below.
            EditorDialogs.setPromptSkipped(T1(), "DNSK_FOR_EDITOR_ACTIVITY", (Boolean) newValue);
            return true;
        }

        private boolean onBackupClick(Preference preference) {
            BackupManager.launchBackupPicker(M1());
            return true;
        }

        private boolean onRestoreClick(Preference preference) {
            BackupManager.launchRestorePicker(M1());
            return true;
        }

        @Override
        public void f4(Bundle savedInstanceState, String rootKey) {
            n4(R.xml.root_preferences, rootKey);
            AdConfig adConfig = new AdConfig();
            Preference preference = J("theme_list");
            // The stored theme is an index string into pref_theme_list_titles, and the default "0"
            // picks the first title. A non-numeric value throws NumberFormatException; an index
            // past the end throws ArrayIndexOutOfBoundsException.
            String setValue = preference.I().getString("theme_list", "0");
            String title = getThemeTitles(T1())[Integer.parseInt(setValue)];
            preference.E0(title);
            Preference purchaseButton = J("consumming_purchase");
            purchaseButton.C0((clicked) -> onPurchaseClick(clicked));
            purchaseButton.I0(false);
            Preference debuggingButton = J("debugging");
            debuggingButton.C0((clicked) -> onDebuggingClick(clicked));
            debuggingButton.I0(false);
            Preference backupButton = J("backup_files");
            backupButton.C0((clicked) -> onBackupClick(clicked));
            backupButton.I0(false);
            Preference restoreButton = J("restore_files");
            restoreButton.C0((clicked) -> onRestoreClick(clicked));
            restoreButton.I0(false);

            setPreferenceClick("delete_temp_files", (preference1) -> onDeleteTempFilesClick(preference1));
            setPreferenceClick("clear_popup_selection", (preference1) -> onClearEditorClick(preference1));
            setPreferenceClick("reset_hidden_files", (preference1) -> onResetHiddenFilesClick(preference1));

            // Ad consent reset button
            PreferenceCategory category = (PreferenceCategory) J("privacy_policy_category");
            Preference buttonResetAdConsent = J("reset_ad_consent");
            // When consent is not required, the reset entry is removed from its category and gets
            // no listener.
            if (AdConsent.getConsentNotRequired()) {
                if (category != null) {
                    category.X0(buttonResetAdConsent);
                }
            } else {
                if (buttonResetAdConsent != null) {
                    buttonResetAdConsent.C0((clicked) -> onResetAdConsentClick(clicked));
                }
            }
            Preference versionPref = J("current_version");
            if (versionPref != null) {
                // If the package cannot be found the error is only logged and the summary is left
                // unchanged.
                try {
                    versionPref.E0(getAppVersion());
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            // Up-to-date version
            versionPref = J("latest_version");
            if (versionPref != null) {
                // Shows whatever AdConfig reports at the time the screen is built.
                String version = adConfig.getUpToDateVersion();
                versionPref.E0(version);
            }

            setPreferenceClick("share_app", (preference1) -> onShareAppClick(preference1));

            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) J("do_not_show_ask_finish_app");
            if (switchPref != null) {
                switchPref.B0((preference1, checked) -> onFinishAskChanged(preference1, checked));
                // The initial state is read with the same key the listener writes, so the switch
                // and EditorDialogs agree.
                switchPref.P0(EditorDialogs.isPromptSkipped(T1(), "Main_activity_finish_Selected_key"));
            }
            switchPref = (SwitchPreferenceCompat) J("do_not_show_ask_finish_editor");
            if (switchPref != null) {
                switchPref.B0((preference1, checked) -> onEditorAskChanged(preference1, checked));
                switchPref.P0(EditorDialogs.isPromptSkipped(T1(), "DNSK_FOR_EDITOR_ACTIVITY"));
            }
        }
    }
}
