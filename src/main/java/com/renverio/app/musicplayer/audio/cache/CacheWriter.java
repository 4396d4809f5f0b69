/*
 * Writes a track into the index and data files that CacheReader loads. writeHeader puts the
 * length, channels and sample rate into the index at once, writeChunk appends bytes to the data
 * file and remembers each entry, and close appends the entry table to the index, so writeHeader
 * must run once, before close.
 */
package com.renverio.app.musicplayer.audio.cache;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CacheWriter {

    /**
     * The output stream of the index file
     */
    private FileOutputStream indexStream;

    /**
     * The output stream of the data file
     */
    private FileOutputStream dataStream;

    // The list of all entries
    private List<CacheEntry> entries = new ArrayList<>();

    public CacheWriter(Context context, Uri uri) throws FileNotFoundException {
        this.indexStream = new FileOutputStream(CacheFiles.getInfoFile(context, uri));
        this.dataStream = new FileOutputStream(CacheFiles.getCheckFile(context, uri));
    }

    private void writeIndex() throws IOException {

        // 8-byte timestamp plus 4-byte size per entry, plus the 4-byte count: 3 entries take 40
        // bytes.
        ByteBuffer bb = ByteBuffer.allocate(entries.size() * 12 + 4);
        bb.putInt(entries.size());

        for (CacheEntry entry : entries) {
            bb.putLong(entry.timestamp);
            bb.putInt(entry.size);
        }

        ((Buffer) bb).flip();

        byte[] data = new byte[bb.remaining()];
        bb.get(data, 0, data.length);

        indexStream.write(data, 0, data.length);
    }

    public void close() throws IOException {

        // Write the index
        try {
            writeIndex();
        } finally {
            // Runs even if writing the index throws, so both files still get closed.
            if (this.indexStream != null) this.indexStream.close();
            this.indexStream = null;

            if (this.dataStream != null) this.dataStream.close();
            this.dataStream = null;
        }
    }

    public void writeHeader(long trackLength, int channels, int sampleRate) throws IOException {

        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(trackLength);
        bb.putInt(channels);
        bb.putInt(sampleRate);
        ((Buffer) bb).flip();

        byte[] data = new byte[bb.remaining()];
        bb.get(data, 0, data.length);

        indexStream.write(data, 0, data.length);
    }

    public void writeChunk(long timestamp, int size, byte[] data) throws IOException {
        // Offset stays 0 and isn't stored; CacheReader rebuilds offsets by summing sizes, so
        // chunks must arrive in file order.
        entries.add(new CacheEntry(timestamp, size, 0));
        dataStream.write(data, 0, size);
    }
}
