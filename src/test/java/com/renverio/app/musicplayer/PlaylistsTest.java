package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.fragments.PlaylistListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 7: song playlists on the Playlists page, and the add-to-playlist check-list dialog / quick add. */
public class PlaylistsTest extends HostTest {

    // ---- helpers shared with RepeatPlaylistsTest / NowPlayingTest ----

    /** The app's singletons outlive a test in the same JVM (on a device they die with the process): start each test fresh. */
    @org.junit.Before
    public void fresh() throws Exception {
        resetApp();
    }

    public void resetApp() throws Exception {
        for (String c : new String[] {"DatabaseProvider", "database.MusicDatabase", "PreferenceStore", "playback.PlaybackManager",
                "playback.PlaybackController", "settings2.VisibilityOptions", "visibility.VisibilityCache"}) {
            Class<?> cls = Class.forName("com.renverio.app.musicplayer." + c);
            for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Rows of an earlier test still turn up in the new database file (cause not found): empty the playlist tables.
        DbTransactions.writeWithTransaction(org.robolectric.RuntimeEnvironment.getApplication(), db -> {
            for (String t : new String[] {"TablePlaylist2", "TablePlaylistItem2", "RepeatPlayList2", "RepeatPlaylistItem2", "RepeatPartItem2"}) db.delete(t, null, null);
        });
    }

    static <T extends Fragment> T findFragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null && f.getView().isShown()) return cls.cast(f);
            T inner = findFragment(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Shows main page `tab` (and sub-page `sub` of a tabbed page, -1 for none) and returns the shown fragment of the class. */
    static <T extends Fragment> T page(MainActivity a, int tab, int sub, Class<T> cls) {
        ((ViewPager) a.findViewById(R.id.mainViewPager)).setCurrentItem(tab, false);
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        if (sub >= 0) {
            ViewPager child = a.findViewById(tab == 0 ? R.id.childViewPager : R.id.childViewPager);
            for (ViewPager p : pagers(a.getWindow().getDecorView(), new ArrayList<>())) {
                if (p.getId() != R.id.mainViewPager && p.isShown() && p.getGlobalVisibleRect(new android.graphics.Rect())) p.setCurrentItem(sub, false);
            }
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return findFragment(a.getSupportFragmentManager(), cls);
    }

    private static List<ViewPager> pagers(View v, List<ViewPager> out) {
        if (v instanceof ViewPager) out.add((ViewPager) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pagers(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** A finger tap at the middle of the view (list rows take taps through a gesture detector). */
    static void tap(View v) {
        assertNotNull("view to tap", v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // lets layout and scrolling settle
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Drags the row's drag handle down by `rows` row heights (a half row more, so the row passes its neighbour). */
    static void drag(View handle, View row, int rows) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] loc = new int[2];
        handle.getLocationOnScreen(loc);
        float x = loc[0] + handle.getWidth() / 2f, y = loc[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = handle.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * (rows + 0.5f) * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + row.getHeight() * (rows + 0.5f), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void dump(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + " ");
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the latest text-input dialog: types the text (null: keeps the proposal) and presses OK or CANCEL. */
    static void answerInput(String text, boolean ok) {
        AlertDialog d = latestDialog();
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        if (text != null) edit.setText(text);
        d.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    static void popupChoose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue("menu item shown", item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** Texts of the list rows' R.id.textTitle, top to bottom. */
    static List<String> rowTitles(Fragment f) {
        RecyclerView list = f.getView().findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textTitle);
            if (t != null && t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    static View row(Fragment f, String title) {
        RecyclerView list = f.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textTitle);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    // ---- job 7 ----

    private static List<String> playlistNames(MainActivity a) {
        List<String> names = new ArrayList<>();
        DbTransactions.readWith(a, db -> { for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) names.add(p.getTitle()); });
        return names;
    }

    private PlaylistListFragment newPlaylist(MainActivity a, String name) {
        PlaylistListFragment pl = page(a, 1, 0, PlaylistListFragment.class);
        pl.getView().findViewById(R.id.createPlayList).performClick();
        idle();
        answerInput(name, true);
        return pl;
    }

    /** The song row's control row: opens it (Menu) and returns the add-to-playlist button. */
    private static View addButton(SongListFragment2 sl) {
        if (findText(sl.getView(), "Fold") == null) tap(findText(sl.getView(), "Menu"));
        return sl.getView().findViewById(R.id.button0);
    }

    /** Opens the control row of the song with the title and returns its first button (add to playlist). */
    static View addButton(Fragment f, String title) {
        RecyclerView list = f.getView().findViewById(R.id.list);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount() - 1; i++) {
                View b = list.getChildAt(i + 1).findViewById(R.id.button0);
                if (list.getChildAt(i) == row(f, title) && b != null) return b;
            }
            if (pass == 0) tap(row(f, title).findViewById(R.id.btnSettings));
        }
        return null;
    }

    @Test
    public void createAddOpenAndRemoveASong() throws Exception {
        MainActivity a = launch();
        PlaylistListFragment pl = newPlaylist(a, null);
        assertEquals(List.of("PlayList 1"), rowTitles(pl));

        // Song row -> Add to playlist: quick add to the last used (here the only) playlist.
        SongListFragment2 sl = page(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl));
        assertEquals("Saved to the recent playlist (PlayList 1)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(1L), PlaylistDao.getPlaylistIdsForSong(a, 1));

        // Open the playlist: its song shows under it.
        pl = page(a, 1, 0, PlaylistListFragment.class);
        tap(row(pl, "PlayList 1"));
        assertNotNull(findText(pl.getView(), "City Lights"));

        // The song is in a playlist now, so the button opens the check-list with it ticked; untick and close removes it.
        sl = page(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl));
        AlertDialog d = latestDialog();
        View dialogRow = findText(d.getWindow().getDecorView(), "PlayList 1");
        View check = ((View) dialogRow.getParent().getParent()).findViewById(R.id.checkBox);
        assertTrue(((android.widget.CheckBox) check).isChecked());
        tap(dialogRow);
        d.dismiss();
        idle();
        assertEquals(List.of(), PlaylistDao.getPlaylistIdsForSong(a, 1));
        pl = page(a, 1, 0, PlaylistListFragment.class);
        assertNull(findText(pl.getView(), "City Lights"));
    }

    @Test
    public void renameSortReorderAndDeletePlaylists() throws Exception {
        MainActivity a = launch();
        newPlaylist(a, "B list");
        newPlaylist(a, "A list");
        PlaylistListFragment pl = newPlaylist(a, "C list");
        assertEquals(List.of("B list", "A list", "C list"), rowTitles(pl));

        tap(row(pl, "C list").findViewById(R.id.img_rename_btn));
        answerInput("Zed", true);
        assertEquals(List.of("B list", "A list", "Zed"), rowTitles(pl));

        pl.getView().findViewById(R.id._sortBtn).performClick();
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Zed", "B list", "A list"), rowTitles(pl));
        assertEquals(List.of("Zed", "B list", "A list"), playlistNames(a));

        pl.getView().findViewById(R.id._changeOrder).performClick();
        idle();
        drag(row(pl, "Zed").findViewById(R.id.btn_drag), row(pl, "Zed"), 1);
        assertEquals(List.of("B list", "Zed", "A list"), rowTitles(pl));
        assertEquals(List.of("B list", "Zed", "A list"), playlistNames(a));
        pl.getView().findViewById(R.id.closeBtnInChangeOrder).performClick();
        idle();

        pl.getView().findViewById(R.id._selectAllLayout).performClick();
        idle();
        tap(row(pl, "Zed"));
        pl.getView().findViewById(R.id.editBtn).performClick();
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("B list", "A list"), rowTitles(pl));
        assertEquals(List.of("B list", "A list"), playlistNames(a));
    }

    @Test
    public void checkListNewPlaylistQuickAddToLastUsedAndSongsOfAnOpenPlaylist() throws Exception {
        MainActivity a = launch();
        newPlaylist(a, "First");

        // The song is in no playlist, but no playlist was used yet: quick add goes to the first one.
        SongListFragment2 sl = page(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl, "Night Walk"));
        assertEquals("Saved to the recent playlist (First)", ShadowToast.getTextOfLatestToast());

        // Now in a playlist: the check-list opens. A refused "New playlist" creates nothing; a named one is created ticked.
        tap(addButton(sl, "Night Walk"));
        AlertDialog d = latestDialog();
        d.findViewById(R.id.idNewPlaylist).performClick();
        idle();
        answerInput(null, false);
        assertEquals(List.of("First"), playlistNames(a));
        d.findViewById(R.id.idNewPlaylist).performClick();
        idle();
        answerInput("Second", true);
        assertEquals(List.of("First", "Second"), playlistNames(a));
        // The new playlist is ticked alone; tick "First" again to keep the song there.
        android.widget.CheckBox firstBox = ((View) findText(d.getWindow().getDecorView(), "First").getParent().getParent()).findViewById(R.id.checkBox);
        assertFalse(firstBox.isChecked());
        tap(findText(d.getWindow().getDecorView(), "First"));
        d.dismiss();
        idle();
        long first = DbTransactionsIds.id(a, "First"), second = DbTransactionsIds.id(a, "Second");
        assertEquals(List.of(first, second), sorted(PlaylistDao.getPlaylistIdsForSong(a, 3)));

        // Quick add of another song goes to the last used playlist, not to the first.
        tap(addButton(sl, "City Lights"));
        assertEquals("Saved to the recent playlist (Second)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(second), PlaylistDao.getPlaylistIdsForSong(a, 1));

        // Open "Second": sort its songs, then remove one of them through selection.
        PlaylistListFragment pl = page(a, 1, 0, PlaylistListFragment.class);
        tap(row(pl, "Second"));
        pl.getView().findViewById(R.id._sortBtn).performClick();
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Second", "Night Walk", "City Lights"), rowTitles(pl));
        pl.getView().findViewById(R.id._selectAllLayout).performClick();
        idle();
        tap(row(pl, "Night Walk"));
        pl.getView().findViewById(R.id.editBtn).performClick();
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("Second", "City Lights"), rowTitles(pl));
        assertEquals(List.of(first), PlaylistDao.getPlaylistIdsForSong(a, 3));
    }

    private static List<Long> sorted(List<Long> l) {
        List<Long> c = new ArrayList<>(l);
        java.util.Collections.sort(c);
        return c;
    }

    private static class DbTransactionsIds {
        static long id(MainActivity a, String title) {
            long[] id = {-1};
            DbTransactions.readWith(a, db -> { for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) if (p.getTitle().equals(title)) id[0] = p.getId(); });
            return id[0];
        }
    }
}
