/*
 * Publishes now-playing data to the system through a MediaSessionCompat and a media-style
 * notification. The session's callback forwards play, pause, seek and skip commands to a
 * MediaActionListener, while the notification's buttons send action strings to HMediaService.
 * showNotification is the entry point: it derives the playing flag from nowPlaying.playState,
 * pushes playback state and metadata into the session, then builds and posts the notification
 * under id 10. Positions in both come from NowPlaying.getInstance().progress. release must be the
 * last call, since it clears the context and releases the session the other methods use.
 */
package com.renverio.app.musicplayer.playback2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.renverio.app.musicplayer.HMediaService;
import com.renverio.app.musicplayer.PlayerActivity;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;
import com.renverio.app.musicplayer.images.AlbumArtLoader;

public class MediaNotificationManager {
    private Context appContext = null;

    private MediaSessionCompat mediaSession = null;
    private NotificationManager notificationManager = null;

    public enum MediaAction {
        PLAY,
        NEXT,
        PAUSE,
        PREV
    }

    public interface MediaActionListener {
        void onAction(MediaAction action);
        void onSeek(long progressMS);
    }

    /**
     * Each callback checks listener for null, so a null listener leaves commands unanswered.
     * handleMediaButton routes button intents into this same callback.
     */
    public MediaNotificationManager(Context context, MediaActionListener listener) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mediaSession = new MediaSessionCompat(context, "HMediaService");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                if(listener != null) {
                    listener.onAction(MediaAction.PAUSE);
                }
            }

            @Override
            public void onPlay() {
                if(listener != null) {
                    listener.onAction(MediaAction.PLAY);
                }
            }

            @Override
            public void onSeekTo(long pos) {
                if(listener != null) {
                    listener.onSeek(pos);
                }
            }

            @Override
            public void onSkipToNext() {
                if(listener != null) {
                    listener.onAction(MediaAction.NEXT);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if(listener != null) {
                    listener.onAction(MediaAction.PREV);
                }
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * Fills the duration key with getDurationSeconds() as returned and loads album art through the
     * stored application context.
     */
    private MediaMetadataCompat createMetadata(NowPlaying nowPlaying) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying.title);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying.artist);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, nowPlaying.getDurationSeconds());
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                AlbumArtLoader.loadAlbumArt(appContext, nowPlaying.albumId));
        return builder.build();
    }

    /**
     * All action intents share request code 0. Because Intent equality includes the action, each
     * action string still gets its own PendingIntent, and FLAG_UPDATE_CURRENT reuses it on later
     * calls.
     */
    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(appContext, HMediaService.class);
        intent.setPackage(appContext.getPackageName());
        intent.setAction(action);
        return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private Notification buildNotification(String title, String subTitle,
                                           Bitmap albumBitmap, boolean isPlaying) {
        // Notification channels exist only from Android O, so the check guards ensureChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel();
        }

        // Tapping the notification opens PlayerActivity in a fresh task, with the extra FROM set
        // to Notification.
        Intent resultIntent = new Intent(appContext, PlayerActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("FROM", "Notification");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext,
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A missing cover falls back to the bundled default album drawable.
        Bitmap default_ic_action = (albumBitmap != null) ? albumBitmap :
                BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_action_album_default);

        // The channel id must match the one ensureChannel creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "com.acme.app.musicplayer.MUSIC_CHANNEL_ID");

        // prev
        builder.addAction(R.drawable.ic_stat_player_prev, appContext.getString(R.string.prevsong),
                createActionIntent("com.renverio.prevsong"));

        // pause/play
        if (isPlaying) {
            builder.addAction(R.drawable.ic_stat_player_pause, appContext.getString(R.string.pausesong),
                    createActionIntent("com.renverio.pause"));
        } else {
            builder.addAction(R.drawable.ic_stat_player_play, appContext.getString(R.string.playsong),
                    createActionIntent("com.renverio.justplay"));
        }

        // next
        builder.addAction(R.drawable.ic_stat_player_next, appContext.getString(R.string.nextsong),
                createActionIntent("com.renverio.nextsong"));

        // Cancel
        builder.addAction(R.drawable.ic_stat_player_close, appContext.getString(R.string.stopsong),
                createActionIntent("com.renverio.close"));

        builder.setSmallIcon(R.drawable.ic_stat_player_notification);
        // From Android O the channel's IMPORTANCE_LOW governs ranking; this priority applies only
        // on earlier versions.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(mediaSession.getSessionToken());
        style.setShowCancelButton(true);
        // These indexes point at the addAction calls above in order; the compact view holds at
        // most three. Adding, removing or reordering an action changes which buttons show.
        style.setShowActionsInCompactView(0, 1, 2);
        // The MediaStyle cancel button and swiping the notification away both send the same close
        // action as the fourth button.
        style.setCancelButtonIntent(createActionIntent("com.renverio.close"));
        builder.setStyle(style);
        builder.setDeleteIntent(createActionIntent("com.renverio.close"));

        // Backdates the timestamp by progress divided by 1000: a progress of 90_000_000 gives a
        // time of now minus 90_000.
        int position = (int) (NowPlaying.getInstance().progress / 1000);
        builder.setWhen(System.currentTimeMillis() - position);

        builder.setLargeIcon(default_ic_action);
        return builder.build();
    }

    /**
     * Creates the channel only when it is missing, so an existing channel keeps its settings.
     */
    private void ensureChannel() {
        NotificationChannel channel = notificationManager.getNotificationChannel("com.acme.app.musicplayer.MUSIC_CHANNEL_ID");
        if (channel == null) {
            channel = new NotificationChannel(
                    "com.acme.app.musicplayer.MUSIC_CHANNEL_ID",
                    appContext.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(appContext.getString(R.string.notification_channel_description));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Both masks advertise play-pause, play from media id and from search, the skips and seek.
     * They differ only in offering ACTION_PAUSE while playing and ACTION_PLAY otherwise. The
     * constructor's callback overrides play, pause, seek and the skips, but not the media-id or
     * search variants.
     */
    private long getPlaybackActions(boolean isPlaying) {
        return isPlaying
                ? PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SEEK_TO
                : PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SEEK_TO;
    }

    private PlaybackStateCompat createPlaybackState(boolean isPlaying) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(getPlaybackActions(isPlaying));
        // Only the playing flag is consulted, so a stopped player is reported as STATE_PAUSED. The
        // position is progress divided by 1000, at speed 1.0.
        builder.setState(
                isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                NowPlaying.getInstance().progress / 1000L,
                1.0f
        );
        return builder.build();
    }

    /**
     * A null metadata keeps what the session already holds. The session is activated on every
     * update.
     */
    private void updateSession(boolean isPlaying, MediaMetadataCompat metadata) {
        PlaybackStateCompat playbackState = createPlaybackState(isPlaying);
        mediaSession.setPlaybackState(playbackState);
        if (metadata != null) {
            mediaSession.setMetadata(metadata);
        }
        mediaSession.setActive(true);
    }

    /**
     * MediaButtonReceiver turns the intent's key event into a call on the session callback set in
     * the constructor.
     */
    public void handleMediaButton(Intent intent) {
        MediaButtonReceiver.handleIntent(mediaSession, intent);
    }

    /**
     * Clears appContext and releases mediaSession. notificationManager is kept.
     */
    public void release() {
        appContext = null;
        // Deactivating before release tells connected controllers that the session has ended.
        mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * The appContext parameter shadows the field and is used only for the album art loaded here,
     * so art is loaded once for the metadata and again for the notification. Posting under id 10,
     * the id PlayerController passes to startForeground, replaces the foreground notification
     * rather than adding another.
     */
    public Notification showNotification(Context appContext, NowPlaying nowPlaying) {
        boolean isPlaying = nowPlaying.playState == MediaState.MEDIA_STATE_PLAY;
        MediaMetadataCompat metadata = createMetadata(nowPlaying);
        updateSession(isPlaying, metadata);

        Bitmap albumArt = AlbumArtLoader.loadAlbumArt(appContext, nowPlaying.albumId);
        Notification notification = buildNotification(nowPlaying.title, nowPlaying.artist, albumArt, isPlaying);
        notificationManager.notify(10, notification);
        return notification;
    }
}
