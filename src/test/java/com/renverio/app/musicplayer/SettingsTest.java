/*
 * Drives SettingsActivity the way a user reaches it: from MainActivity's action-bar settings
 * button, through the intent that click started. Rows are found by their shown title and clicked;
 * the effects are then checked in preferences, toasts, started intents, files and later
 * MainActivity instances. The tall w360dp-h2000dp qualifier gives the preference list room to lay
 * out more rows at once, so title lookups can reach rows lower down. A hidden "debugging" entry
 * leads to TestActivity, whose file browser and database export are also covered.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renverio.app.musicplayer.settings.SettingsActivity;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;
import com.renverio.app.musicplayer.visibility.VisibilityCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import android.net.Uri;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.opensource.OpenSourceNoticeActivity;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.v3.test.TestActivity;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen, opened from MainActivity's settings button. */
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest extends HostTest {

    /**
     * Robolectric's application: its shadow collects the activities and services started, and it
     * backs the preferences read here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** MainActivity, then its settings button, then the SettingsActivity it starts. */
    static SettingsActivity openSettings() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The settings button sits in the action bar's custom view, not in the content view; the
        // next assertion fails if the click started some other activity.
        main.getSupportActionBar().getCustomView().findViewById(R.id.settingsButton).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        return settings;
    }

    static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        // The cast fails if the R.id.settings container holds anything other than a preference
        // fragment.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Clicks the shown settings row with this title. */
    static void clickRow(SettingsActivity settings, String title) {
        row(settings.getWindow().getDecorView(), title).performClick();
        // Idling lets the work posted by the click run, so the caller's checks see any dialog,
        // toast or started activity.
        idle();
    }

    /** Settings' hidden debugging entry, then the TestActivity it starts. */
    private TestActivity openDebugScreen() {
        Preference debugging = fragment(openSettings()).findPreference("debugging");
        // The entry is invisible, yet performClick on the Preference still starts TestActivity, so
        // the test reaches it without a visible row.
        assertFalse("the entry stays hidden", debugging.isVisible());
        debugging.performClick();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return test;
    }

    private static int themeOf(MainActivity activity) {
        // Reads the theme resource through the activity's getThemeResId method, called
        // reflectively.
        return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    @Test
    public void themePickedInDialogRestylesMainActivity() {
        SettingsActivity settings = openSettings();
        assertNotNull(findText(settings.getWindow().getDecorView(), "Default"));
        // The summary shows "Default" before any theme is picked.
        clickRow(settings, "Theme");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View snow = findText(dialog.getWindow().getDecorView(), "Snow");
        ((View) snow.getParent()).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Confirming restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP; a new instance built from
        // that intent must carry SnowTheme.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.SnowTheme, themeOf(main));
        android.util.TypedValue primary = new android.util.TypedValue();
        // The theme's colorPrimary must resolve to the value the test expects for SnowTheme.
        main.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF0277BD, primary.data);
        // A fresh settings screen shows the chosen theme's name as the summary.
        assertEquals("Snow", fragment(openSettings()).findPreference("theme_list").getSummary().toString());
    }

    @Test
    public void eachStoredThemeValueGivesItsTheme() {
        // Indexed by the stored value, 0 to 4; the loop goes one past the end to cover an unknown
        // value.
        int[] styles = {R.style.AppTheme, R.style.ChristmasTheme, R.style.SnowTheme, R.style.StrawberryMilkTheme, R.style.WhiteTheme};
        for (int i = 0; i <= 5; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme_list", String.valueOf(i)).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // An unknown value falls back to the default theme.
            assertEquals("value " + i, i < 5 ? styles[i] : R.style.AppTheme, themeOf(main));
        }
    }

    @Test
    public void deleteTempFilesRemovesCheckAndWaveFiles() throws Exception {
        // A .chk file at the top of the cache and a file under wave_data must go, while keep.txt
        // must stay.
        File cache = app.getCacheDir();
        File chk = new File(cache, "a.chk");
        File kept = new File(cache, "keep.txt");
        File waves = new File(cache, "wave_data");
        waves.mkdirs();
        File wave = new File(waves, "1.wav");
        // The && chain stops at the first file that already exists, so all three must be newly
        // created.
        assertTrue(chk.createNewFile() && kept.createNewFile() && wave.createNewFile());

        SettingsActivity settings = openSettings();
        clickRow(settings, "Delete temporary files");
        assertFalse(chk.exists());
        assertFalse(wave.exists());
        assertTrue(kept.exists());
        assertEquals("Temp files removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetsEditorChoiceHiddenSongsAndAdConsent() {
        // The remembered editor choice, the skip flag and ad consent are set before the screen
        // opens, so the resets have something to clear.
        EditorDialogs.setPromptSkipped(app, "DNSK_FOR_EDITOR_ACTIVITY", true);
        PrefsHelper.putInt(app, "Edit_activity_Editor_Selected_key", 2);
        PrefsHelper.putInt(app, "KEY_AD_AGREE", 1);
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);

        SettingsActivity settings = openSettings();
        MediaItem song = com.renverio.app.musicplayer.songlist.SongModel.getInstance().getAllSongs(settings).get(0);
        // The first song is hidden through SongModel, which the later "show again" row must undo.
        com.renverio.app.musicplayer.songlist.SongModel.getInstance().hideSong(settings, song);
        assertFalse(VisibilityCache.getInstance(app).isVisible(song.getSongId()));

        clickRow(settings, "Reset remembered choices");
        assertEquals("Editor Selection is cleared.", ShadowToast.getTextOfLatestToast());
        // The -1 fallback shows that the key is stored as 0, not removed.
        assertEquals(0, PrefsHelper.getInt(app, "Edit_activity_Editor_Selected_key", -1));
        assertFalse(EditorDialogs.isPromptSkipped(app, "DNSK_FOR_EDITOR_ACTIVITY"));

        clickRow(settings, "Show hidden songs again");
        assertEquals("Hidden songs are shown again.", ShadowToast.getTextOfLatestToast());
        assertTrue(VisibilityCache.getInstance(app).isVisible(song.getSongId()));

        clickRow(settings, "Reset ad consent");
        assertEquals("Ad consent has been reset", ShadowToast.getTextOfLatestToast());
        // Ad consent is cleared in both places: the stored key reads 0 and ConsentInformation is
        // back to UNKNOWN.
        assertEquals(0, PrefsHelper.getInt(app, "KEY_AD_AGREE", -1));
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
    }

    @Test
    public void shareAndVersions() {
        SettingsActivity settings = openSettings();
        View root = settings.getWindow().getDecorView();
        // The current version must read "1.0", and the latest version's summary must be non-empty
        // and shown on screen.
        assertEquals("1.0", fragment(settings).findPreference("current_version").getSummary().toString());
        String latest = fragment(settings).findPreference("latest_version").getSummary().toString();
        assertFalse(latest.isEmpty());
        assertNotNull(findText(root, latest));
        // No "Backup" heading may appear on the screen.
        assertNull("no empty heading", findText(root, "Backup"));

        clickRow(settings, "Share this app");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent arrives wrapped in a chooser; its text must end with the app's own
        // package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void dontAskSwitchesAreKeptAndQuitSkipsTheQuestion() {
        SettingsActivity settings = openSettings();
        // Each switch row stores its skip flag under the key checked below.
        clickRow(settings, "Quit without asking");
        clickRow(settings, "Leave the editor without asking");
        assertTrue(EditorDialogs.isPromptSkipped(app, "Main_activity_finish_Selected_key"));
        assertTrue(EditorDialogs.isPromptSkipped(app, "DNSK_FOR_EDITOR_ACTIVITY"));

        // Opened again, the screen shows both switches on; back in MainActivity, back quits without asking.
        SettingsActivity again = openSettings();
        // Only the quit switch is read back on the reopened screen.
        assertTrue(((androidx.preference.SwitchPreferenceCompat) fragment(again).findPreference("do_not_show_ask_finish_app")).isChecked());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With the quit flag set, back finishes MainActivity without a dialog.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A second click turns the flag off; back then shows a dialog and leaves the activity
        // running.
        clickRow(again, "Quit without asking");
        assertFalse(EditorDialogs.isPromptSkipped(app, "Main_activity_finish_Selected_key"));
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        asked.onBackPressed();
        assertFalse(asked.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void debugScreenBrowsesFilesAndPreviewsPictures() throws Exception {
        // An 8x8 PNG under files/pics gives the file browser a picture to preview.
        File pictures = new File(app.getFilesDir(), "pics");
        pictures.mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(pictures, "dot.png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        TestActivity test = openDebugScreen();
        View root = test.getWindow().getDecorView();
        assertNotNull(findText(root, "shared_prefs"));

        tap(row(root, "files"));
        tap(row(root, "pics"));
        tap(row(root, "dot.png"));
        android.widget.ImageView picture = root.findViewById(R.id.pictureView);
        // The picture can appear after several idle rounds, so the test waits for the drawable
        // with a limit of 20000.
        assertTrue(idleUntil(() -> picture.getDrawable() != null, 20000));
        assertTrue(picture.isShown());
        root.findViewById(R.id.btnClosePicture).performClick();
        assertFalse(picture.isShown());

        // Back climbs the history: files, then the data folder, and only then closes the screen.
        test.onBackPressed();
        idle();
        // The first back returns to the files folder, where pics is listed.
        assertNotNull(findText(root, "pics"));
        test.onBackPressed();
        idle();
        assertNotNull(findText(root, "shared_prefs"));
        assertFalse(test.isFinishing());
        test.onBackPressed();
        assertTrue(test.isFinishing());
    }

    @Test
    public void databaseExportShowsTablesAndWritesThem() throws Exception {
        // A playlist named "Road" is written in a transaction, so the export has a known row.
        DbTransactions.writeWithTransaction(app, db -> PlaylistDao.createPlaylist(app, db, "Road"));
        TestActivity test = openDebugScreen();
        View root = test.getWindow().getDecorView();
        tap(root, "Database");
        android.widget.Spinner spinner = root.findViewById(R.id.spinner2);
        int playlists = -1;
        // Finds the spinner position of TablePlaylist2 by name; it stays -1 if no such table is
        // listed.
        for (int i = 0; i < spinner.getCount(); i++) if ("TablePlaylist2".equals(spinner.getItemAtPosition(i))) playlists = i;
        spinner.setSelection(playlists);
        idle();
        // The table's rows load later, so the test waits until "Road" appears in some text.
        assertTrue(idleUntil(() -> findTextContaining(root, "Road") != null, 20000));

        tap(root, "Save");
        ShadowActivity.IntentForResult request = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        File file = new File(app.getFilesDir(), "db.txt");
        // Save asks for a document; the result hands back a file URI inside the app's files dir,
        // so the export is written where the test can read it.
        shadowOf(test).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The export is a JSON array of tables, each with table_name and an array of rows; the
        // first table must be songs, with one row per scanned song.
        org.json.JSONArray tables = new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("songs", tables.getJSONObject(0).getString("table_name"));
        assertEquals(songs.size(), tables.getJSONObject(0).getJSONArray("array").length());
        // The Road playlist must appear somewhere in the export as a title field.
        assertTrue(tables.toString().contains("\"title\":\"Road\""));
    }

    @Test
    public void openSourceNoticeLoadsItsPage() throws Exception {
        clickRow(openSettings(), "Open-source licences");
        Intent next = shadowOf(app).getNextStartedActivity();
        OpenSourceNoticeActivity notice = Robolectric.buildActivity(OpenSourceNoticeActivity.class, next).setup().get();
        assertEquals("Open Source Software Notice", notice.getTitle().toString());
        android.webkit.WebView web = notice.findViewById(R.id.webView);
        // The notice page must load from the bundled assets.
        assertEquals("file:///android_asset/www/opensource.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if the file is missing; closing it at once releases the stream.
        app.getAssets().open("www/opensource.html").close();
    }

    private static TextView findTextContaining(View view, String part) {
        // A depth-first search in child order that returns the first TextView whose text contains
        // part, or null if there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextContaining(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }
}
