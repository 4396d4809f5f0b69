/*
 * Lists artists as expandable items, each opening to its sorted songs. The list is built from a
 * SortedGenreList that carries the artist sort mode and the search query. Two persisted orders
 * come from the sort menu: ARTIST_SORT_MAIN for the artists and ARTIST_SONG_SORT for the songs
 * under them. updateList rebuilds the tree from the filtered items with hideMode, and a custom
 * adapter supplies a control-style holder for view type 5.
 */
package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.track.sort.ArtistComparators;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.songlist.SortedGenreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArtistSongListFragment extends AbstractMediaListFragment<ArtistItem> implements ArtistItem.Listener {

    /**
     * Index understood by PlaylistItemComparators; loaded in onCreate and updated by
     * applySongSort.
     */
    private int songSortOrder = 0;
    private SortedGenreList artistSort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local artistSort is the saved mode; the field of the same name is only set below,
        // through this.
        int artistSort = PrefsHelper.getInt(getContext(), "ARTIST_SORT_MAIN", 0);
        songSortOrder = PrefsHelper.getInt(getContext(), "ARTIST_SONG_SORT", 0);

        this.artistSort = new SortedGenreList(artistSort);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // artistSort is created in onCreate(). The source is refreshed before the first fill.
        artistSort.refresh(getContext());
        updateList();
        return view;
    }

    @Override
    public boolean isItemSelected(ArtistItem item) {
        // Same answer for every artist: true exactly while selection mode is on.
        return isSelectionMode();
    }

    @Override
    public void onSelected(ArtistItem artistItem) {
        // The artist's songs are sorted with songSortOrder and inserted at position 0 under the
        // artist item.
        List<MediaItem> songs = artistItem.getArtist().getSongs(getContext());
        Collections.sort(songs, PlaylistItemComparators.getComparator(songSortOrder));
        addSongItems(artistItem, songs, 0);
    }

    @Override
    public void searchQueryChanged(String filterString) {
        super.searchQueryChanged(filterString);
        // The query goes to super, then to artistSort, and then the list is rebuilt.
        artistSort.setQuery(filterString);
        updateList();
    }

    @Override
    public int countAlbums(ArtistItem artistItem) {
        // The count shown is the artist's total from the favourite counts, keyed by artist id.
        return SongModel.getInstance().getFavoriteCounts().getTotal(artistItem.getArtistId());
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new ItemAdapter(listManager.getItems()) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
                // Items of view type 5 get SongItem's control view holder; all other types fall
                // back to the default.
                if (viewType == 5) {
                    return SongItem.createControlViewHolder(container);
                }
                return super.onCreateViewHolder(container, viewType);
            }
        };
    }

    private void onSongSortSelected(SortMenu.SortOrder sortOrder) {
        int sortType = PlaylistItemComparators.indexOfSortType(sortOrder);
        applySongSort(sortType);
    }

    private void applySongSort(int sortType) {
        // Saved first, so the order survives recreation and applies to artists opened later.
        PrefsHelper.putInt(getContext(), "ARTIST_SONG_SORT", sortType);
        songSortOrder = sortType;

        listManager.disableNotify();
        for (ArtistItem artistItem : listManager.getRootItem().getChildren()) {
            // Only active artists are re-sorted. Their existing SongItem children are collected,
            // sorted, cleared and re-added, with notifications held until the loop ends.
            if (artistItem.isActive()) {
                List<MediaItem> songs = new ArrayList<>();
                ListFilter.forEachInstance(artistItem.getChildren(), SongItem.class, song -> {
                    songs.add(song.getSong());
                });

                Collections.sort(songs, PlaylistItemComparators.getComparator(sortType));
                artistItem.removeAllChildren();
                addSongItems(artistItem, songs, 0);
            }
        }
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }

    private void onArtistSortSelected(SortMenu.SortOrder sortOrder) {
        int sortType = ArtistComparators.indexOfSortType(sortOrder);
        applyArtistSort(sortType);
    }

    private void applyArtistSort(int sortType) {
        // Saved, then set on artistSort before updateList reads its filtered items.
        PrefsHelper.putInt(getContext(), "ARTIST_SORT_MAIN", sortType);

        artistSort.setSortMode(sortType);
        updateList();
    }

    @Override
    public void onSortClicked(View button) {
        SortMenu menu = new SortMenu();
        // Stored indices are mapped back to SortOrder values so the menu shows the current
        // choices.
        menu.sortOrder = ArtistComparators.getSortType(artistSort.getSortMode());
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

        // Main choices sort the artists; sub choices sort the songs inside them.
        menu.setSortListener(c_ -> onArtistSortSelected(c_));
        menu.setSubSortListener(c_ -> onSongSortSelected(c_));
        menu.show(getContext(), button);
    }

    @Override
    protected void updateList() {
        List<SingleFilter> artists = artistSort.getFilteredItems();

        // Clearing and refilling with notifications off gives the adapter a single data-changed
        // event.
        listManager.disableNotify();
        listManager.getRootItem().removeAllChildren();
        addFilteredItems(listManager.getRootItem(), artists, hideMode);
        listManager.enableNotify();
        listManager.notifyDataChanged();

    }

    @Override
    protected void onSongVisibilityChanged() {
        // The source is refreshed before the rebuild so the changed visibility reaches the list.
        artistSort.refresh(getContext());
        updateList();
    }

    /**
     * The hideMode parameter shadows the field, and updateList passes the field.
     * shouldShowPlaylist decides per artist, and only artists that pass become items.
     */
    final protected void addFilteredItems(ParentItem root, List<SingleFilter> artists, int hideMode) {
        for (SingleFilter artist : artists) {
            if (shouldShowPlaylist(artist, hideMode)) {
                ArtistItem artistItem = new ArtistItem(getContext(), listManager, artist, this);
                root.addItem(artistItem);
            }
        }
    }

    @Override
    protected int listLayoutRes() {
        return R.layout.fragment_artist_song_list;
    }
}
