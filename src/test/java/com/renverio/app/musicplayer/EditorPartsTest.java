package com.renverio.app.musicplayer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.PopupMenu;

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

/** Jobs 24-25: parts saved in the editor, in its parts list and on the Repeat parts page. A taller screen, so the list has room. */
@Config(qualifiers = "w360dp-h1000dp")
public class EditorPartsTest extends HostTest {

    private static List<PlaylistEntry> parts(SoundEditActivity ed) {
        return RepeatPartDao.getRepeatPartsForSong(ed, ed.getIntent().getLongExtra("SONG_ID", -1));
    }

    /** Job 24: Save > Save as new stores the A-B part; it shows in the editor's list and on the Repeat parts page. */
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

    /** Job 24: Auto generate makes parts of the loud sections; with no waveform shown it loads the data first. */
    @Test
    public void autoGenerateMakesPartsOfLoudSections() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 2);
        EditorTest.clickEditRepeat("Morning Scale");
        SoundEditActivity ed = EditorTest.startEditor();
        assertNull(ed.getPendingSong());
        ed.findViewById(R.id.btnAutoGen).performClick();
        assertTrue(idleUntil(() -> !parts(ed).isEmpty(), 10000));
        List<PlaylistEntry> made = parts(ed);
        for (PlaylistEntry p : made) assertTrue(p.getEndTime() > p.getStartTime());
        assertTrue("last section reaches the loud end", made.get(made.size() - 1).getEndTime() > 2_500_000);
    }

    /** Job 25: the View menu hides the seek buttons and keeps the choice; back asks before leaving, Yes leaves. */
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

        ed.onBackPressed();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(ed.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ed.isFinishing());
    }
}
