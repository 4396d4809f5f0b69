// Host stand-in for the device's media scanner, for Robolectric runs only: reads a music folder's WAV files
// (RIFF header, LIST/INFO tags) and MP3 files (ID3 tags through mp3agic; audio decoded with JLayer), its
// sub-folders' too, into the values of MediaStore.Audio.Media rows and the PCM that the codec stand-in hands back.
package com.renverio.app.musicplayer.host;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MusicFolder {

    /** One scanned file: its MediaStore row and its audio as 16-bit little-endian PCM. */
    public static class Song {
        public final File file;
        public final ContentValues values = new ContentValues();
        public String extractorMime;
        public int sampleRate;
        public int channels;
        public byte[] pcm;

        Song(File file) {
            this.file = file;
        }

        public long durationMs() {
            return pcm.length * 1000L / (sampleRate * channels * 2L);
        }
    }

    public static List<Song> scan(File dir) throws IOException {
        List<Song> songs = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return songs;
        Arrays.sort(files);
        // Only .wav and .mp3 files are taken, and a file that fails to read throws out of the
        // whole scan. The device's scanner also indexes other audio formats such as FLAC, Ogg and
        // AAC, and skips a file it cannot read.
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) songs.addAll(scan(f));
            else if (name.endsWith(".wav")) songs.add(readWav(f));
            else if (name.endsWith(".mp3")) songs.add(readMp3(f));
        }
        return songs;
    }

    private static Song base(File f, String mime) {
        Song s = new Song(f);
        String display = f.getName();
        s.values.put(Audio.Media.DATA, f.getAbsolutePath());
        s.values.put(Audio.Media.DISPLAY_NAME, display);
        s.values.put(Audio.Media.SIZE, f.length());
        s.values.put(Audio.Media.MIME_TYPE, mime);
        s.values.put(Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        s.values.put(Audio.Media.DATE_MODIFIED, f.lastModified() / 1000);
        s.values.put(Audio.Media.TITLE, display.substring(0, display.lastIndexOf('.')));
        s.values.put(Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        s.values.put(Audio.Media.ALBUM, f.getParentFile().getName());
        return s;
    }

    private static void tag(Song s, String column, String value) {
        if (value != null && !value.trim().isEmpty()) s.values.put(column, value.trim());
    }

    private static Song readWav(File f) throws IOException {
        Song s = base(f, "audio/x-wav");
        s.extractorMime = "audio/raw";
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("Not a RIFF/WAVE file: " + f);
        int pos = 12;
        while (pos + 8 <= b.limit()) {
            String id = new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id)) {
                if (b.getShort(body) != 1 || b.getShort(body + 14) != 16) throw new IOException("Only 16-bit PCM WAV: " + f);
                s.channels = b.getShort(body + 2);
                s.sampleRate = b.getInt(body + 4);
            } else if ("data".equals(id)) {
                s.pcm = Arrays.copyOfRange(b.array(), body, Math.min(body + size, b.limit()));
            } else if ("LIST".equals(id) && "INFO".equals(new String(b.array(), body, 4, StandardCharsets.US_ASCII))) {
                for (int p = body + 4; p + 8 <= body + size; ) {
                    String key = new String(b.array(), p, 4, StandardCharsets.US_ASCII);
                    int len = b.getInt(p + 4);
                    String value = new String(b.array(), p + 8, len, StandardCharsets.UTF_8).replace("\0", "");
                    if ("INAM".equals(key)) tag(s, Audio.Media.TITLE, value);
                    else if ("IART".equals(key)) tag(s, Audio.Media.ARTIST, value);
                    else if ("IPRD".equals(key)) tag(s, Audio.Media.ALBUM, value);
                    p += 8 + len + (len & 1);
                }
            }
            pos = body + size + (size & 1);
        }
        if (s.pcm == null || s.sampleRate == 0) throw new IOException("No fmt/data chunk: " + f);
        s.values.put(Audio.Media.DURATION, s.durationMs());
        return s;
    }

    private static Song readMp3(File f) throws IOException {
        Song s = base(f, "audio/mpeg");
        s.extractorMime = "audio/mpeg";
        try {
            Mp3File mp3 = new Mp3File(f.getAbsolutePath());
            ID3v1 tags = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            if (tags != null) {
                tag(s, Audio.Media.TITLE, tags.getTitle());
                tag(s, Audio.Media.ARTIST, tags.getArtist());
                tag(s, Audio.Media.ALBUM, tags.getAlbum());
                String track = tags.getTrack();
                // TRACK holds only the ID3 track number, and no YEAR is read from the tags. On the
                // device, TRACK adds the disc number times 1000 for multi-disc sets, and YEAR is
                // filled from the file's metadata.
                if (track != null && track.matches("\\d+(/\\d+)?")) s.values.put(Audio.Media.TRACK, Integer.parseInt(track.split("/")[0]));
            }
        } catch (Exception e) {
            throw new IOException("Cannot read ID3 tags of " + f, e);
        }
        decodeMp3(s);
        s.values.put(Audio.Media.DURATION, s.durationMs());
        return s;
    }

    private static void decodeMp3(Song s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(s.file)) {
            Bitstream bits = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header h;
            while ((h = bits.readFrame()) != null) {
                SampleBuffer buf = (SampleBuffer) decoder.decodeFrame(h, bits);
                s.sampleRate = decoder.getOutputFrequency();
                s.channels = decoder.getOutputChannels();
                short[] samples = buf.getBuffer();
                for (int i = 0; i < buf.getBufferLength(); i++) {
                    out.write(samples[i] & 0xff);
                    out.write((samples[i] >> 8) & 0xff);
                }
                bits.closeFrame();
            }
        } catch (javazoom.jl.decoder.JavaLayerException e) {
            throw new IOException("Cannot decode " + s.file, e);
        }
        s.pcm = out.toByteArray();
    }
}
