// Host stand-in for the device's media side, for Robolectric runs only (used by the start and the tests):
// copies a music folder with its sub-folders into the emulated external storage, registers the MediaStore
// provider (authority "media") filled by MusicFolder's scan, and registers each file's audio track with Robolectric's
// ShadowMediaExtractor, ShadowMediaMetadataRetriever and ShadowMediaCodec (a codec that passes the 16-bit
// PCM through: WAV data as it is, MP3 as decoded with JLayer by MusicFolder), and paces Robolectric's
// AudioTrack as a device's blocking write: each write returns after its play time (Robolectric's returns at once).
package com.renverio.app.musicplayer.host;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class HostMedia {
    private static final int BUFFER_SIZE = 4096;

    /** Holds each AudioTrack write for its play time at the track's format (PCM 16-bit) and speed, as a device's blocking write. */
    static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = (track, bytes, format) -> {
        float speed = track.getPlaybackParams() == null ? 1f : track.getPlaybackParams().getSpeed();
        long us = (long) (bytes.length * 1_000_000L / (format.getSampleRate() * format.getChannelCount() * 2L) / speed);
        try {
            Thread.sleep(us / 1000, (int) (us % 1000) * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    /** The music folder the start and the tests use: system property music.dir (set by the pom). */
    public static File musicDir() {
        return new File(System.getProperty("music.dir", "stubs/music"));
    }

    /** Installs the media provider over a copy of musicDir in external storage; returns the scanned songs. */
    public static List<MusicFolder.Song> install(File musicDir) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        copy(musicDir, music);

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaCodec.CodecConfig pcmCopy = new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("audio/raw", pcmCopy);
        ShadowMediaCodec.addDecoder("audio/mpeg", pcmCopy);
        ShadowAudioTrack.addAudioDataListener(PACE); // Robolectric's reset clears the listeners after each test

        ContentResolver resolver = context.getContentResolver();
        List<MusicFolder.Song> songs = MusicFolder.scan(music);
        for (MusicFolder.Song s : songs) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.values);
            register(context, s, uri);
        }
        return songs;
    }

    private static void copy(File dir, File to) throws IOException {
        to.mkdirs();
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("No music folder: " + dir.getAbsolutePath());
        for (File f : files) {
            if (f.isDirectory()) copy(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void register(Context context, MusicFolder.Song s, Uri uri) {
        MediaFormat format = MediaFormat.createAudioFormat(s.extractorMime, s.sampleRate, s.channels);
        format.setLong(MediaFormat.KEY_DURATION, s.durationMs() * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER_SIZE);
        for (DataSource source : new DataSource[]{DataSource.toDataSource(context, uri),
                DataSource.toDataSource(s.file.getAbsolutePath()), DataSource.toDataSource(context, Uri.fromFile(s.file))}) {
            ShadowMediaExtractor.addTrack(source, format, s.pcm);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(s.durationMs()));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, s.values.getAsString(MediaStore.Audio.Media.TITLE));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, s.values.getAsString(MediaStore.Audio.Media.ARTIST));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, s.values.getAsString(MediaStore.Audio.Media.ALBUM));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, s.values.getAsString(MediaStore.Audio.Media.MIME_TYPE));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
    }
}
