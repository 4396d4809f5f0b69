package com.renverio.app.musicplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renverio.app.musicplayer.host.DeviceEqualizer;
import com.renverio.app.musicplayer.host.HostMedia;
import com.renverio.app.musicplayer.host.MusicFolder;
import com.renverio.app.musicplayer.host.ShadowTimedMediaExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: each test starts as a fresh process of the app would (its singletons dropped), the host's part of the
 * start (media provider over stubs/music, storage permission), the activities it opened are ended after it; and the user's
 * gestures and view look-ups the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTimedMediaExtractor.class, DeviceEqualizer.class}, qualifiers = "w360dp-h640dp")
public abstract class HostTest {

    protected List<MusicFolder.Song> songs;

    /** The activities of the running test, with their last lifecycle state. */
    private static final Map<Activity, String> activities = new LinkedHashMap<>();

    @Before
    public void installHost() throws Exception {
        resetProcess();
        songs = HostMedia.install(HostMedia.musicDir());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activities.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { activities.put(a, "created"); }
            public void onActivityStarted(Activity a) { activities.put(a, "started"); }
            public void onActivityResumed(Activity a) { activities.put(a, "resumed"); }
            public void onActivityPaused(Activity a) { activities.put(a, "started"); }
            public void onActivityStopped(Activity a) { activities.put(a, "created"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { activities.remove(a); }
        });
    }

    /**
     * The sandbox keeps the app's static state from test to test, each part holding an earlier test's application (its
     * data folder, database and media provider are gone): drop it, as a new process starts without it.
     */
    static void resetProcess() {
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, com.renverio.app.musicplayer.equalizer.EqualizerManager.class,
                com.renverio.app.musicplayer.settings2.VisibilityOptions.class, com.renverio.app.musicplayer.images.AlbumArtLoader.class,
                com.renverio.app.musicplayer.playback.PlaybackManager.class, com.renverio.app.musicplayer.playback.PlaybackController.class,
                com.renverio.app.musicplayer.visibility.VisibilityCache.class, DatabaseProvider.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(com.renverio.app.musicplayer.playback2.NowPlaying.class, "instance",
                ReflectionHelpers.callConstructor(com.renverio.app.musicplayer.playback2.NowPlaying.class));
        ReflectionHelpers.setStaticField(com.renverio.app.musicplayer.database.MusicDatabase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        com.renverio.app.musicplayer.songlist.SongModel.getInstance().invalidate();
        // The app-wide notifiers would still call the lists of the earlier tests.
        for (Object notifier : new Object[]{com.renverio.app.musicplayer.playlist.event.PlaylistNotifier.getInstance(),
                com.renverio.app.musicplayer.playlist.event.SongEventNotifier.getInstance(),
                com.renverio.app.musicplayer.playlist.event.PlaylistFolderNotifier.getInstance()}) {
            clearListeners(ReflectionHelpers.getField(notifier, "listeners"));
        }
        for (Class<?> c : new Class<?>[]{com.renverio.app.musicplayer.events.ListChangeNotifier.class, com.renverio.app.musicplayer.events.ItemChangeNotifier.class,
                com.renverio.app.musicplayer.events.PlaylistChangeNotifier.class, com.renverio.app.musicplayer.events.PositionBroadcaster.class}) {
            clearListeners(ReflectionHelpers.getStaticField(c, "listeners"));
        }
    }

    private static void clearListeners(Object listenerList) {
        ((List<?>) ReflectionHelpers.getField(listenerList, "listeners")).clear();
    }

    /** Ends the activities the test opened (newest first), so their fragments stop listening to the app-wide notifiers. */
    @After
    public void closeActivities() {
        List<Activity> open = new ArrayList<>(activities.keySet());
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity a = open.get(i);
            try {
                if ("resumed".equals(activities.get(a))) InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
                if ("started".equals(activities.get(a))) InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException e) { /* an activity that fails to end does not fail the test */ }
        }
        activities.clear();
        idle();
    }

