package com.renverio.app.musicplayer.events;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.renverio.app.musicplayer.MediaItem;

/**
 * Runs the control row's "Web search" action for a song.
 */
public class RepeatEditor {

    /**
     * Starts a web search for the song's title and artist.
     */
    public static void searchWeb(Context context, MediaItem song) {
        String query = (song.getTitle() + " " + song.getArtist()).trim();
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
