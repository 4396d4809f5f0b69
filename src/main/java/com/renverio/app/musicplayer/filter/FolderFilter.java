/*
 * Groups songs by the folder that holds them. The constructor reduces a file path to its parent
 * folder, plus a copy with the external storage root stripped. matches searches the folder path,
 * and the songs list that callers fill is pruned by removeUnavailable or getExistingSongs.
 */
package com.renverio.app.musicplayer.filter;

import android.content.Context;
import android.os.Environment;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.songlist.SongModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderFilter implements SongFilter {
	private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private final String path;
	private final String relativePath;
	public List<MediaItem> songs = new ArrayList<>();

	public FolderFilter(String path, long dateAdded) {
		this.path = getParentPath(path);
		// Example: with storage root /root, the file /root/Music/a.mp3 gives path /root/Music and
		// relativePath /Music; a path outside the root is kept whole.
		this.relativePath = (this.path.startsWith(storageRoot))
				? this.path.substring(storageRoot.length())
				: this.path;
	}

	public static String getParentPath(String filePath) {
		String parentPath = "";
		try {
			File file = new File(filePath);
			parentPath = file.getParent();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return parentPath;
	}

	@Override
	public boolean matches(String s) {
		if(path != null && AppUtils.removeSpacesAndQuotes(path).toUpperCase(Locale.US).contains(s)) {
			return true;
		}
		return false;
	}

	public String getRelativeName() {
		return relativePath;
	}

	public boolean removeUnavailable(Context context) {
		int songsSize = songs.size();

		if(songsSize == 0)
			return true;

		// Walks backwards so that removing an index does not shift entries not yet visited; the
		// result is true when the list ends empty, including when it started empty.
		for(int n = songsSize - 1; n >= 0; --n) {
			MediaItem song = songs.get(n);
			if(song.isHidden(context) || song.isDeleted())
				songs.remove(n);
		}

		return songs.size() == 0;
	}

	public List<MediaItem> getExistingSongs(Context ctx) {
		List<MediaItem> existingSongs = new ArrayList<>();

		int songsSize = songs.size();

		for(int k = 0; k < songsSize; k++) {
			MediaItem song = songs.get(k);
			SongModel model = SongModel.getInstance();
			if(model.getSong(ctx, song.getSongId()) != null) {
				existingSongs.add(song);
			} else {
				// Removal shifts later items down, so k and songsSize step back to revisit this
				// index: for [A, B, C] with B missing, C is checked next at index 1.
				songs.remove(k);
				k--;
				songsSize--;
			}
		}

		return existingSongs;
	}
}