    // ---- time ----

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass on the main looper (its delayed messages run). */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it); false after the timeout. */
    protected static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets a second pass while the screen is drawn, so the pagers' smooth scrolls run to their end. */
    static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            idleFor(50);
            root.draw(canvas);
        }
        idle();
    }

    // ---- the user's gestures ----

    /**
     * A finger on the view's centre held for the time given, sent to its window (list rows take taps and long presses
     * through gesture detectors). Layout settles first; a user's next touch comes later than the double-tap timeout.
     */
    static void touch(View v, long holdMs) {
        assertNotNull("view to touch", v);
        idleFor(300);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(holdMs);
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idleFor(400);
    }

    static void tap(View v) {
        touch(v, 50);
    }

    static void longPress(View v) {
        touch(v, 1000);
    }

    /** Taps the shown text. */
    static void tap(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull("no shown text " + text, v);
        tap(v);
    }

    /** Drags the list row by its handle down by `rows` row heights, a half row more so it passes its neighbour. */
    static void dragRow(View handle, int rows) {
        View row = handle;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        idleFor(100);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View root = handle.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = rows * 8 + 4;
        for (int i = 1; i <= steps; i++) {
            idleFor(20);
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + row.getHeight() * i / 8f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.getHeight() * steps / 8f, 0));
        idleFor(1000);
    }

    /** Chooses the item of the latest popup menu. */
    static void popupChoose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    // ---- dialogs ----

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The topmost showing dialog, or null. */
    static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    /** Clicks the text (a button or a list entry) of the topmost showing dialog. */
    static void clickInDialog(String text) {
        TextView v = findText(dialog().getWindow().getDecorView(), text);
        assertNotNull("no dialog text " + text, v);
        v.performClick();
        idle();
    }

    /** Answers the latest text-input dialog: types the text (null: keeps the proposal) and presses OK or CANCEL. */
    static void answerInput(String text, boolean ok) {
        AlertDialog d = latestDialog();
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        if (text != null) edit.setText(text);
        d.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // ---- look-ups ----

    /** The first shown view whose text is the given one, or null. */
    protected static TextView findText(View view, CharSequence text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the class in the tree, or null. */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (child of the RecyclerView) that shows the text. */
    static View row(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no row " + text, v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The shown texts with id textTitle of the rows of the page's list (R.id.list), top to bottom. */
    static List<String> listTitles(View page) {
        RecyclerView list = page.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textTitle);
            if (t != null && t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    /** Starts MainActivity as the launcher does. */
    static MainActivity launchMain() {
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static <T extends Fragment> T shownFragment(FragmentActivity a, Class<T> cls) {
        return shownFragment(a.getSupportFragmentManager(), cls);
    }

    /** The first fragment of the class (nested ones too) whose view is shown, or null. */
    static <T extends Fragment> T shownFragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null && f.getView().isShown()) return cls.cast(f);
            T inner = shownFragment(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Taps main tab `tab` and then, on a tabbed page, its sub tab `sub` (-1: none), as a user would; returns the shown
     * fragment of the class.
     */
    static <T extends Fragment> T openPage(FragmentActivity a, int tab, int sub, Class<T> cls) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).view.performClick();
        settle(a);
        if (sub >= 0) {
            ViewPager main = a.findViewById(R.id.mainViewPager);
            View page = null;
            for (int i = 0; i < main.getChildCount(); i++) {
                View child = main.getChildAt(i);
                if (child.getLeft() - main.getScrollX() == 0 && child.findViewById(R.id.playListSubTab) != null) page = child;
            }
            ((TabLayout) page.findViewById(R.id.playListSubTab)).getTabAt(sub).view.performClick();
            settle(a);
        }
        T f = shownFragment(a, cls);
        assertNotNull("no page " + cls.getSimpleName(), f);
        return f;
    }
}
