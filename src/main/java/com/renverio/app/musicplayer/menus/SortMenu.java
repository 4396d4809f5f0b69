/*
 * Shows a sort popup with a main group of sort orders and an optional sub-menu that holds a
 * second, independent order. Callers set the public visibility flags, the current orders and the
 * sub-menu title, register listeners, and then call show. Show inflates a fresh menu, applies
 * visibility, checks the current order and fills the sub-menu. A click is mapped back to a
 * SortOrder and delivered to the main or sub listener, depending on which group the item belongs
 * to. Clicks never write back into sortOrder or subSortOrder, so callers must update those fields
 * themselves for the next show to reflect a choice.
 */
package com.renverio.app.musicplayer.menus;

import static com.renverio.app.musicplayer.menus.SortMenu.SortOrder.*;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;

public class SortMenu {

    /**
     * When false, the main group is made non-checkable and no current order is checked, so the
     * items act as plain actions.
     */
    public boolean groupEnabled = true;
    /**
     * Each visibility flag below covers an order together with its reverse. timeVisible covers
     * four items: start time and end time, each with its reverse.
     */
    public boolean userDefinedVisible = false;
    public boolean dateAddedVisible = false;
    public boolean alphabetVisible = false;
    public boolean fileNameVisible = false;
    public boolean artistVisible = false;
    public boolean timeVisible = false;
    public boolean durationVisible = false;
    /**
     * Plays the same role as groupEnabled, but for the sub-menu group.
     */
    public boolean subMenuCheckable = true;
    /**
     * When false, the sub-menu entry is hidden and its title and items are left untouched.
     */
    public boolean subMenuVisible = false;
    /**
     * The sub-menu flags offer fewer orders than the main group, with no time or duration entries.
     */
    public boolean subUserDefinedVisible = false;
    public boolean subDateAddedVisible = false;
    public boolean subAlphabetVisible = false;
    public boolean subFileNameVisible = false;
    public boolean subArtistVisible = false;
    /**
     * Applied as the sub-menu entry's title only when subMenuVisible is true.
     */
    public String subMenuTitle = "TEST";
    /**
     * Read only when show runs, to place the check mark in the main group. It must be non-null,
     * because show switches on it.
     */
    public SortOrder sortOrder = DATE_ADDED;
    /**
     * The sub-menu only has items for user-defined, date added, alphabet, file name and artist
     * orders and their reverses. A time or duration value here falls to the empty default case and
     * checks nothing.
     */
    public SortOrder subSortOrder = DATE_ADDED;
    /**
     * Null until set, and while null, clicks on main-group items are ignored.
     */
    private OnSortChangeListener sortListener;
    private OnSortChangeListener subSortListener;

    /**
     * Configures the sub-menu reached through the sort entry, and show calls it only after making
     * that entry visible. When subMenuCheckable is false the group is made non-checkable first and
     * no item gets checked, which mirrors what groupEnabled does for the main group.
     */
    private void updateSubMenu(PopupMenu popupMenu) {

        if (!subMenuCheckable) {
            popupMenu.getMenu().findItem(R.id.sub_item_sort).getSubMenu().setGroupCheckable(R.id.group_sub, false, false);
        }

        MenuItem subSortByUserDefined = popupMenu.getMenu().findItem(R.id.sub_user_defined_order);
        MenuItem subSortByDateAdded = popupMenu.getMenu().findItem(R.id.sub_date_added);
        MenuItem subSortByDateAddedReverse = popupMenu.getMenu().findItem(R.id.sub_date_added_reverse);
        MenuItem subSortByAlphabet = popupMenu.getMenu().findItem(R.id.sub_alphabet);
        MenuItem subSortByAlphabetReverse = popupMenu.getMenu().findItem(R.id.sub_alphabet_reverse);
        MenuItem subSortByFileName = popupMenu.getMenu().findItem(R.id.sub_file_name);
        MenuItem subSortByFileNameReverse = popupMenu.getMenu().findItem(R.id.sub_file_name_reverse);
        MenuItem subSortByArtist = popupMenu.getMenu().findItem(R.id.sub_artist);
        MenuItem subSortByArtistReverse = popupMenu.getMenu().findItem(R.id.sub_artist_reverse);

        // The check mark is placed before visibility is applied, so a checked item whose flag is
        // false stays hidden.
        if (subMenuCheckable) {
            switch (subSortOrder) {
                case DATE_ADDED -> subSortByDateAdded.setChecked(true);
                case DATE_ADDED_REVERSE -> subSortByDateAddedReverse.setChecked(true);
                case ALPHABET -> subSortByAlphabet.setChecked(true);
                case ALPHABET_REVERSE -> subSortByAlphabetReverse.setChecked(true);
                case FILE_NAME -> subSortByFileName.setChecked(true);
                case FILE_NAME_REVERSE -> subSortByFileNameReverse.setChecked(true);
                case ARTIST -> subSortByArtist.setChecked(true);
                case ARTIST_REVERSE -> subSortByArtistReverse.setChecked(true);
                case USER_DEFINED -> subSortByUserDefined.setChecked(true);
                default -> {
                }
            }
        }

        subSortByUserDefined.setVisible(subUserDefinedVisible);
        subSortByDateAdded.setVisible(subDateAddedVisible);
        subSortByDateAddedReverse.setVisible(subDateAddedVisible);
        subSortByAlphabet.setVisible(subAlphabetVisible);
        subSortByAlphabetReverse.setVisible(subAlphabetVisible);
        subSortByFileName.setVisible(subFileNameVisible);
        subSortByFileNameReverse.setVisible(subFileNameVisible);
        subSortByArtist.setVisible(subArtistVisible);
        subSortByArtistReverse.setVisible(subArtistVisible);
    }

