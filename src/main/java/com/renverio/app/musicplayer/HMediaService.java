/*
 * Runs playback in a started service. The static send* helpers pack an action string and any
 * extras into an explicit Intent for this service. onStartCommand matches the action and calls a
 * private handler, and each handler forwards to the single PlayerController. Notification buttons
 * arrive through onAction and reuse the same handlers, and PlaybackManager answers the repeat
 * queries this object passes on. onCreate must run before any handler acts, because it builds the
 * notification manager, then the player that takes it, then the position broadcaster; onDestroy
 * releases and nulls all three.
 */
package com.renverio.app.musicplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renverio.app.musicplayer.events.PositionBroadcaster;
import com.renverio.app.musicplayer.playback2.MediaNotificationManager;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine;
import com.renverio.app.musicplayer.playback2.PlayerController;
import com.renverio.app.musicplayer.playback.PlaybackManager;

/**
 * Started-only service that turns the com.renverio.* intent actions and notification media actions
 * into calls on one PlayerController. Every handler does nothing while player is null, before
 * onCreate or after onDestroy.
 */
public class HMediaService extends Service implements
		MediaNotificationManager.MediaActionListener,
		PlaybackStateMachine.QueueProvider, PositionBroadcaster.PositionListener {

	/**
	 * Only logs; the player and notification are built in onCreate, not here.
	 */
	public HMediaService() {
		Log.d("MEDIA", "HMediaService Created");
	}

	// 재생목록의 전곡 총 갯수
	@Override
	public int getQueueSize() {
		return PlaybackManager.getInstance(this).getDelayTime();
	}

	// 시간이 바뀔때 노티커이션을 한번 갱신한다
	@Override
	public void onPositionChanged(long position) {
		// Rebuilds the notification from the NowPlaying snapshot on each position tick so its
		// progress stays current, but not while playback is stopped, and not while player is null.
		if (player != null && player.getMediaState() != PlaybackStateMachine.MediaState.MEDIA_STATE_STOP) {
			mediaSession.showNotification(this, NowPlaying.getInstance());
		}
	}

	@Override
	public void onDurationChanged(long position) {
		// Same refresh for a new duration; the parameter itself is not read, because the
		// notification reads NowPlaying.
		if (player != null && player.getMediaState() != PlaybackStateMachine.MediaState.MEDIA_STATE_STOP) {
			mediaSession.showNotification(this, NowPlaying.getInstance());
		}
	}

	@Override
	public boolean isRepeatOne() {
		// Repeat and stop-at-end settings are read from the PlaybackManager singleton on each call
		// rather than cached in this service.
		return PlaybackManager.getInstance(this).isRepeatOne();
	}

	@Override
	public boolean isStopAtEnd() {
		return PlaybackManager.getInstance(this).isStopAtEnd();
	}

	@Override
	public int getRepeatLimit() {
		return PlaybackManager.getInstance(this).getPlayMode();
	}

	/**
	 * Null before onCreate and after onDestroy; every playback handler checks it, so intents or
	 * actions outside that window do nothing.
	 */
	private PlayerController player;

	private PositionBroadcaster notifier;

	/**
	 * Shows the playback notification and takes media-button intents; this service is passed to it
	 * as its action listener in onCreate.
	 */
	private MediaNotificationManager mediaSession;

	// Restarts the current song instead of going back once it has played for a while
	private void playPrevious() {
		if (player == null) return;
		// A segment always steps back a track; otherwise progress decides against 3,000,000, in
		// the units of NowPlaying.progress: at 1,000,000 the previous track plays, at 5,000,000
		// the current one restarts at 0.
		if (NowPlaying.getInstance().hasSegment || NowPlaying.getInstance().progress < 3000000L) {
			player.previous();
		} else {
			player.setPosition(0);
		}
	}

	private void play() {
		if (player != null) player.play();
	}

	public static void sendPrevSong(Context context){
		if (context == null) return;

		// Each sender builds an explicit intent for this service from the application context and
		// hands it to startServiceIntent.
		Intent prevIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		prevIntent.setAction("com.renverio.prevsong");
		startServiceIntent(context, prevIntent);
	}

	private void close() {
		if (player != null) player.stop();
	}

	private void seekTo(long milliSeconds) {
		if (player != null) player.setPosition(milliSeconds);
	}

	public static void sendSeek(Context context, long milliSeconds) {
		if (context == null) return;

		Intent seekIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		seekIntent.setAction("com.renverio.seek");
		seekIntent.putExtra("SEEKTO", milliSeconds);
		startServiceIntent(context, seekIntent);
	}

	@Override
	public void onSeek(long ms) {
		// Scales the notification's seek value by 1000 before routing it through an intent, so
		// onSeek(1500) delivers SEEKTO 1,500,000 to seekTo and then player.setPosition.
		sendSeek(this, ms * 1000L);
	}

	public static void sendClose(Context context) {
		if (context == null) return;

		Intent closeIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		closeIntent.setAction("com.renverio.close");
		startServiceIntent(context, closeIntent);
	}

	public static void sendApplySeekTo(Context context, long milliSeconds) {
		Intent seekIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		// Unlike com.renverio.seek, this action is handled by player.seekTo, and a missing SEEKTO
		// extra arrives as -1 rather than 0.
		seekIntent.setAction("com.renverio.apply_ab_seek_to");
		seekIntent.putExtra("SEEKTO", milliSeconds);
		startServiceIntent(context, seekIntent);
	}

	public static void sendSpeedChange(Context context) {
		if (context == null) return;

		Intent speedChangeIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		speedChangeIntent.setAction("com.renverio.apply.speedchange");
		startServiceIntent(context, speedChangeIntent);
	}

	private static void startServiceIntent(Context context, Intent prevIntent) {
		// Always starts the service through the application context, whichever context the caller
		// passed.
		context.getApplicationContext().startService(prevIntent);
	}

	private void fastForward() {
		if (player != null) {
			// Jumps 2,000,000 position units ahead and clamps to the duration: progress 9,000,000
			// with duration 10,000,000 lands at 10,000,000, not 11,000,000.
			long seekPos = NowPlaying.getInstance().progress + 2000000;
			long duration = NowPlaying.getInstance().duration;
			if (seekPos >= duration) seekPos = duration;
			player.setPosition(seekPos);
		}
	}

	public static void sendFastForward(Context context) {
		if (context == null) return;

		Intent fastForwardIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		fastForwardIntent.setAction("com.renverio.fastforward");
		startServiceIntent(context, fastForwardIntent);
	}

	private void fastRewind() {
		if (player != null) {
			// Steps back 2,000,000 units and clamps at zero: progress 1,500,000 becomes 0 rather
			// than -500,000.
			long seekPos = NowPlaying.getInstance().progress - 2000000;
			if (seekPos < 0) seekPos = 0;
			player.setPosition(seekPos);
		}
	}

	public static void sendFastRewind(Context context) {
		if (context == null) return;

		Intent fastRewindIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		fastRewindIntent.setAction("com.renverio.fastrewind");
		startServiceIntent(context, fastRewindIntent);
	}

	public static void sendNext(Context context) {
		if (context == null) return;

		Intent nextIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		nextIntent.setAction("com.renverio.nextsong");
		startServiceIntent(context, nextIntent);
	}

	private void applySpeedChange() {
		if (player != null) player.applySpeed();
	}

	private void pause() {
		if (player != null) player.pause();
	}

	public static void sendPause(Context context) {
		if (context == null) return;

		Intent pauseIntent = new Intent(context.getApplicationContext(), HMediaService.class);
		pauseIntent.setAction("com.renverio.pause");
		startServiceIntent(context, pauseIntent);
	}

	private void togglePlayPause() {
		if (player == null) return;
		// Resumes only from the paused state; from any other state it calls play, the same choice
		// onAction makes for PLAY.
		if (player.getMediaState() == PlaybackStateMachine.MediaState.MEDIA_STATE_PAUSE) {
			player.resumeFromPause();
		} else {
			player.play();
		}
	}

	public static void sendJustPlay(Context context) {
		if (context == null) return;

		Intent intent = new Intent(context.getApplicationContext(), HMediaService.class);
		intent.setAction("com.renverio.justplay");
		startServiceIntent(context, intent);
	}

	public static void sendPlayAtPosition(Context context, int position) {
	    Intent intent = new Intent(context.getApplicationContext(), HMediaService.class);
	    intent.setAction("com.renverio.playatPos");
	    intent.putExtra("position", position);
	    startServiceIntent(context, intent);
    }

    private void playAtPosition(int position) {
		if (player == null) return;

		//get PlaybackManager and call setPosition
        PlaybackManager.getInstance(this).setPosition(position);

        //get PlayerController and call reload
        player.reload();
    }

    public static void sendPlayForce(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), HMediaService.class);
        intent.setAction("com.renverio.playforce");
        startServiceIntent(context, intent);
    }

	private void playNext() {
		if (player != null) player.next();
	}

    public static void sendPlaySource(Context context, PlaybackManager.Player playerOption) {
        // Writes the chosen player to the PlaybackManager singleton at once, before the service
        // receives anything, then asks the service to reload through the playforce action.
        PlaybackManager.getInstance(context).setPlayer(playerOption);

        sendPlayForce(context);
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Order matters: PlayerController takes the notification manager in its constructor, so
		// mediaSession must exist first.
		mediaSession = new MediaNotificationManager(this, this);

		player = new PlayerController(this, mediaSession, PlaybackManager.getInstance(this), this);

		notifier = new PositionBroadcaster(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each resource is released and nulled, so later intents or callbacks find player null and
		// do nothing.
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}

		if (player != null) {
			player.release();
			player = null;
		}

		if (notifier != null) {
			notifier.removeListener(this);
			notifier = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, which Android delivers when it restarts a sticky service, skips all
		// dispatch.
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null) {
				// Actions are matched ignoring case, except com.renverio.apply.speedchange, which
				// uses equals and must match exactly; an unknown action falls through without
				// effect.
				if ("com.renverio.nextsong".equalsIgnoreCase(action)) {
					playNext();
				} else if ("com.renverio.prevsong".equalsIgnoreCase(action)) {
					playPrevious();
				} else if ("com.renverio.play".equalsIgnoreCase(action)) {
				    play();
				} else if ("com.renverio.justplay".equalsIgnoreCase(action)) {
					togglePlayPause();
				} else if ("com.renverio.pause".equalsIgnoreCase(action)) {
					pause();
				} else if ("com.renverio.close".equalsIgnoreCase(action)) {
					close();
				} else if ("com.renverio.fastforward".equalsIgnoreCase(action)) {
					fastForward();
				} else if ("com.renverio.fastrewind".equalsIgnoreCase(action)) {
					fastRewind();
				} else if ("com.renverio.seek".equalsIgnoreCase(action)) {
					long milliSeconds = intent.getLongExtra("SEEKTO", 0);
					seekTo(milliSeconds);
				} else if ("com.renverio.apply_ab_seek_to".equalsIgnoreCase(action)) {
					final long seekTo = intent.getLongExtra("SEEKTO", -1);
					if (player != null) player.seekTo(seekTo);
				} else if ("com.renverio.apply.speedchange".equals(action)) {
					applySpeedChange();
				} else if ("com.renverio.playatPos".equalsIgnoreCase(action)) {
				    int position = intent.getIntExtra("position", 0);
				    playAtPosition(position);
                } else if ("com.renverio.playforce".equalsIgnoreCase(action)) {
                    if (player != null)player.reload();
                }
			}

			// Runs for every non-null intent after the action branch, including ones with no
			// action, so media-button intents sent here reach the notification manager.
			mediaSession.handleMediaButton(intent);
		}
		// Returns the default start mode from Service rather than choosing one here.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onAction(MediaNotificationManager.MediaAction action) {
		// PLAY repeats togglePlayPause's choice inline, PREV reuses playPrevious and its restart
		// threshold, and any other action is ignored.
		switch (action) {
			case PLAY:
				if (player != null) {
					if (player.getMediaState() == PlaybackStateMachine.MediaState.MEDIA_STATE_PAUSE)
						player.resumeFromPause();
					else
						player.play();
				}
			break;
			case NEXT:
				if (player != null) player.next();
				break;
			case PAUSE:
				if (player != null) player.pause();
				break;
			case PREV:
				playPrevious();
				break;
			default:
				break;
		}
	}
}
