/*
 * A plain mutable holder pairing a song id with a hidden flag.
 */
package com.renverio.app.musicplayer.songlist;

public class SongRef {
    public long songId;
    public boolean hidden;
}
