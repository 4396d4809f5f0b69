/*
 * Shows the music library grouped by folder, one expandable row per folder, and lists a folder's
 * songs beneath it when it is opened. folderSort holds the grouping, search query and folder sort
 * mode, and updateList rebuilds the root rows from its filtered groups. Opening a folder loads
 * that folder's songs and sorts them with songSort. The sort menu changes either index, saves it
 * under "FOLDER_SORT_MAIN" or "FOLDER_SONG_SORT", and re-sorts. onCreate must run before
 * onCreateView, because onCreateView refreshes folderSort and onCreate is where it is created.
 */
package com.renverio.app.musicplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.track.sort.ArtistComparators;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;
import com.renverio.app.musicplayer.filter.FolderFilter;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.library.FolderItem;
import com.renverio.app.musicplayer.library.ListFilter;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.songlist.GroupedSongList;
import com.renverio.app.musicplayer.songlist.SongModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListFragment extends AbstractMediaListFragment<FolderItem> implements FolderItem.Listener {
    /**
     * Created in onCreate from the saved folder sort mode; refreshed with every song in the
     * library, and its getFilteredGroups result is the only source of root rows.
     */
    private GroupedSongList folderSort;
    /**
     * Index into PlaylistItemComparators for songs inside an opened folder; loaded from and saved
     * to "FOLDER_SONG_SORT", with 0 as the default.
     */
    private int songSort;

    public FolderListFragment()
    {
        super();
        this.songSort = 0;
    }

    @Override
    protected int listLayoutRes()
    {
        return R.layout.fragment_folder_song_list;
    }

    @Override
    protected ItemAdapter createAdapter()
    {
        return new ItemAdapter(this.listManager.getItems())
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n)
            {
                // view type of the song rows inside an expanded folder
                if (n == 5) {
                    return SongItem.createControlViewHolder(viewGroup);
                }
                return super.onCreateViewHolder(viewGroup, n);
            }
        };
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        // Both preferences default to 0, so on first launch mode 0 is used for folders and songs
        // alike.
        this.folderSort = new GroupedSongList(PrefsHelper.getInt(this.requireContext(), "FOLDER_SORT_MAIN", 0));
        this.songSort = PrefsHelper.getInt(this.requireContext(), "FOLDER_SONG_SORT", 0);
    }

    @Override
    public void onSelected(final FolderItem folderItem)
    {
        // The songs are fetched each time the folder opens and sorted in place with the current
        // songSort. The trailing 0 fills the same argument that RepeatPartListFragment passes its
        // hide mode in, where 0 means the normal list.
        final List existingSongs = folderItem.getFolder().getExistingSongs(this.requireContext());
        Collections.sort(existingSongs, PlaylistItemComparators.getComparator(this.songSort));
        this.addSongItems(folderItem, existingSongs, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The groups are refreshed from the full song list before the first rebuild, so the rows
        // match the current library.
        this.folderSort.refresh(SongModel.getInstance().getAllSongs(this.requireContext()));
        this.updateList();
        return onCreateView;
    }

    @Override
    public void searchQueryChanged(final String query)
    {
        super.searchQueryChanged(query);
        // The query is applied to folderSort after the base class handles it, and the rows are
        // rebuilt, so an opened folder closes on every keystroke.
        this.folderSort.setQuery(query);
        this.updateList();
    }

    @Override
    protected void updateList()
    {
        // Notifications stay off while every row is cleared and re-added, and one
        // notifyDataChanged follows. All rows are new FolderItems, so any open folder is
        // collapsed.
        this.listManager.disableNotify();
        this.listManager.getRootItem().removeAllChildren();
        for (final FolderFilter folderFilter : this.folderSort.getFilteredGroups()) {
            this.listManager.getRootItem().addItem(new FolderItem(this.requireContext(), this.listManager, folderFilter, this));
        }
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    @Override
    protected void onSongVisibilityChanged()
    {
        this.folderSort.refresh(SongModel.getInstance().getAllSongs(this.requireContext()));
        this.updateList();
    }

    @Override
    public boolean isItemSelected(final FolderItem folderItem)
    {
        // Ignores which folder is asked about: every folder counts as selected exactly while
        // selection mode is on.
        return this.isSelectionMode();
    }

    @Override
    public void onDeselected(final FolderItem folderItem)
    {
        // n counts every filtered group, including the skipped one, so each other folder goes back
        // at its group index. If the root holds only the deselected folder, groups A, B, C with B
        // deselected give: A inserted at 0 giving [A, B], B skipped, then C inserted at 2 giving
        // [A, B, C]. Matching is by relative name against the row title, and a null item re-adds
        // every group.
        int n = 0;
        for (final FolderFilter folderFilter : this.folderSort.getFilteredGroups()) {
            if (folderItem == null || folderFilter.getRelativeName().compareTo(folderItem.getTitle()) != 0) {
                this.listManager.getRootItem().addItemAt(n, new FolderItem(this.requireContext(), this.listManager, folderFilter, this));
            }
            ++n;
        }
    }

    @Override
    public void onSortClicked(final View view)
    {
        final SortMenu menu = new SortMenu();
        // The current folder mode and song mode are stored as indexes, so each is converted into a
        // menu SortOrder by its own comparator table.
        menu.sortOrder = ArtistComparators.getSortType(this.folderSort.getSortMode());
        menu.subSortOrder = PlaylistItemComparators.getSortType(this.songSort);
        menu.fileNameVisible = false;
        menu.alphabetVisible = true;
        menu.dateAddedVisible = false;
        menu.subMenuTitle = this.getString(R.string.sort_songs);
        menu.subMenuVisible = true;
        menu.subAlphabetVisible = true;
        menu.subDateAddedVisible = true;
        menu.subFileNameVisible = true;
        menu.subArtistVisible = true;
        // The main list picks the folder order and the sub menu picks the song order; each
        // listener maps the SortOrder back to an index.
        menu.setSortListener(sortOrder -> this.onFolderSortSelected(sortOrder));
        menu.setSubSortListener(sortOrder -> onSongSortSelected(sortOrder));
        menu.show(this.requireContext(), view);
    }

    private void onFolderSortSelected(final SortMenu.SortOrder sortOrder)
    {
        this.applyFolderSort(ArtistComparators.indexOfSortType(sortOrder));
    }

    private void onSongSortSelected(final SortMenu.SortOrder sortOrder)
    {
        this.applySongSort(PlaylistItemComparators.indexOfSortType(sortOrder));
    }

    private void applySongSort(final int songSort)
    {
        // The new index is saved first, then applied only to folders that are currently open.
        PrefsHelper.putInt(this.requireContext(), "FOLDER_SONG_SORT", songSort);
        this.songSort = songSort;
        this.listManager.disableNotify();
        // Only active (expanded) folders are re-sorted. Their existing SongItem children are
        // collected, which skips any other row types, then sorted, cleared and re-added. Nothing
        // is reloaded from disk.
        for (final FolderItem folderItem : this.listManager.getRootItem().getChildren()) {
            if (folderItem.isActive()) {
                final List songs = new ArrayList();
                ListFilter.forEachInstance(folderItem.getChildren(), SongItem.class, songItem -> songs.add(songItem.getSong()));
                Collections.sort(songs, PlaylistItemComparators.getComparator(songSort));
                folderItem.removeAllChildren();
                this.addSongItems(folderItem, songs, 0);
            }
        }
        this.listManager.enableNotify();
        this.listManager.notifyDataChanged();
    }

    private void applyFolderSort(final int folderSortMode)
    {
        // The mode is saved and set on folderSort, then the whole list is rebuilt, which also
        // collapses any open folder.
        PrefsHelper.putInt(this.requireContext(), "FOLDER_SORT_MAIN", folderSortMode);
        this.folderSort.setSortMode(folderSortMode);
        this.updateList();
    }
}
