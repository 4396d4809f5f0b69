/*
 * Checks the main window under Robolectric: the storage permission gate, the tab pages, the action
 * bar buttons, the mini player and the quit prompt. Service requests are read one intent at a time
 * from the shadow application, and where real playback is needed the intent is handed by hand to
 * an HMediaService built by Robolectric, whose effect is read back from the NowPlaying singleton.
 * Several tests start a second activity to check that the page index, the dismissed feature dot
 * and the quit prompt choice carry over between starts.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine;
import com.renverio.app.musicplayer.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main window (permission gate, action bar, pages, mini player, quit prompt). */
public class MainWindowTest extends HostTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call removes one intent from the shadow's started-service queue; null means none
     * remain.
     */
    static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void tapSongPlaysAndMiniPlayerFollows() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View root = main.get().getWindow().getDecorView();
        // The title of the third song, read from its media store values, picks the row to tap.
        String title = songs.get(2).values.getAsString(MediaStore.Audio.Media.TITLE);
        tap(row(root, title));
        idle();
        Intent play = nextService();
        assertEquals("com.renverio.playforce", play.getAction());
        // The play intent is delivered by hand as start id 1, and idleUntil then waits, with a
        // limit of 20000, until NowPlaying reports progress.
        org.robolectric.android.controller.ServiceController<HMediaService> service = Robolectric.buildService(HMediaService.class, play).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> NowPlaying.getInstance().progress > 0, 20000));
        assertEquals(title, NowPlaying.getInstance().title);

        MiniPlayer mini = root.findViewById(R.id.miniPlayController);
        assertTrue(mini.isShown());
        assertEquals(title, ((TextView) mini.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(mini.findViewById(R.id.imgPause).isShown());

        // Drains every earlier service intent so the next nextService call returns the one the
        // following tap causes.
        while (nextService() != null) { }
        tap(mini.findViewById(R.id.nextSong));
        assertEquals("com.renverio.nextsong", nextService().getAction());
        tap(mini.findViewById(R.id.prevSong));
        assertEquals("com.renverio.prevsong", nextService().getAction());
        // A touch on Pause pauses the song and shows Play; a second touch resumes.
        tap(mini.findViewById(R.id.playPauseButton));
        Intent pause = nextService();
        assertEquals("com.renverio.pause", pause.getAction());
        // Each state change needs its intent fed to the same service with a rising start id; the
        // mini player is then polled until it shows Play.
        service.withIntent(pause).startCommand(0, 2);
        assertTrue(idleUntil(() -> mini.findViewById(R.id.imgPlay).isShown(), 20000));
        assertEquals(PlaybackStateMachine.MediaState.MEDIA_STATE_PAUSE, NowPlaying.getInstance().playState);
        tap(mini.findViewById(R.id.playPauseButton));
        Intent resume = nextService();
        // Resuming sends the justplay action, not the playforce action used to start a song.
        assertEquals("com.renverio.justplay", resume.getAction());
        service.withIntent(resume).startCommand(0, 3);
        assertTrue(idleUntil(() -> mini.findViewById(R.id.imgPause).isShown(), 20000));
        tap(mini.findViewById(R.id.stopButton));
        Intent close = nextService();
        assertEquals("com.renverio.close", close.getAction());
        service.withIntent(close).startCommand(0, 4);
        // The close intent is checked through NowPlaying reaching the stop state.
        assertTrue(idleUntil(() -> NowPlaying.getInstance().playState == PlaybackStateMachine.MediaState.MEDIA_STATE_STOP, 20000));

        tap(mini.findViewById(R.id.textTitle));   // the song's title opens the player
        assertEquals(PlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void permissionGateDeniedFinishesGrantedBuildsPages() {
        // Both storage permissions are denied so that setup stops at the permission request.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request uses code 1, and no main pager exists while the answer is pending.
        assertEquals(1, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertNull(denied.findViewById(R.id.mainViewPager));
        // A denied answer finishes the activity.
        denied.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A granted answer builds the five tabs and lists the first song's title.
        granted.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(granted.isFinishing());
        assertEquals(5, ((TabLayout) granted.findViewById(R.id.tabLayout)).getTabCount());
        assertNotNull(findText(granted.getWindow().getDecorView(), songs.get(0).values.getAsString(MediaStore.Audio.Media.TITLE)));
    }

    @Test
    public void pageIndexKeptAcrossRestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        TabLayout tabs = first.get().findViewById(R.id.tabLayout);
        // Selecting tab 2 moves the main pager to page 2.
        tabs.getTabAt(2).view.performClick();
        idle();
        assertEquals(2, ((ViewPager) first.get().findViewById(R.id.mainViewPager)).getCurrentItem());
        // A full teardown lets the second start restore the saved page index.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(2, ((ViewPager) second.findViewById(R.id.mainViewPager)).getCurrentItem());
        assertEquals(2, ((TabLayout) second.findViewById(R.id.tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void actionBarOpensSearchAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View bar = main.getWindow().getDecorView();
        bar.findViewById(R.id.searchButton).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        View dot = bar.findViewById(R.id.new_feature_indicator);
        // The new feature dot is shown before Settings is opened and hidden after.
        assertTrue(dot.isShown());
        bar.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dot.isShown());
        // The dot stays dismissed on the next start.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.getWindow().getDecorView().findViewById(R.id.new_feature_indicator).isShown());
    }

    @Test
    public void backAsksBeforeQuittingUntilDontAskAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The first back press shows the quit prompt instead of finishing.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), app().getString(R.string.are_you_sure_you_want_to_quit_application)));
        // The negative button dismisses the prompt and keeps the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // On the next start back finishes at once; the latest dialog is still the earlier one, so
        // no new prompt appeared.
        next.onBackPressed();
        assertTrue(next.isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
