/*
 * Album-level song filter: matches tests a search string against the artist and then the title,
 * and getSongs loads the album's tracks from MediaQuery using albumId.
 */
package com.renverio.app.musicplayer.filter;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.events.MediaQuery;

import java.util.List;
import java.util.Locale;

public class CombinedFilter implements SongFilter {
	public final String title;
	public final String artist;
	public final long albumId;

	public CombinedFilter(long albumId, String title, String artist, long trackCount) {
		this.title = title;
		this.artist = artist;
		this.albumId = albumId;
	}

	@Override
	public boolean matches(String s) {
		// s must already be upper case and normalised, because contains compares it with artist
		// text that is passed through removeSpacesAndQuotes and upper-cased with Locale.US, which
		// keeps case mapping independent of the device locale.
		if(artist != null && AppUtils.removeSpacesAndQuotes(artist).toUpperCase(Locale.US).contains(s)) {
			return true;
		}
		if(title != null && AppUtils.removeSpacesAndQuotes(title).toUpperCase(Locale.US).contains(s)) {
			return true;
		}
		return false;
	}

	public List<MediaItem> getSongs(Context context) {
		return MediaQuery.tracksByAlbum(context, albumId);
	}
}
