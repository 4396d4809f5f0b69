/*
 * Implements SongFilter for an artist entry, keeping the title for search matching and artistId
 * for loading; every getSongs call goes to MediaQuery.tracksByArtist.
 */
package com.renverio.app.musicplayer.filter;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.events.MediaQuery;

import java.util.List;
import java.util.Locale;

/**
 * Matches on title only, normalised as in CombinedFilter. getSongs queries tracks by artist using
 * the stored artistId.
 */
public class SingleFilter implements SongFilter {
	public final String title;
	public final long artistId;

	public SingleFilter(long artistId, String title, int albumCount, int trackCount) {
		this.title = title;
		this.artistId = artistId;
	}

	@Override
	public boolean matches(String s) {
		// s must be passed already upper-cased and normalised; a null title never matches.
		if(title != null && AppUtils.removeSpacesAndQuotes(title).toUpperCase(Locale.US).contains(s)) {
			return true;
		}
		return false;
	}

	public List<MediaItem> getSongs(Context context) {
		return MediaQuery.tracksByArtist(context, artistId);
	}
}
