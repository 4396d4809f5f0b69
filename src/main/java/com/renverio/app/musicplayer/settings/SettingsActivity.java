/*
 * Hosts the settings screen and handles the backup and restore results from pickers launched
 * through BackupManager. onCreate places SettingsFragment, which builds the preferences from XML,
 * fills in summaries and wires each preference to a handler. The backup, restore, purchase and
 * debugging entries are wired but hidden. Picker results come back through onActivityResult. A
 * backup is written on a new thread while a static progress dialog spins. That dialog is dismissed
 * either by a post to the main-thread handler or in onDestroy. A restore runs directly on the main
 * thread.
 */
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

import androidx.fragment.app.FragmentTransaction;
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
     * Static, so every instance shares one dialog and showProgress never stacks a second; it holds
     * the context it was built with until dismissProgress clears it.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Bound to the main looper, so the backup thread can hand the dismissal back to the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs on the worker thread started in onActivityResult; if writeBackup throws, the dismissal
     * is never posted and the dialog stays until onDestroy.
     */
    private void writeBackupInBackground(Uri uri) {
        BackupManager.writeBackup(this, uri);
        handler.post(() -> dismissProgress());
    }

    /**
     * Does nothing while a dialog already exists, so repeated calls keep the first one; it creates
     * and shows a dialog, so call it on the main thread.
     */
    public static void showProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.please_wait_a_moment));
            progressDialog.show();
        }
    }

    /**
     * After the first call the field is null, so later calls, such as the posted one after
     * onDestroy, do nothing.
     */
    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 43 carries the backup target; the dialog is shown before the thread starts,
        // and the write runs off the main thread.
        if (requestCode == 43 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                showProgress(this);
                new Thread(() -> writeBackupInBackground(uri)).start();
            }
        } else if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            // Code 42 restores from the picked Uri synchronously on the main thread, with no
            // progress dialog; a null result Intent is ignored in both branches.
            if (resultData != null) {
                Uri uri = resultData.getData();
                BackupManager.restoreBackup(this, uri);
            }
        }
        // Called for every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses replace rather than add, so a recreated activity does not keep the restored
        // fragment next to a new one.
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the shared dialog so it does not outlive this activity; a backup thread still
        // running afterwards posts a dismissal that finds nothing to close.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar Up arrow, enabled in onCreate, just finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every handler below returns true to mark the click or change as handled; for the two
     * switches, true also lets the switch take the new value.
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        private boolean onDeleteTempFilesClick(Preference preference) {
            // The && short-circuits: wave data is cleared only when the cache clear reports
            // success, and the toast appears only when both succeed.
            if (CacheCleaner.clearCacheFiles(getActivity()) && CacheCleaner.clearWaveData(getActivity())) {
                Toast.makeText(getActivity(), "Temp files removed.", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        private boolean onClearEditorClick(Preference preference) {
            EditorDialogs.resetEditPrompt(getActivity());
            EditorDialogs.resetExitPrompt(getActivity());
            Toast.makeText(getActivity(), "Editor Selection is cleared.", Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onResetHiddenFilesClick(Preference preference) {
            VisibilityCache.getInstance(getContext()).reset(getContext());
            Toast.makeText(getActivity(), getString(R.string.hidden_songs_setting_reset), Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onResetAdConsentClick(Preference preference) {
            AdConsent.resetConsent(getActivity());
            return true;
        }

        private boolean onShareAppClick(Preference preference) {
            AppUtils.shareApp(getActivity());
            return true;
        }

        /**
         * The switch value arrives as a Boolean and is stored under the same key that
         * onCreatePreferences reads back.
         */
        private boolean onFinishAskChanged(Preference preference, Object newValue) {
            EditorDialogs.setPromptSkipped(getContext(), "Main_activity_finish_Selected_key", (Boolean) newValue);
            return true;
        }

        /**
         * The key must exist in root_preferences, because the found preference is used without a
         * null check.
         */
        private void setPreferenceClick(String key, Preference.OnPreferenceClickListener listener) {
            Preference button = findPreference(key);
            button.setOnPreferenceClickListener(listener);
        }

        /**
         * Returns "" when getActivity() returns null.
         */
        private String getAppVersion() throws PackageManager.NameNotFoundException {
            // Reads this package's own versionName; the checked exception is left to the caller,
            // which catches it.
            Activity activity = getActivity();
            if (activity != null) {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return packageInfo.versionName;
            } else {
                return "";
            }
        }

        private String[] getThemeTitles(Context context) {
            Resources resources = context.getResources();
            return resources.getStringArray(R.array.pref_theme_list_titles);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // ThemePreference uses its own dialog fragment; setTargetFragment lets
            // PreferenceDialogFragmentCompat find the preference by key through this fragment.
            if (preference instanceof ThemePreference) {
                ThemePreference.ThemeDialogFragment fragment = ThemePreference.ThemeDialogFragment.newInstance(preference.getKey());
                fragment.setTargetFragment(this, 0);
                fragment.show(getParentFragmentManager(), null);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        private boolean onPurchaseClick(Preference preference) {
            // Restores purchases, sets the ads-disabled flag to false and sends a local broadcast
            // with this action for in-app receivers.
            BillingController billingController = new BillingController();
            billingController.restorePurchases(getActivity());
            AdManager.setAdsDisabled(getContext(), false);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent("aksljflkjaldfiouwer")
            );
            return true;
        }

        private boolean onDebuggingClick(Preference preference) {
            Intent intent = new Intent(getActivity(), TestActivity.class);
            getActivity().startActivity(intent);
            return true;
        }

        private boolean onEditorAskChanged(Preference preference, Object newValue) {
            EditorDialogs.setPromptSkipped(getContext(), "DNSK_FOR_EDITOR_ACTIVITY", (Boolean) newValue);
            return true;
        }

        private boolean onBackupClick(Preference preference) {
            BackupManager.launchBackupPicker(getActivity());
            return true;
        }

        private boolean onRestoreClick(Preference preference) {
            BackupManager.launchRestorePicker(getActivity());
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            AdConfig adConfig = new AdConfig();
            Preference preference = findPreference("theme_list");
            // The stored value is a numeric string used as an index into the title array, e.g. "2"
            // picks the third title and the default "0" the first; a non-numeric or out-of-range
            // value throws here.
            String setValue = preference.getSharedPreferences().getString("theme_list", "0");
            String title = getThemeTitles(getContext())[Integer.parseInt(setValue)];
            preference.setSummary(title);
            Preference purchaseButton = findPreference("consumming_purchase");
            // The four entries from here on get handlers but are then hidden, so users cannot
            // reach them from this screen.
            purchaseButton.setOnPreferenceClickListener((clicked) -> onPurchaseClick(clicked));
            purchaseButton.setVisible(false);
            Preference debuggingButton = findPreference("debugging");
            debuggingButton.setOnPreferenceClickListener((clicked) -> onDebuggingClick(clicked));
            debuggingButton.setVisible(false);
            Preference backupButton = findPreference("backup_files");
            backupButton.setOnPreferenceClickListener((clicked) -> onBackupClick(clicked));
            backupButton.setVisible(false);
            Preference restoreButton = findPreference("restore_files");
            restoreButton.setOnPreferenceClickListener((clicked) -> onRestoreClick(clicked));
            restoreButton.setVisible(false);

            setPreferenceClick("delete_temp_files", (preference1) -> onDeleteTempFilesClick(preference1));
            setPreferenceClick("clear_popup_selection", (preference1) -> onClearEditorClick(preference1));
            setPreferenceClick("reset_hidden_files", (preference1) -> onResetHiddenFilesClick(preference1));

            // Ad consent reset button
            PreferenceCategory category = findPreference("privacy_policy_category");
            Preference buttonResetAdConsent = findPreference("reset_ad_consent");
            // When consent is not required, the reset entry is removed from its category;
            // otherwise it gets a click handler.
            if (AdConsent.getConsentNotRequired()) {
                if (category != null) {
                    category.removePreference(buttonResetAdConsent);
                }
            } else {
                if (buttonResetAdConsent != null) {
                    buttonResetAdConsent.setOnPreferenceClickListener((clicked) -> onResetAdConsentClick(clicked));
                }
            }
            Preference versionPref = findPreference("current_version");
            if (versionPref != null) {
                // If the package lookup fails, the stack trace is printed and the summary keeps
                // its XML value.
                try {
                    versionPref.setSummary(getAppVersion());
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            // Up-to-date version
            versionPref = findPreference("latest_version");
            if (versionPref != null) {
                // The latest-version text comes from AdConfig, not from the installed package.
                String version = adConfig.getUpToDateVersion();
                versionPref.setSummary(version);
            }

            setPreferenceClick("share_app", (preference1) -> onShareAppClick(preference1));

            SwitchPreferenceCompat switchPref = findPreference("do_not_show_ask_finish_app");
            if (switchPref != null) {
                // setChecked does not call the change listener, so loading the stored value does
                // not write it back.
                switchPref.setOnPreferenceChangeListener((preference1, checked) -> onFinishAskChanged(preference1, checked));
                switchPref.setChecked(EditorDialogs.isPromptSkipped(getContext(), "Main_activity_finish_Selected_key"));
            }
            switchPref = findPreference("do_not_show_ask_finish_editor");
            if (switchPref != null) {
                switchPref.setOnPreferenceChangeListener((preference1, checked) -> onEditorAskChanged(preference1, checked));
                switchPref.setChecked(EditorDialogs.isPromptSkipped(getContext(), "DNSK_FOR_EDITOR_ACTIVITY"));
            }
        }
    }
}