    /**
     * Walks the ids of both groups and sets at most one of the two locals, so a single click
     * reaches at most one listener. Ids outside both groups, such as the sub-menu entry itself,
     * set neither and notify nobody. The method returns false, which leaves the click unconsumed.
     */
    private boolean onItemSelected(MenuItem item) {


        SortOrder selectedSortOrder = null;
        SortOrder selectedSubSortOrder = null;
        int itemId = item.getItemId();

        if (itemId == R.id.user_defined_order) {
            selectedSortOrder = USER_DEFINED;

        } else if (itemId == R.id.date_added) {
            selectedSortOrder = DATE_ADDED;

        } else if (itemId == R.id.date_added_reverse) {
            selectedSortOrder = DATE_ADDED_REVERSE;

        } else if (itemId == R.id.alphabet) {
            selectedSortOrder = ALPHABET;
        } else if (itemId == R.id.alphabet_reverse) {
            selectedSortOrder = ALPHABET_REVERSE;

        } else if (itemId == R.id.file_name) {
            selectedSortOrder = FILE_NAME;

        } else if (itemId == R.id.file_name_reverse) {
            selectedSortOrder = FILE_NAME_REVERSE;

        } else if (itemId == R.id.artist) {
            selectedSortOrder = ARTIST;

        } else if (itemId == R.id.artist_reverse) {
            selectedSortOrder = ARTIST_REVERSE;
        } else if (itemId == R.id.by_start_time) {
            selectedSortOrder = START_TIME;
        } else if (itemId == R.id.by_start_time_reverse) {
            selectedSortOrder = START_TIME_REVERSE;
        } else if (itemId == R.id.by_end_time) {
            selectedSortOrder = END_TIME;
        } else if (itemId == R.id.by_end_time_reverse) {
            selectedSortOrder = END_TIME_REVERSE;
        } else if (itemId == R.id.by_duration) {
            selectedSortOrder = DURATION;
        } else if (itemId == R.id.by_duration_reverse) {
            selectedSortOrder = DURATION_REVERSE;
        } else if (itemId == R.id.sub_user_defined_order) {
            selectedSubSortOrder = USER_DEFINED;

        } else if (itemId == R.id.sub_date_added) {
            selectedSubSortOrder = DATE_ADDED;

        } else if (itemId == R.id.sub_date_added_reverse) {
            selectedSubSortOrder = DATE_ADDED_REVERSE;

        } else if (itemId == R.id.sub_alphabet) {
            selectedSubSortOrder = ALPHABET;
        } else if (itemId == R.id.sub_alphabet_reverse) {
            selectedSubSortOrder = ALPHABET_REVERSE;

        } else if (itemId == R.id.sub_file_name) {
            selectedSubSortOrder = FILE_NAME;

        } else if (itemId == R.id.sub_file_name_reverse) {
            selectedSubSortOrder = FILE_NAME_REVERSE;

        } else if (itemId == R.id.sub_artist) {
            selectedSubSortOrder = ARTIST;

        } else if (itemId == R.id.sub_artist_reverse) {
            selectedSubSortOrder = ARTIST_REVERSE;
        }

        // A click is dropped when the matching listener is not registered.
        if (sortListener != null && selectedSortOrder != null) {
            sortListener.onSortChanged(selectedSortOrder);
        }
        if (subSortListener != null && selectedSubSortOrder != null) {
            subSortListener.onSortChanged(selectedSubSortOrder);
        }

        return false;
    }

    /**
     * Listener for choices from the main group. It is read at click time, so it can be replaced or
     * cleared with null while the popup is open.
     */
    public void setSortListener(OnSortChangeListener listener) {
        sortListener = listener;
    }

    /**
     * Listener for choices from the sub-menu; without it, sub-menu clicks have no effect.
     */
    public void setSubSortListener(OnSortChangeListener listener) {
        subSortListener = listener;
    }

