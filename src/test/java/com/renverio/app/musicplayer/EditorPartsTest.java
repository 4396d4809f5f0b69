package com.renverio.app.musicplayer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.v2.repeatedit.SoundEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/** Parts saved in the editor, in its parts list and on the Repeat parts page. */
public class EditorPartsTest extends HostTest {

    private static List<PlaylistEntry> parts(SoundEditActivity ed) {
        return RepeatPartDao.getRepeatPartsForSong(ed, ed.getIntent().getLongExtra("SONG_ID", -1));
    }

    /** Save > Save as new stores the A-B part; it shows in the editor's list and on the Repeat parts page. */
    @Test
    public void saveAsNewShowsInListAndOnRepeatPartsPage() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 2);
        EditorTest.clickEditRepeat("Night Walk");
        SoundEditActivity ed = EditorTest.startEditor();
        ed.findViewById(R.id.textTime).performClick();          // typed times: A 1 s, B 2 s
        android.app.Dialog typed = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        typed.findViewById(R.id.time_b_part).findViewById(R.id.plus_Sec).performClick();
        typed.findViewById(R.id.time_b_part).findViewById(R.id.plus_Sec).performClick();
        typed.findViewById(R.id.time_a_part).findViewById(R.id.plus_Sec).performClick();
        typed.dismiss();
        EditorTest.pump();
        NowPlaying np = NowPlaying.getInstance();
        long a = np.seekRange.startUs, b = np.seekRange.endUs;
        assertEquals(1_000_000, a);
        assertEquals(2_000_000, b);

        ed.findViewById(R.id.save_edit).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse("overwrite needs a saved part", menu.getMenu().findItem(R.id.menu_edit_overwrite).isEnabled());
        menu.getMenu().performIdentifierAction(R.id.menu_edit_save_new, 0);
        idle();
        List<PlaylistEntry> saved = parts(ed);
        assertEquals(1, saved.size());
        assertEquals(a, saved.get(0).getStartTime());
        assertEquals(b, saved.get(0).getEndTime());
        assertNotNull("listed in the editor", findText(ed.getWindow().getDecorView(), saved.get(0).getName()));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View root = main.get().getWindow().getDecorView();
        findText(root, "Repeat parts").performClick();
        idle();
        assertNotNull("song on the Repeat parts page", findText(root, "Night Walk"));
    }

    /** Auto generate makes parts of the loud sections; with no waveform shown it loads the data first. */
    @Test
    public void autoGenerateMakesPartsOfLoudSections() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 2);
        EditorTest.clickEditRepeat("Morning Scale");
        SoundEditActivity ed = EditorTest.startEditor();
        assertNull(ed.getPendingSong());
        ed.findViewById(R.id.btnAutoGen).performClick();
        assertTrue(idleUntil(() -> !parts(ed).isEmpty(), 20000));
        List<PlaylistEntry> made = parts(ed);
        for (PlaylistEntry p : made) assertTrue(p.getEndTime() > p.getStartTime());
        assertTrue("last section reaches the loud end", made.get(made.size() - 1).getEndTime() > 2_500_000);

        SoundEditActivity mp3 = open("City Lights", 1);       // an MP3, its waveform decoded by the segment threads
        mp3.findViewById(R.id.btnAutoGen).performClick();
        assertTrue(idleUntil(() -> !parts(mp3).isEmpty(), 20000));
    }

    /** The View menu hides the seek and A/B buttons and keeps the choices on reopen; back asks before leaving, Yes leaves. */
    @Test
    public void viewMenuToggleAndExitConfirm() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 2);
        EditorTest.clickEditRepeat("Morning Scale");
        SoundEditActivity ed = EditorTest.startEditor();
        findText(ed.getWindow().getDecorView(), "View").performClick();
        PopupMenu view = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse("zoom needs the waveform", view.getMenu().findItem(R.id.zoomIn).isEnabled());
        view.getMenu().performIdentifierAction(R.id.show_seek_buttons, 0);
        assertEquals(View.GONE, ed.findViewById(R.id.seek_buttons).getVisibility());
        assertFalse(PrefsHelper.getBoolean(ed, "SOUND_EDIT_IS_SHOW_SEEK_BUTTONS", true));
        view.getMenu().performIdentifierAction(R.id.show_ab_set_buttons, 0);
        assertEquals(View.GONE, ed.findViewById(R.id.layout_ab_set_buttons).getVisibility());

        ed.onBackPressed();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(ed.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ed.isFinishing());

        // Opened again: the hidden A/B buttons stay hidden until the View menu shows them.
        SoundEditActivity again = open("Morning Scale", 2);
        assertEquals(View.GONE, again.findViewById(R.id.layout_ab_set_buttons).getVisibility());
        tap(findText(again.getWindow().getDecorView(), "View"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.show_ab_set_buttons).isChecked());
        menu.getMenu().performIdentifierAction(R.id.show_ab_set_buttons, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_ab_set_buttons).getVisibility());
    }

    /** Opens the editor on the song in the mode (1 waveform, 2 simple) and waits for its duration. */
    @org.junit.After
    public void stopPlayback() throws InterruptedException {
        EditorTest.endPlayback();
    }

    static SoundEditActivity open(String title, int mode) throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", mode);
        EditorTest.clickEditRepeat(title);
        return EditorTest.startEditor();
    }

    /** The typed-times dialog: presses A's and B's seconds plus (negative: minus) the given times, then closes it. */
    static void typed(SoundEditActivity ed, int a, int b) {
        ed.findViewById(R.id.textTime).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < Math.abs(a); i++) d.findViewById(R.id.time_a_part).findViewById(a > 0 ? R.id.plus_Sec : R.id.min_Sec).performClick();
        for (int i = 0; i < Math.abs(b); i++) d.findViewById(R.id.time_b_part).findViewById(b > 0 ? R.id.plus_Sec : R.id.min_Sec).performClick();
        d.dismiss();
        EditorTest.pump();
    }

    /** Save > the item; false when it is disabled. */
    static boolean save(SoundEditActivity ed, int item) {
        ed.findViewById(R.id.save_edit).performClick();
        android.view.MenuItem m = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item);
        if (!m.isEnabled()) return false;
        popupChoose(item);
        EditorTest.pump();
        return true;
    }

    static String ranges(List<PlaylistEntry> parts) {
        List<String> out = new java.util.ArrayList<>();
        for (PlaylistEntry p : parts) out.add(p.getName() + " " + p.getStartTime() / 1000 + "-" + p.getEndTime() / 1000);
        java.util.Collections.sort(out);
        return out.toString();
    }

    /** A part played from the list, moved and saved over; then split, which keeps the cut-off ends as new parts. */
    @Test
    public void overwriteAndSplitAPlayedPart() throws Exception {
        SoundEditActivity ed = open("Night Walk", 2);
        typed(ed, -1, 4);
        assertTrue(save(ed, R.id.menu_edit_save_new));
        View root = ed.getWindow().getDecorView();
        tap(row(ed.findViewById(R.id.list), "Repeat"));                            // plays the part: its range is the one edited
        EditorTest.pump();
        assertTrue("the played part ends at 4 s", idleUntil(() -> NowPlaying.getInstance().seekRange.endUs == 4_000_000, 20000));
        assertFalse("nothing changed yet", save(ed, R.id.menu_edit_overwrite));
        typed(ed, 1, 0);
        assertTrue(save(ed, R.id.menu_edit_overwrite));
        assertEquals("[Repeat 1000-4000]", ranges(parts(ed)));
        // The typed-times dialog opens on the playing range, which follows the saved part.
        assertTrue(idleUntil(() -> NowPlaying.getInstance().seekRange.startUs == 1_000_000 && NowPlaying.getInstance().seekRange.endUs == 4_000_000, 20000));
        typed(ed, 1, -1);                                      // A 2 s, B 3 s
        assertTrue(save(ed, R.id.menu_edit_split));
        assertEquals("[Repeat 2000-3000, Split 1000-2000, split 3000-4000]", ranges(parts(ed)));
        assertEquals("rows in the list", 3, ((RecyclerView) root.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** The parts list plays a part, reorders by drag, merges the selected parts, renames, adds to a repeat playlist and deletes. */
    @Test
    public void partsListPlaysMergesRenamesAddsAndDeletes() throws Exception {
        SoundEditActivity ed = open("Morning Scale", 2);
        typed(ed, -1, 1);
        save(ed, R.id.menu_edit_save_new);                    // 0-1 s
        typed(ed, 1, 1);
        save(ed, R.id.menu_edit_save_new);                    // 1-2 s
        View list = ed.findViewById(R.id.list);
        tap(row(list, "00:02"));                              // plays the second part
        EditorTest.pump();
        NowPlaying np = NowPlaying.getInstance();
        assertEquals(1_000_000, np.seekRange.startUs);
        assertEquals(2_000_000, np.seekRange.endUs);

        RecyclerView rv = (RecyclerView) list;
        tap(ed.findViewById(R.id._changeOrder));              // Order: the first row dragged below the second
        rv.scrollToPosition(0);
        idle();
        dragRow(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_drag), 1);
        settle(ed);                                           // a frame drawn after the drop, as on a device
        tap(ed.findViewById(R.id.closeBtnInChangeOrder));
        assertEquals(1_000_000, parts(ed).get(0).getStartTime());

        tap(ed.getWindow().getDecorView(), "Edit");           // Merge, then pick the rows and confirm
        popupChoose(R.id.menu_item_merge_selected_item);
        for (int p = 0; p < 2; p++) {                         // two rows in select mode need a scroll on a small screen
            rv.scrollToPosition(p);
            idle();
            tap(rv.findViewHolderForAdapterPosition(p).itemView);
        }
        tap(ed.getWindow().getDecorView(), "OK");
        assertEquals("[Repeat 0-2000]", ranges(parts(ed)));

        rv.scrollToPosition(0);
        idle();
        tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSettings));
        rv.scrollToPosition(1);
        tap(list, "Rename");
        answerInput("Intro", true);
        assertEquals("Intro", parts(ed).get(0).getName());
        assertNotNull(findText(list, "Intro"));
        rv.scrollToPosition(1);
        tap(list, "Add to playlist");
        dialog().findViewById(R.id.idNewPlaylist).performClick();
        idle();
        answerInput(null, true);
        dialog().dismiss();
        idle();
        assertEquals(1, com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao.getRepeatPlaylistNamesForPart(ed, parts(ed).get(0).getId()).size());
        rv.scrollToPosition(1);
        tap(list, "Delete");
        assertTrue(parts(ed).isEmpty());
    }
}
