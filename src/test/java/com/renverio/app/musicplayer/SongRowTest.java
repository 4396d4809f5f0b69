package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.songlist.SongActions;
import com.renverio.app.musicplayer.visibility.VisibilityCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Job 5: the song row's control row (the row's Menu button). Also holds the touch helpers the list tests share. */
public class SongRowTest extends HostTest {

    // ---- helpers shared by SelectionTest, FavoritesTest, RepeatPartsPageTest ----

    /**
     * The app's lazily made singletons outlive a test in the same Robolectric sandbox while the app's files are new per
     * test (a new process on a device): the next test would read the last test's database. They are dropped here.
     */
    @org.junit.Before
    public void newProcess() {
        for (Class<?> c : new Class<?>[]{DatabaseProvider.class, PreferenceStore.class,
                com.renverio.app.musicplayer.visibility.VisibilityCache.class, com.renverio.app.musicplayer.settings2.VisibilityOptions.class,
                com.renverio.app.musicplayer.playback.PlaybackManager.class, com.renverio.app.musicplayer.playback.PlaybackController.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "instance", null);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(com.renverio.app.musicplayer.database.MusicDatabase.class, "mInstance", null);
        com.renverio.app.musicplayer.songlist.SongModel.getInstance().invalidate();
    }

    static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    /** Ends the test's activities, so their lists stop listening to the app-wide notifiers the next test uses. */
    @org.junit.After
    public void endActivities() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> c : started) {
            try { c.pause().stop().destroy(); } catch (RuntimeException e) { /* already ended */ }
        }
        started.clear();
        idle();
    }

    static MainActivity start() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /** A finger on the view's centre: the list's gesture detector sees it as a user's tap (or long press). */
    static void touch(View v, boolean longPress) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A user's next tap comes later than the double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void tap(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull("no shown text " + text, v);
        touch(v, false);
    }

    /** The row (song, part or card) whose title is the text. */
    static View row(View root, String title) {
        View v = findText(root, title);
        assertNotNull("no row " + title, v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The shown view of the first added fragment of that class (pages are nested in the tab fragments). */
    static View page(MainActivity a, Class<? extends Fragment> cls) {
        Fragment f = find(a.getSupportFragmentManager(), cls);
        assertNotNull("no page " + cls.getSimpleName(), f);
        return f.getView();
    }

    /** Taps the main tab with that label, then returns the page's view. */
    static View openPage(MainActivity a, String tab, Class<? extends Fragment> cls) {
        ((View) findText(a.getWindow().getDecorView(), tab).getParent()).performClick();
        // The pager scrolls to the page as the screen is drawn.
        View root = a.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
        idle();
        return page(a, cls);
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    static void menu(int itemId) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
        idle();
    }

    /** The topmost showing dialog, or null. */
    static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    static void clickInDialog(String text) {
        TextView v = findText(dialog().getWindow().getDecorView(), text);
        assertNotNull("no dialog text " + text, v);
        v.performClick();
        idle();
    }

    static void openControls(View root, String title) {
        touch(row(root, title).findViewById(R.id.btnSettings), false);
    }

    /** The control row shown under the song's row. */
    static View controls(View root, String title) {
        View songRow = row(root, title);
        RecyclerView list = (RecyclerView) songRow.getParent();
        return list.getChildAt(list.indexOfChild(songRow) + 1);
    }

    /** Auto generate on a song row (the waveform is read on worker threads); true once its part row shows. */
    static boolean autoGenerate(View root, String title) throws InterruptedException {
        openControls(root, title);
        touch(findText(controls(root, title), "Auto generate"), false);
        return idleUntil(() -> findText(root, "00:00") != null, 10000);
    }

    // ---- tests ----

    @Test
    public void controlRowButtonsDoWhatTheirLabelsSay() throws Exception {
        MainActivity a = start();
        View root = a.getWindow().getDecorView();
        long id = songId("City Lights");
        openControls(root, "City Lights");

        tap(root, "Web search");
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("City Lights Sample Trio", search.getStringExtra(SearchManager.QUERY));

        tap(root, "Hide");
        assertFalse(VisibilityCache.getInstance(a).isVisible(id));
        assertNotNull(findText(row(root, "City Lights"), "Hidden"));
        tap(root, "Show");
        assertTrue(VisibilityCache.getInstance(a).isVisible(id));
        assertNull(findText(row(root, "City Lights"), "Hidden"));
        assertNotNull(findText(root, "Hide"));

        touch(root.findViewById(R.id.favorite), false);
        assertTrue(SongActions.isFlagged(a, id));
        assertTrue(root.findViewById(R.id.imageFavoriteOn).isShown());

        tap(root, "Add to playlist");
        assertNotNull(dialog());
        dialog().dismiss();

        tap(root, "Edit repeat part");
        clickInDialog("Advanced mode");
        assertEquals("com.renverio.app.musicplayer.v2.repeatedit.SoundEditActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteFileAsksFirst() throws Exception {
        MainActivity a = start();
        View root = a.getWindow().getDecorView();
        File file = songs.stream().filter(s -> s.file.getName().startsWith("night")).findFirst().get().file;

        openControls(root, "Night Walk");
        tap(root, "Delete file");
        clickInDialog("CANCEL");
        assertTrue(file.exists());
        assertNotNull(findText(root, "Night Walk"));

        tap(root, "Delete file");
        clickInDialog("OK");
        assertFalse(file.exists());
        assertEquals(a.getString(R.string.file_has_been_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(findText(page(a, com.renverio.app.musicplayer.fragments.SongListFragment2.class), "Night Walk"));
    }

    @Test
    public void autoGeneratedPartCanBeRenamedAndDeleted() throws Exception {
        MainActivity a = start();
        View root = a.getWindow().getDecorView();
        long id = songId("Morning Scale");
        assertTrue(autoGenerate(root, "Morning Scale"));
        assertEquals(1, RepeatPartDao.getRepeatPartsForSong(a, id).size());

        // The part's own control row: Add to playlist, Rename, Delete.
        touch(row(root, "00:00").findViewById(R.id.btnSettings), false);
        tap(root, "Rename");
        assertNotNull(dialog());
        dialog().dismiss();
        tap(root, "Delete");
        assertEquals(0, RepeatPartDao.getRepeatPartsForSong(a, id).size());
        assertNull(findText(root, "00:00"));
    }

    /** The song's MediaStore id (the app's song key). */
    static long songId(String title) {
        try (android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
