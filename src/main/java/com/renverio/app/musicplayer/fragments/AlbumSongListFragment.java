/*
 * Lists albums as expandable items, and each album's songs are loaded and sorted when it is
 * selected. Album filters come from a SortedFolderList whose sort mode and search query decide
 * what updateList adds. The sort menu drives two persisted orders: one for the albums and one for
 * the songs inside them. Changing the song order re-sorts only the albums already open; the rest
 * pick it up on their next onSelected.
 */
package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.track.sort.AlbumComparators;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;
import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.playlist.ui.PlayerController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuController;
import com.renverio.app.musicplayer.playlist.ui.PlaylistMenuPresenter;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.songlist.SortedFolderList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumSongListFragment extends AbstractMediaListFragment<AlbumItem> implements AlbumItem.Listener {

    /**
     * Index understood by PlaylistItemComparators; read from the ALBUM_SONG_SORT preference in
     * onCreate and written back by applySongSort.
     */
    private int songSortOrder = 0;
    /**
     * Holds album filters with a sort mode and a query; getFilteredItems feeds updateList.
     */
    private SortedFolderList sortMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songSortOrder = PrefsHelper.getInt(getContext(), "ALBUM_SONG_SORT", 0);

        // The album sort mode comes from ALBUM_SORT_MAIN, defaulting to 0.
        sortMain = new SortedFolderList(PrefsHelper.getInt(getContext(), "ALBUM_SORT_MAIN", 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sortMain is created in onCreate(), so this depends on onCreate() having run first. The list is
        // filled only after the source has been refreshed.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clicks on album items go to dragHelper's select.
        AlbumItem.registerClicks(dragHelper::select);
        sortMain.refresh(getContext());
        updateList();
        return view;
    }

    @Override
    public boolean isItemSelected(AlbumItem item) {
        // Every item reports the fragment's selection mode, so in that mode all albums read as
        // selected at once.
        return isSelectionMode();
    }

    @Override
    public void onSelected(AlbumItem albumItem) {
        // Songs are loaded for this album, sorted by the current songSortOrder and added as
        // children at position 0.
        List<MediaItem> songs = albumItem.getAlbum().getSongs(getContext());
        Collections.sort(songs, PlaylistItemComparators.getComparator(songSortOrder));
        addSongItems(albumItem, songs, 0);
    }

    @Override
    public int countSongs(AlbumItem albumItem) {
        // The album's count is its play-count total, the same figure the base class filter tests
        // against zero.
        return SongModel.getInstance().getPlayCounts().getTotal(albumItem.getAlbumId());
    }

    @Override
    public void searchQueryChanged(String filterString) {
        super.searchQueryChanged(filterString);
        // After super, the query narrows sortMain and the list is rebuilt from it.
        sortMain.setQuery(filterString);
        updateList();
    }

    @Override
    protected void updateList() {
        List<CombinedFilter> albums = sortMain.getFilteredItems();

        // Notifications stay off while the root is cleared and refilled, so the adapter sees one
        // data-changed event instead of one per album.
        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        addFilteredItems(listManager.getRootItem(), albums, hideMode);
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    @Override
    protected void onSongVisibilityChanged() {
        // The source is refreshed before the rebuild; otherwise updateList would re-add the old
        // filters.
        sortMain.refresh(getContext());
        updateList();
    }

    /**
     * queue_id receives hideMode from updateList; shouldShowAlbum decides per album, and only
     * albums that pass get an AlbumItem.
     */
    final protected void addFilteredItems(ParentItem root, List<CombinedFilter> filters, int queue_id) {
        for (CombinedFilter album : filters) {
            if (shouldShowAlbum(album, queue_id)) {
                AlbumItem albumItem = new AlbumItem(getContext(), listManager, album, this);
                root.addItem(albumItem);
            }
        }
    }

    private void onSongSortSelected(SortMenu.SortOrder sortOrder) {
        int sortType = PlaylistItemComparators.indexOfSortType(sortOrder);
        applySongSort(sortType);
    }

    private void applySongSort(int sortType) {
        // The choice is saved before the open albums are re-sorted, so onSelected and a later
        // onCreate use the same order.
        PrefsHelper.putInt(getContext(), "ALBUM_SONG_SORT", sortType);
        songSortOrder = sortType;

        listManager.disableNotify();
        for (AlbumItem albumItem : listManager.getRootItem().getChildren()) {
            // Only active albums are re-sorted in place. Their current SongItem children are
            // gathered, sorted and re-added at 0, so nothing is reloaded from the library;
            // children that are not SongItem instances are not put back.
            if (albumItem.isActive()) {
                List<MediaItem> songs = new ArrayList<>();
                ListFilter.forEachInstance(albumItem.getChildren(), SongItem.class, song -> {
                    songs.add(song.getSong());
                });

                Collections.sort(songs, PlaylistItemComparators.getComparator(sortType));
                albumItem.removeAllChildren();
                addSongItems(albumItem, songs, 0);
            }
        }
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    private void onSortMainSelected(SortMenu.SortOrder sortOrder) {
        int sortType = AlbumComparators.indexOfSortType(sortOrder);
        applySortMain(sortType);
    }

    private void applySortMain(int sortType) {
        // The new mode is saved and applied to sortMain before updateList reads its filtered
        // items.
        PrefsHelper.putInt(getContext(), "ALBUM_SORT_MAIN", sortType);

        sortMain.setSortMode(sortType);
        updateList();
    }

    @Override
    public void onSortClicked(View button) {
        SortMenu menu = new SortMenu();
        // The stored integer modes are turned back into SortOrder values so the menu opens on the
        // current choices.
        menu.sortOrder = AlbumComparators.getSortType(sortMain.getSortMode());
        menu.subSortOrder = PlaylistItemComparators.getSortType(songSortOrder);
        menu.fileNameVisible = false;
        menu.alphabetVisible = true;
        menu.dateAddedVisible = false;
        menu.subMenuTitle = getString(R.string.sort_songs);
        menu.subMenuVisible = true;
        menu.subAlphabetVisible = true;
        menu.subDateAddedVisible = true;
        menu.subFileNameVisible = true;
        menu.subArtistVisible = true;

        // The main list sorts albums; the sub-menu sorts the songs inside albums.
        menu.setSortListener(c_ -> this.onSortMainSelected(c_));
        menu.setSubSortListener(c_ -> this.onSongSortSelected(c_));
        menu.show(getContext(), button);
    }

    @Override
    protected PlayerController createMainMenuBar(View view) {
        return new PlaylistMenuPresenter(new PlaylistMenuController(getContext()), this, this, view);
    }

    @Override
    protected int listLayoutRes() {
        return R.layout.fragment_album_song_list;
    }
}
