/*
 * Shows every song in a user-chosen order, filtered by the search query. The order index is kept
 * in preferences under SONG_ORDER_INDEX (0 when unset) and builds the AllSongList in onCreate;
 * onCreateView loads it, and updateList fills the rows from it while honouring hideMode. A choice
 * in the sort menu is saved, applied to the list source, and the rows are rebuilt.
 */
package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.songlist.FilterableSortedList;
import com.renverio.app.musicplayer.songlist.AllSongList;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;

public class SongListFragment2 extends AbstractMediaListFragment<Item> {

    /**
     * Despite its name this holds the song source itself, which keeps the query and sort mode and
     * supplies the items.
     */
    private FilterableSortedList sortOrder;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        int index = PrefsHelper.getInt(getContext(), "SONG_ORDER_INDEX", 0);
        sortOrder = new AllSongList(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        sortOrder.reload(getContext());
        updateList();

        return view;
    }

    @Override
    public void searchQueryChanged(String query) {
        super.searchQueryChanged(query);
        sortOrder.setQuery(query);
        updateList();
    }

    @Override
    protected void updateList() {
        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        addSongItems(listManager.getRootItem(), sortOrder.getItems(getContext()), hideMode);
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }


    @Override
    protected void onSongVisibilityChanged() {
        // A visibility change invalidates the source before the rows are rebuilt.
        sortOrder.invalidate();
        updateList();
    }

    private void onOrderSelected(SortMenu.SortOrder sortOrder) {
        applySongOrder(PlaylistItemComparators.indexOfSortType(sortOrder));
    }

    private void applySongOrder(int index) {
        PrefsHelper.putInt(getContext(), "SONG_ORDER_INDEX", index);
        this.sortOrder.setSortMode(index);

        updateList();
        closeMenu();
    }

    @Override
    public void onSortClicked(View view) {
        SortMenu dialog = new SortMenu();
        // The menu opens with the current order preselected by mapping the stored sort mode back
        // to a sort type.
        dialog.sortOrder = PlaylistItemComparators.getSortType(sortOrder.getSortMode());
        dialog.fileNameVisible = true;
        dialog.alphabetVisible = true;
        dialog.dateAddedVisible = true;
        dialog.artistVisible = true;
        dialog.subMenuVisible = false;
        // Inside the lambda the parameter sortOrder shadows the field, so it refers to the chosen
        // order, not the song source.
        dialog.setSortListener(sortOrder -> {
            onOrderSelected(sortOrder);
        });
        dialog.show(getContext(), view);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(listManager.getItems());
    }
}
