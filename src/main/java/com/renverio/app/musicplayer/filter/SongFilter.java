/*
 * Search-match contract implemented by CombinedFilter, FolderFilter and SingleFilter.
 */
package com.renverio.app.musicplayer.filter;

public interface SongFilter {
	boolean matches(String s);
}
