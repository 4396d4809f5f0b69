/*
 * Exercises selection mode on the songs list shown by SongListFragment2. A long press or the
 * "Select" button starts the mode, and each tap then toggles a row's check box. The "Actions",
 * "All" and "Edit" popups apply bulk actions to the checked rows. Hidden state is read back
 * through VisibilityCache. An "Edit" action can also be chosen before any row is checked; it then
 * runs only when OK is pressed. After each action or cancel the list returns to normal mode.
 */
package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.SongRowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.renverio.app.musicplayer.fragments.SongListFragment2;
import com.renverio.app.musicplayer.visibility.VisibilityCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Selection mode on the songs list, the bulk actions, the view filter. */
public class SelectionTest extends HostTest {

    /**
     * The full song set these tests expect on the list; checkedCount looks only at these titles.
     */
    static final String[] TITLES = {"City Lights", "Morning Scale", "Night Walk", "Plucked String"};

    /**
     * A box counts only when it is both shown and checked, so in normal mode, where boxes are
     * hidden, every row reads as unchecked.
     */
    static boolean checked(View list, String title) {
        CheckBox box = row(list, title).findViewById(R.id.checkBox);
        return box.isShown() && box.isChecked();
    }

    /**
     * Counts over TITLES, for example 4 after select all, or 3 after inverting a selection of one.
     */
    static int checkedCount(View list) {
        int n = 0;
        for (String t : TITLES) if (checked(list, t)) n++;
        return n;
    }

    @Test
    public void longPressSelectsAndActionsHideTheSelection() throws Exception {
        MainActivity a = launchMain();
        View list = shownFragment(a, SongListFragment2.class).getView();

        // The long press both enters the mode and checks the pressed row; a count of 1 shows that
        // no other row was checked.
        longPress(findText(list, "City Lights"));
        assertTrue(checked(list, "City Lights"));
        assertEquals(1, checkedCount(list));
        tap(findText(list, "Night Walk"));
        assertTrue(checked(list, "Night Walk"));
        // A second tap on a checked row unchecks it.
        tap(findText(list, "Night Walk"));
        assertFalse(checked(list, "Night Walk"));
        tap(findText(list, "Plucked String"));

        // Hide acts on the rows still checked (City Lights and Plucked String), so Night Walk,
        // toggled off, and Morning Scale, never touched, stay visible.
        tap(list, "Actions");
        popupChoose(R.id.menu_item_hide_item);
        VisibilityCache visibility = VisibilityCache.getInstance(a);
        assertFalse(visibility.isVisible(songId("City Lights")));
        assertFalse(visibility.isVisible(songId("Plucked String")));
        assertTrue(visibility.isVisible(songId("Night Walk")));
        assertTrue(visibility.isVisible(songId("Morning Scale")));
        // Back to normal mode: no check boxes, the normal menu bar.
        assertEquals(0, checkedCount(list));
        // The "Select" button is back in the bar, which marks normal mode.
        assertNotNull(findText(list, "Select"));

        // Unhide the same way.
        longPress(findText(list, "City Lights"));
        tap(list, "Actions");
        // Only City Lights is checked here, so after unhiding, Plucked String stays hidden.
        popupChoose(R.id.menu_item_unhide_item);
        assertTrue(visibility.isVisible(songId("City Lights")));
        assertFalse(visibility.isVisible(songId("Plucked String")));
    }

    @Test
    public void selectAllNoneInverseAndCancel() throws Exception {
        MainActivity a = launchMain();
        View list = shownFragment(a, SongListFragment2.class).getView();

        // "Select" opens the mode with nothing checked.
        tap(list, "Select");
        assertEquals(0, checkedCount(list));
        tap(list, "All");
        popupChoose(R.id.menu_item_select_all);
        assertEquals(4, checkedCount(list));
        tap(list, "All");
        popupChoose(R.id.menu_item_select_none);
        assertEquals(0, checkedCount(list));
        tap(findText(list, "Morning Scale"));
        tap(list, "All");
        // Inverting {Morning Scale} over four songs checks the other three.
        popupChoose(R.id.menu_item_select_inverse);
        assertEquals(3, checkedCount(list));
        assertFalse(checked(list, "Morning Scale"));
        tap(list, "All");
        popupChoose(R.id.menu_item_select_cancel);
        assertEquals(0, checkedCount(list));
        assertNotNull(findText(list, "Select"));
        // Back in normal mode a tap plays again instead of selecting.
        tap(findText(list, "Night Walk"));
        assertEquals(0, checkedCount(list));
    }

    @Test
    public void actionChosenFirstRunsOnOkOnly() throws Exception {
        MainActivity a = launchMain();
        View list = shownFragment(a, SongListFragment2.class).getView();
        // The City Lights file is found by its file-name prefix "city", so deletion can be checked
        // on disk.
        File city = songs.stream().filter(s -> s.file.getName().startsWith("city")).findFirst().get().file;

        // Remove files, then CANCEL: nothing deleted.
        tap(list, "Edit");
        popupChoose(R.id.menu_item_remove_selected_files);
        tap(findText(list, "City Lights"));
        assertTrue(checked(list, "City Lights"));
        tap(list, "CANCEL");
        assertTrue(city.exists());
        assertEquals(0, checkedCount(list));

        // Play selected, then OK: the selected songs go to the player.
        tap(list, "Edit");
        popupChoose(R.id.menu_item_play_selected);
        tap(findText(list, "Morning Scale"));
        tap(findText(list, "Plucked String"));
        // Clearing the started services first makes the next started service the one that OK
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        tap(list, "OK");
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(play);
        assertEquals(HMediaService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, checkedCount(list));

        // Remove files, OK, then the confirm dialog's OK: the file is gone.
        tap(list, "Edit");
        popupChoose(R.id.menu_item_remove_selected_files);
        tap(findText(list, "City Lights"));
        // Removing files needs two confirmations: OK on the list, then OK in the dialog.
        tap(list, "OK");
        clickInDialog("OK");
        assertFalse(city.exists());
    }

    @Test
    public void viewFilterShowsAllVisibleOrHidden() throws Exception {
        MainActivity a = launchMain();
        View list = shownFragment(a, SongListFragment2.class).getView();
        // Hiding Night Walk first gives the filters one hidden song and three visible ones.
        longPress(findText(list, "Night Walk"));
        tap(list, "Actions");
        popupChoose(R.id.menu_item_hide_item);

        tap(list, "Edit");
        popupChoose(R.id.menu_item_show_visible_only);
        assertNull(findText(list, "Night Walk"));
        assertNotNull(findText(list, "City Lights"));

        tap(list, "Edit");
        popupChoose(R.id.menu_item_show_hidden_only);
        assertNotNull(findText(list, "Night Walk"));
        assertNull(findText(list, "City Lights"));

        tap(list, "Edit");
        popupChoose(R.id.menu_show_all);
        // "Show all" brings back every title, the hidden one included; t in the message names any
        // missing title.
        for (String t : TITLES) assertNotNull(t, findText(list, t));
    }
}
