/*
 * Groups songs by the parent path of their file, one FolderFilter per distinct key, then keeps the
 * groups sorted by TagComparators and a query-filtered view of them. refresh rebuilds the groups
 * from the songs given, sorts and refilters; setSortMode and setQuery redo only the later steps.
 * Nothing is loaded until refresh is called.
 */
package com.renverio.app.musicplayer.songlist;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.filter.FolderFilter;
import com.renverio.app.musicplayer.track.sort.TagComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedSongList {
    private final List<FolderFilter> groups;
    private final List<FolderFilter> filteredGroups;
    private int sortMode = 0;
    private String query = "";

    public GroupedSongList(int sortMode) {
        this.groups = new ArrayList<FolderFilter>();
        this.filteredGroups = new ArrayList<FolderFilter>();
        this.sortMode = sortMode;
    }

    private void groupSongs(List<MediaItem> songs) {
        HashMap<String, FolderFilter> map = new HashMap();

        for (MediaItem song : songs) {
            // Songs whose file paths give the same FolderFilter.getParentPath key land in one
            // group.
            FolderFilter group = map.get(FolderFilter.getParentPath(song.getFilePath()));
            if (group == null) {
                // A new group is built from the first song seen under its key, using that song's
                // file path and album id.
                group = new FolderFilter(song.getFilePath(), song.getAlbumId());
                map.put(FolderFilter.getParentPath(song.getFilePath()), group);
            }
            group.songs.add(song);
        }

        List<FolderFilter> groups = new ArrayList<>();

        // HashMap iteration order is unspecified, so the groups come out in no fixed order until
        // applySort runs.
        for (Map.Entry<String, FolderFilter> pair : map.entrySet()) {
            FolderFilter group = pair.getValue();
            groups.add(group);
        }

        // The final list is refilled in place, replacing every earlier group.
        this.groups.clear();
        this.groups.addAll(groups);
    }

    private void applyFilter() {
        filteredGroups.clear();
        // A null or whitespace-only query passes every group; otherwise FolderFilter.matches
        // decides per group.
        if (query == null || query.trim().length() == 0) {
            filteredGroups.addAll(groups);
        }
        else
        {
            for (FolderFilter group : groups) {
                if (group.matches(query)) {
                    filteredGroups.add(group);
                }
            }
        }
    }

    private void applySort() {
        Collections.sort(groups, TagComparators.getComparator(sortMode));
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        applySort();
        applyFilter();
    }

    public List<FolderFilter> getFilteredGroups() {
        return this.filteredGroups;
    }

    public int getSortMode() {
        return this.sortMode;
    }

    /**
     * An empty song list leaves no groups, and getFilteredGroups then returns an empty list.
     */
    public void refresh(List<MediaItem> songs) {
        groupSongs(songs);
        applySort();
        applyFilter();
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
