package com.renverio.app.musicplayer.audio.cache;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole index is held in memory and shared with every session opened from this reader.
 */
public class CacheReader {

    public static class Session {

        /**
         * Sized at 1,048,576 bytes, so no chunk may be larger than that.
         */
        private byte[] buffer = new byte[1024 * 1024];

        /**
         * The data file of the track
         */
        private RandomAccessFile file;

        /**
         * The list containing all the entries of the index relevant to this session
         */
        private List<CacheEntry> entries;

        /**
         * The current index in the list
         */
        private int index;

        public Session(CacheHeader header, List<CacheEntry> entries, RandomAccessFile file) {
            this.file = file;
            this.entries = entries;
        }

        public void advance() {
            this.index++;
        }

        /**
         * Reads the current chunk from the file position into the shared buffer without advancing
         * the index. Each call overwrites the previous result, and only the first chunkSize()
         * bytes belong to the chunk. Reading stops early at end of file.
         */
        public byte[] readChunk() throws IOException {

            int l = chunkSize();

            int totalRead = 0;

            while (l > 0) {
                int read = file.read(buffer, totalRead, l);

                if (read == -1) break;

                totalRead += read;
                l -= read;
            }

            return buffer;
        }

        /**
         * Gets the size of the current chunk to be read.
         * @return the size of the current chunk to be read
         */
        public int chunkSize() {
            return sizeAt(this.index);
        }

        public int sizeAt(int index) {
            return entries.get(index).size;
        }

        /**
         * Gets the current timestamp of the track
         * @return the current timestamp of the data, or -1 if there are no more chunks
         */
        public long currentTimestamp() {

            // -1 signals that all chunks have been consumed.
            if (this.index >= this.entries.size()) return -1;

            return timestampAt(this.index);
        }

        /**
         * Gets the timestamp at the index.
         * @param index the index of the timestamp to be read.
         * @return the timestamp at the specified index.
         */
        public long timestampAt(int index) {
            return entries.get(index).timestamp;
        }

        /**
         * Returns the number of chunks in this session
         * @return the number of chunks in this session
         */
        public int chunkCount() {
            return this.entries.size();
        }

        /**
         * The buffer must have at least chunkSize() bytes remaining; the index is not advanced, so
         * callers follow with advance().
         */
        public int read(ByteBuffer bb, int offset) throws IOException {

            if (this.index >= this.entries.size()) return -1;

            int length = chunkSize();

            byte[] data = readChunk();
            bb.put(data, 0, length);

            return length;
        }

        /**
         * Releases the resources used by the {@link Session} object.
         */
        public void release() {

            // Close failures are only logged; the session cannot be used after release.
            try {
                this.file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.file = null;

            this.buffer = null;

            if (this.entries != null) {
                this.entries = null;
            }
        }

        /**
         * Seeks to the chunk two chunks before the last chunk whose timestamp lies on or before the specified
         * timestamp. Nothing happens if there is no such chunk.
         *
         * @param timestamp The timestamp to seek to.
         * @throws IOException if the file pointer can't be set
         */
        public void seekTo(long timestamp) throws IOException {

            // We always seek to a position 2 chunks before the actual position.
            for (int i = this.entries.size() - 1; i >= 0; i--) {
                // With timestamps 0, 100, 200 and 300 and a target of 250, the loop stops at index
                // 2 and the session moves to index 0.
                if (this.entries.get(i).timestamp <= timestamp) {

                    // Compute the real index we need to seek to
                    int index = i - 2;

                    // Set the index to 0 if we already too far left
                    if (index < 0) index = 0;

                    // Seek to the computed index
                    seekToIndex(index);
                    return;
                }
            }
        }

        /**
         * The index must lie in 0..chunkCount()-1; both the list index and the file pointer are
         * moved so the next readChunk returns that chunk.
         */
        public void seekToIndex(int index) throws IOException {
            this.index  = index;
            this.file.seek(entries.get(index).offset);
        }

    }

    /**
     * The list of entries
     */
    private List<CacheEntry> entries = new ArrayList<>();

    /**
     * The header file
     */
    private CacheHeader header;

    /**
     * The URI of the file
     */
    private final Uri uri;

    /**
     * Opens a cache reader for a specific URI. This method will load the entire index into memory.
     *
     * @param context The context to be used to open the index
     * @param uri The URI we want to open the index for.
     *
     * @throws IOException if the index can't be read.
     */
    public CacheReader(Context context, Uri uri) throws IOException {
        this.uri = uri;

        loadIndex(context);
    }

    private void loadIndex(Context context) throws IOException {
        // The file size is not known in advance, so the file is read in 4 KiB pieces and joined
        // afterwards.
        FileInputStream fis = new FileInputStream(CacheFiles.getInfoFile(context, uri));

        byte[] data = new byte[4096];
        List<byte[]> dataBuffers = new ArrayList<>();

        int read;
        int size = 0;
        try {
            while ((read = fis.read(data, 0, data.length)) != -1) {
                byte[] buf = new byte[read];
                // Copied because data is reused by the next read.
                System.arraycopy(data, 0, buf, 0, buf.length);

                dataBuffers.add(buf);
                size += read;
            }
        } finally {
            fis.close();
        }

        ByteBuffer buf = ByteBuffer.allocate(size);

        for (byte[] buffer : dataBuffers) {
            buf.put(buffer, 0, buffer.length);
        }

        ((Buffer) buf).flip();

        this.header = new CacheHeader();
        // Skip the track length
        buf.getLong();
        this.header.channels = buf.getInt();
        this.header.sampleRate = buf.getInt();

        // A short or truncated index makes these getters throw BufferUnderflowException.
        int entries = buf.getInt();

        long timestamp = 0;

        for (int i = 0; i < entries; i++) {
            long timestamp1 = buf.getLong();
            int size1 = buf.getInt();

            // The third argument is the sum of all earlier sizes, which is the chunk's byte
            // position in the data file; sizes 4096, 4096 and 2048 give 0, 4096 and 8192.
            CacheEntry e = new CacheEntry(timestamp1, size1, timestamp);

            timestamp += size1;

            this.entries.add(e);
        }
    }

    /**
     * Opens a new session for reading a corresponding track. This returned {@link Session} object allows for
     * reading chunks from the cache.
     *
     * @param context The context to be used
     * @return a new {@link Session} object for reading the corresponding track
     * @throws FileNotFoundException If the data file doesn't exist.
     */
    public Session openSession(Context context) throws FileNotFoundException {

        // Each session opens its own file handle, so sessions keep independent positions and each
        // must be released.
        return new Session(this.header, this.entries, new RandomAccessFile(CacheFiles.getCheckFile(context, uri), "r"));
    }

    public void close() {
    }
}
