/*
 * Holds the play queue of whole songs and playlist segments, answers the player's navigation calls
 * and resolves per-item delay, speed and repeat overrides. The factory methods wrap their input in
 * QueueItem subclasses, write the queue to a cache file and store a start position in preferences
 * before building the object; restore reads both back. next, play and setPosition all follow one
 * order: sync shuffle with the settings, move the SortedQueue index, save that index, then rebuild
 * the TrackInfo that getQueue returns. Overrides live as fields on QueueItem, where -1 means use
 * PlaybackSettings.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;
import com.renverio.app.musicplayer.playback.queue.SortedQueue;
import com.renverio.app.musicplayer.playback2.TrackInfo;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.model.info.TimedTrack;
import com.renverio.app.musicplayer.track.model.info.Track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaybackQueue implements PlaybackManager.Player {
	/**
	 * Application context taken in the constructor; the navigation methods use it to save the
	 * position and to rebuild currentMedia.
	 */
	private final Context appContext;
	private final PlaybackSettings settings;
	/**
	 * TrackInfo for the current item, returned by getQueue and replaced by refreshCurrent after
	 * every move.
	 */
	private TrackInfo currentMedia = null;
	/**
	 * Holds the items, the current index and the shuffle state; syncModes keeps the shuffle state
	 * matching the settings.
	 */
	private final SortedQueue<QueueItem> items = new SortedQueue<>();
	
	// Playlist 구성
	@Override
	public int size() {
		return items.count();
	}
	
	/**
	 * Stores the current index under the same key that loadPosition reads back in restore.
	 */
	private void savePosition(Context context) {
		storePosition(context, items.getCurrentIndex());
	}
	
	// 내부
	private static void storePosition(Context context, int value) {
		PrefsHelper.putInt(context, "CURRENT_MEDIA_POSITION", value);
	}
	/**
	 * sortIndex serves as the item's delay override. Any value other than -1 wins; otherwise the
	 * global delay applies. Example: sortIndex 3 returns 3, and sortIndex -1 returns
	 * settings.getDelayTime(). Tracks that are not QueueItem instances always use the settings.
	 */
	@Override
	public int getTrackDelay(Track item) {
		if (item instanceof QueueItem) {
			QueueItem queueItem = (QueueItem) item;
			int itemIndex = queueItem.sortIndex;
			if (itemIndex != -1) {
				return itemIndex;
			}
		}
		
		return settings.getDelayTime();
	}
	
	/**
	 * Same rule as getTrackDelay: an item speed of -1 means use settings.getSpeed().
	 */
	@Override
	public float getTrackSpeed(Track item) {
		if (item instanceof QueueItem) {
			QueueItem queueItem = (QueueItem) item;
			float itemSpeed = queueItem.speed;
			if (itemSpeed != -1) {
				return itemSpeed;
			}
		}
		
		return settings.getSpeed();
	}
	
	// 반복 구간(PlaylistEntry)을 담는 큐 항목
	public static class PlaylistQueueItem extends QueueItem implements TimedTrack {
		/**
		 * May be null when loadEntry found no row during restore; each getter then returns a
		 * default of -1, 0 or an empty string.
		 */
		private final PlaylistEntry entry;
		
		public PlaylistQueueItem(PlaylistEntry entry) {
			this.entry = entry;
		}
		
		@Override
		public long getOrder() {
			return 0;
		}
		
		@Override
		public long getEntryId() {
			if (entry != null) {
				return entry.getId();
			}
			return -1;
		}
		
		@Override
		public long getStartTime() {
//Playlist에 있을 때：사용자가 설정한 구간의 시작시간. 없으면 0 반환.
			if (entry != null) {
				return entry.getStartTime();
			}
			return 0;
		}
		
		@Override
		public String getName() {
			if (entry != null) {
				return entry.getName();
			}
			return "";
		}
		
		@Override
		public long getEndTime() {
			if (entry != null) {
				return entry.getEndTime();
			}
			return 0;
		}
		

		@Override
		public long getId() {
			if (entry != null) {
				return entry.getId();
			}
			return -1;
		}
		
		@Override
		public TrackInfo toMediaInfo(Context context) {
//PlaylistQueueItem을 URI, ID, 타이틀, 앨범, 곡길이(초→밀리초), 또는 flag들을 모아 TrackInfo 형태로 변환
			TrackInfo info = TrackInfo.createEmpty();
			// With a null entry, the empty TrackInfo is returned with none of these fields set.
			if (entry != null) {
				info.uri = MediaQuery.buildTrackUri(entry.getSong().getSongId());
				info.trackId = entry.getSong().getSongId();
				info.title = entry.getSong().getTitle();
				info.albumId = entry.getSong().getAlbumId();
				// For example, getDurationMs() 215 gives 215000.
				info.durationUs = entry.getSong().getDurationMs() * 1000;
				info.artist = entry.getSong().getArtist();
				info.artistId = entry.getSong().getArtistId();
				info.path = entry.getSong().getFilePath();
				info.album = entry.getSong().getAlbum();
				info.playedUs = 0;
				info.entryId = entry.getId();
				// hasSegment true, the segment bounds and entryId set apart this info from
				// SongQueueItem, which sets hasSegment false and entryId -1.
				info.hasSegment = true;
				info.partName = entry.getName();
				info.segment.startUs = entry.getStartTime();
				info.segment.endUs = entry.getEndTime();
				info.enabled = true;
			}
			return info;
		}
		
		@Override
		protected MediaItem getSong() {
			if (entry != null) {
				return entry.getSong();
			}
			return null;
		}
	}
	
	//base 클래스(QueueItem)
	public abstract static class QueueItem implements Track {
		/**
		 * Per-item overrides set by setTrackDelay, setTrackSpeed and setTrackRepeatCount; -1 means
		 * fall back to PlaybackSettings. saveQueue writes only the type and id, so after restore
		 * all three are back to -1.
		 */
		public int sortIndex = -1;
		public float speed = -1;
		private int repeatMode = -1;

		/**
		 * SongQueueItem overrides this to return true; PlaylistQueueItem inherits false.
		 */
		@Override
		public boolean isVisible() {
			return false;
		}
		
		abstract public long getEntryId();

		abstract protected MediaItem getSong();
		
		abstract public TrackInfo toMediaInfo(Context context);
		
		/**
		 * These final getters read through getSong() and return -1 or an empty string when
		 * loadSong or loadEntry gave null.
		 */
		@Override
		public final long getAlbumId() {
			MediaItem song = getSong();
			if (song != null) {
				return song.getAlbumId();
			}
			
			return -1;
		}
		
		@Override
		public final String getArtist() {
			MediaItem song = getSong();
			if (song != null) {
				return song.getArtist();
			}
			
			return "";
		}
		
		@Override
		public final long getSongId() {
			MediaItem song = getSong();
			if (song != null) {
				return song.getSongId();
			}
			
			return -1;
		}
		
		@Override
		public final String getTitle() {
			MediaItem song = getSong();
			if (song != null) {
				return song.getTitle();
			}
			
			return "";
		}
	}
	
	/**
	 * getEntryId returns song.getSongId(). That is the id saveQueue writes and loadQueue hands
	 * back to loadSong, so the two must agree.
	 */
	public static class SongQueueItem extends QueueItem {
// 단순히 곡 1개를 큐에 넣는다
		private final MediaItem song;
		
		public SongQueueItem(MediaItem song) {
			this.song = song;
		}
		
		@Override
		public long getOrder() {
			return 0;
		}
		
		@Override
		public boolean isVisible() {
			return true;
		}
		
		@Override
		public long getEntryId() {
			if (song != null) {
				return song.getSongId();
			}
			
			return -1;
		}
		
		@Override
		protected MediaItem getSong() {
			return song;
		}
		
		@Override
		public TrackInfo toMediaInfo(Context context) {
			TrackInfo info = TrackInfo.createEmpty();
			
			if (song != null) {
				info.uri = MediaQuery.buildTrackUri(song.getSongId());
				info.trackId = song.getSongId();
				info.title = song.getTitle();
				info.albumId = song.getAlbumId();
				info.artistId = song.getArtistId();
				info.durationUs = song.getDurationMs() * 1000;
				info.artist = song.getArtist();
				info.path = song.getFilePath();
				info.album = song.getAlbum();
				info.playedUs = 0;
				info.entryId = -1;
				info.hasSegment = false;
				
				info.partName = "NA";
				info.enabled = true;
			}
			return info;
		}
	}
	
	// 기본 Constructor
	private PlaybackQueue(Context context, List<QueueItem> items, int position) {
		this.appContext = context.getApplicationContext();
		this.settings = new PlaybackSettings(context);
		
		// 상태 등록
		syncModes();
		
		// 리스트 설정
		final int size = items.size();
		// Clamps an out-of-range position to the last item; restore passes its stored position
		// here unchecked. Example: size 3 and position 5 give index 2, and an empty list with
		// position 0 gives -1. After this, currentMedia is built for that index.
		this.items.setItems(items, (position >= size) ? (size - 1) : position);
		
		// 현재 미디어 갱신
		refreshCurrent(context);
	}
	
	/**
	 * Reads the layout saveQueue writes: an int count, then for each item an int type (0 for a
	 * song, anything else for a segment) and a long id. Any read error throws, so a partly read
	 * file yields no items.
	 */
	private static List<QueueItem> loadQueue(Context context) throws IOException {
		List<QueueItem> items = new ArrayList<>();
		File queueFile = new File(context.getCacheDir(), "playList.info");
		
		try (DataInputStream stream = new DataInputStream(new FileInputStream(queueFile))) {
			final int size = stream.readInt();
			for (int i = 0; i < size; i++) {
				// 타입(0=Song, 1=Playlist)과 ID를 저장한 순서대로 읽는다.
				boolean isSong = (stream.readInt() == 0);
				long id = stream.readLong();
				QueueItem item;
				if(isSong) {
					// A null song or entry is still wrapped, so the queue keeps its length and
					// stays aligned with the stored index.
					MediaItem song = loadSong(context, id);
					item = new SongQueueItem(song);
				} else {
					PlaylistEntry entry = loadEntry(context, id);
					item = new PlaylistQueueItem(entry);
				}
				items.add(item);
			}
		}
		return items;
	}
	
	private static int loadPosition(Context context) {
		return PrefsHelper.getInt(context, "CURRENT_MEDIA_POSITION", 0);
	}
	
	/**
	 * Overwrites the cache file. The id written is getEntryId(): the song id for a song and the
	 * entry id for a segment.
	 */
	private static void saveQueue(Context context, List<QueueItem> items) throws IOException {
		File queueFile = new File(context.getCacheDir(), "playList.info");
		
		try (DataOutputStream userData = new DataOutputStream(new FileOutputStream(queueFile))) {
			final int size = items.size();
			userData.writeInt(size);
			
			for (int i = 0; i < size; i++) {
				QueueItem item = items.get(i);
				
				// Anything that is not a SongQueueItem is written as type 1 and read back as a
				// PlaylistQueueItem.
				boolean isTrack = (item instanceof SongQueueItem);
				
				userData.writeInt(isTrack ? 0 : 1);
				userData.writeLong(item.getEntryId());
			}
		}
	}
	
	// Playlist 변경
	public static PlaybackQueue createFromSongs(Context context, List<MediaItem> entries, int position) {
		List<QueueItem> items = new ArrayList<>();
		
		final int count = entries.size();
		for (int i = 0; i < count; i++) {
			SongQueueItem item = new SongQueueItem(entries.get(i));
			items.add(item);
		}
		
		// A failed write is only printed; the returned queue still holds the new items.
		try {
			saveQueue(context, items);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Empty input stores -1. An index past the end restarts at 0, unlike the constructor,
		// which clamps to the last item. Example: 4 songs with position 7 stores 0.
		position = entries.isEmpty() ? -1 :
				((position >= entries.size()) ? 0 : position);
		storePosition(context, position);
		return new PlaybackQueue(context, items,
				position);
	}

	/**
	 * Same flow as createFromSongs, but each entry is wrapped as a segment item.
	 */
	public static PlaybackQueue createFromEntries(Context context, List<PlaylistEntry> entries, int position) {
		List<QueueItem> items = new ArrayList<>();
		
		final int count = entries.size();
		for (int i = 0; i < count; i++) {
			PlaylistQueueItem item = new PlaylistQueueItem(entries.get(i));
			items.add(item);
		}
		
		try {
			saveQueue(context, items);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		position = entries.isEmpty() ? -1 :
				((position >= entries.size()) ? 0 : position);
		storePosition(context, position);
		return new PlaybackQueue(context, items, position);
	}

	/**
	 * PlaylistEntry is tested before MediaItem, and objects of neither type are dropped. The
	 * position is checked against the filtered list: three objects with one unknown type leave two
	 * items, so position 2 becomes 0.
	 */
	public static PlaybackQueue createMixed(Context context, List<Object> entries, int position) {
		List<QueueItem> items = new ArrayList<>();
		
		final int count = entries.size();
		for (int i = 0; i < count; i++) {
			Object obj = entries.get(i);
			QueueItem item = null;
			if (obj instanceof PlaylistEntry) {
				item = new PlaylistQueueItem((PlaylistEntry) obj);
			} else if (obj instanceof MediaItem) {
				item = new SongQueueItem((MediaItem) obj);
			}
			
			if (item != null) {
				items.add(item);
			}
		}
		
		try {
			saveQueue(context, items);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		position = items.isEmpty() ? -1 :
				((position >= items.size()) ? 0 : position);
		storePosition(context, position);
		return new PlaybackQueue(context, items, position);
	}


	/**
	 * Resolves a song id through the SongModel singleton; loadQueue uses it for type 0 records.
	 */
	public static MediaItem loadSong(Context context, long songId) {
		return SongModel.getInstance().getSong(context, songId);
	}
	
	private static PlaylistEntry loadEntry(Context context, long entryId) {
		// A list carries the result out of the lambda. Only the first matching repeat part is
		// kept, and the method returns null when none match.
		final List<PlaylistEntry> results = new ArrayList<>();
		
		DbTransactions.readWith(context, db -> {
			List<PlaylistEntry> repeatEntries = RepeatPartDao
					.getRepeatPartsById(context, db, entryId);
			final int size = repeatEntries.size();
			if (size > 0) {
				results.add(repeatEntries.get(0));
			}
		});
		
		return (results.size() == 0) ? null : results.get(0);
	}
	
	// 큐 복원
	public static PlaybackQueue restore(Context context) {
		// Defaults to 0 when no position was stored.
		int position = loadPosition(context);
		
		List<QueueItem> items = new ArrayList<>();
		
		try {
			// loadQueue returns only after a full read. On an IOException, such as a missing file,
			// items stays empty and the queue starts empty.
			items.clear();
			items.addAll(loadQueue(context));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new PlaybackQueue(context, items, position);
	}
	
	@Override
	public TrackInfo getQueue() {
		return currentMedia;
	}
	
	@Override
	public PlaybackSettings getSettings() {
		return settings;
	}
	
	@Override
	public QueueItem getTrack(int poston) {
		return items.getItems().get(poston);
	}
	
	/**
	 * Same override rule as getTrackDelay, applied to the current item.
	 */
	@Override
	public int getDelayTime() {
		QueueItem item = items.getCurrent();
		if (item != null) {
			if (item.sortIndex != -1) {
				return item.sortIndex;
			}
		}
		
		return settings.getDelayTime();
	}
	
	/**
	 * Advances exactly as next() does.
	 */
	@Override
	public void stop() {
		next();
	}
	
	@Override
	public boolean isRepeatOne() {
		return settings.isRepeatOne();
	}
	
	@Override
	public boolean isStopAtEnd() {
		return getSettings().isStopAtEnd();
	}
	
	/**
	 * Steps back with items.previous(), then saves and refreshes in the same order as next().
	 */
	@Override
	public void play() {
		syncModes();
		items.previous();
		savePosition(appContext);
		refreshCurrent(appContext);
	}
	
	/**
	 * Stores the delay in sortIndex; unlike setTrackSpeed, it leaves currentMedia unchanged.
	 */
	@Override
	public void setTrackDelay(Track item, int value) {
		if (item instanceof QueueItem) {
			QueueItem trackItem = (QueueItem) item;
			trackItem.sortIndex = value;
		}
	}
	
	@Override
	public float getSpeed() {
		QueueItem item = items.getCurrent();
		if (item != null) {
			if (item.speed != -1) {
				return item.speed;
			}
		}
		
		return settings.getSpeed();
	}
	
	/**
	 * The index goes to SortedQueue without a range check here; it is then saved and currentMedia
	 * is rebuilt.
	 */
	@Override
	public void setPosition(int position) {
		syncModes();
		items.setCurrentIndex(position);
		savePosition(appContext);
		refreshCurrent(appContext);
	}
	
	/**
	 * Returns the current item's repeatMode if it is set, else settings.getRepeatCount().
	 */
	@Override
	public int getPlayMode() {
		QueueItem item = items.getCurrent();
		if (item != null) {
			if (item.repeatMode != -1) {
				return item.repeatMode;
			}
		}
		
		return settings.getRepeatCount();
	}
	
	@Override
	public void setTrackRepeatCount(Track item, int mode) {
		if (item instanceof QueueItem) {
			QueueItem trackItem = (QueueItem) item;
			trackItem.repeatMode = mode;
		}
	}
	
	@Override
	public void setTrackSpeed(Track item, float speed) {
		if (item instanceof QueueItem) {
			QueueItem trackItem = (QueueItem) item;
			trackItem.speed = speed;
		}
		
		// Recomputes the speed through getSpeed(), which reads the current item, so a change to
		// the current item shows up in currentMedia at once.
		if (currentMedia != null) {
			currentMedia.speed = getSpeed();
		}
	}
	
	/**
	 * Called before every move so a change to isShuffle takes effect on the next navigation. It
	 * toggles shuffle only on a mismatch.
	 */
	private void syncModes() {
		if (settings.isShuffle() != items.isShuffled()) {
			if (settings.isShuffle()) {
				items.enableShuffle();
			} else {
				items.disableShuffle();
			}
		}
	}
	
	/**
	 * Starts from TrackInfo.createEmpty(), so that value remains when no item is current;
	 * otherwise the item's info gets the resolved speed.
	 */
	private void refreshCurrent(Context context) {
		currentMedia = TrackInfo.createEmpty();
		
		QueueItem item = items.getCurrent();
		if (item != null) {
			currentMedia = item.toMediaInfo(context);
			currentMedia.speed = getSpeed();
		}
	}
	
	@Override
	public int getTrackRepeatCount(Track item) {
		if (item instanceof QueueItem) {
			QueueItem work = (QueueItem) item;
			if (work.repeatMode != -1) {
				return work.repeatMode;
			}
		}
		
		return settings.getRepeatCount();
	}
	
	@Override
	public void next() {
		// Shuffle is synced before the move so the step follows the current mode, and the index is
		// saved before currentMedia is rebuilt.
		syncModes();
		items.next();
		savePosition(appContext);
		refreshCurrent(appContext);
	}
}