    /**
     * Builds a new popup on every call, so flag changes made between calls take effect on the next
     * show.
     */
    public void show(Context context, View anchorView) {
        MenuInflater menuInflater = new MenuInflater(context);
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        menuInflater.inflate(R.menu.menu_sort, popupMenu.getMenu());

        if (!groupEnabled) {
            popupMenu.getMenu().setGroupCheckable(R.id.group, false, false);
        }

        MenuItem sortByUserDefined = popupMenu.getMenu().findItem(R.id.user_defined_order);
        MenuItem sortByDateAdded = popupMenu.getMenu().findItem(R.id.date_added);
        MenuItem sortByDateAddedReverse = popupMenu.getMenu().findItem(R.id.date_added_reverse);
        MenuItem sortByAlphabet = popupMenu.getMenu().findItem(R.id.alphabet);
        MenuItem sortByAlphabetReverse = popupMenu.getMenu().findItem(R.id.alphabet_reverse);
        MenuItem sortByFileName = popupMenu.getMenu().findItem(R.id.file_name);
        MenuItem sortByFileNameReverse = popupMenu.getMenu().findItem(R.id.file_name_reverse);
        MenuItem sortByArtist = popupMenu.getMenu().findItem(R.id.artist);
        MenuItem sortByArtistReverse = popupMenu.getMenu().findItem(R.id.artist_reverse);

        MenuItem sortByStartTime = popupMenu.getMenu().findItem(R.id.by_start_time);
        MenuItem sortByEndTime = popupMenu.getMenu().findItem(R.id.by_end_time);
        MenuItem sortByStartTimeReverse = popupMenu.getMenu().findItem(R.id.by_start_time_reverse);
        MenuItem sortByEndTimeReverse = popupMenu.getMenu().findItem(R.id.by_end_time_reverse);
        MenuItem sortByDuration = popupMenu.getMenu().findItem(R.id.by_duration);
        MenuItem sortByDurationReverse = popupMenu.getMenu().findItem(R.id.by_duration_reverse);

        sortByUserDefined.setVisible(userDefinedVisible);
        sortByDateAdded.setVisible(dateAddedVisible);
        sortByDateAddedReverse.setVisible(dateAddedVisible);
        sortByAlphabet.setVisible(alphabetVisible);
        sortByAlphabetReverse.setVisible(alphabetVisible);
        sortByFileName.setVisible(fileNameVisible);
        sortByFileNameReverse.setVisible(fileNameVisible);
        sortByArtist.setVisible(artistVisible);
        sortByArtistReverse.setVisible(artistVisible);
        sortByStartTime.setVisible(timeVisible);
        sortByEndTime.setVisible(timeVisible);
        sortByStartTimeReverse.setVisible(timeVisible);
        sortByEndTimeReverse.setVisible(timeVisible);
        sortByDuration.setVisible(durationVisible);
        sortByDurationReverse.setVisible(durationVisible);

        // Each of the fifteen SortOrder constants has a case here, so while groupEnabled is true
        // the current order always gets its item checked.
        if (groupEnabled) {
            switch (sortOrder) {
                case DATE_ADDED -> sortByDateAdded.setChecked(true);
                case DATE_ADDED_REVERSE -> sortByDateAddedReverse.setChecked(true);
                case ALPHABET -> sortByAlphabet.setChecked(true);
                case ALPHABET_REVERSE -> sortByAlphabetReverse.setChecked(true);
                case FILE_NAME -> sortByFileName.setChecked(true);
                case FILE_NAME_REVERSE -> sortByFileNameReverse.setChecked(true);
                case ARTIST -> sortByArtist.setChecked(true);
                case ARTIST_REVERSE -> sortByArtistReverse.setChecked(true);
                case START_TIME -> sortByStartTime.setChecked(true);
                case END_TIME -> sortByEndTime.setChecked(true);
                case START_TIME_REVERSE -> sortByStartTimeReverse.setChecked(true);
                case END_TIME_REVERSE -> sortByEndTimeReverse.setChecked(true);
                case DURATION -> sortByDuration.setChecked(true);
                case DURATION_REVERSE -> sortByDurationReverse.setChecked(true);
                case USER_DEFINED -> sortByUserDefined.setChecked(true);
                default -> {
                }
            }
        }

        // The entry's visibility is set on every call, but its title and contents are refreshed
        // only when it is shown.
        MenuItem subItemSortOrder = popupMenu.getMenu().findItem(R.id.sub_item_sort);
        subItemSortOrder.setVisible(subMenuVisible);
        if (subMenuVisible) {
            subItemSortOrder.setTitle(subMenuTitle);
            updateSubMenu(popupMenu);
        }

        // The handler is bound to this instance and reads the listener fields when a click
        // happens, so listeners set after show still receive clicks from the open popup.
        popupMenu.setOnMenuItemClickListener(this::onItemSelected);

        popupMenu.show();
    }

    /**
     * Each base order has a _REVERSE partner, except USER_DEFINED, which has none.
     */
    public enum SortOrder {
        USER_DEFINED,
        DATE_ADDED, DATE_ADDED_REVERSE,
        ALPHABET, ALPHABET_REVERSE,
        FILE_NAME, FILE_NAME_REVERSE,
        ARTIST, ARTIST_REVERSE,
        START_TIME, START_TIME_REVERSE,
        END_TIME, END_TIME_REVERSE,
        DURATION, DURATION_REVERSE,
    }

    /**
     * One interface serves both the main and the sub-menu listener, so a call shows which group it
     * came from only through which listener was registered.
     */
    public interface OnSortChangeListener {
        void onSortChanged(SortOrder sortOrder);
    }


}
