/*
 * Tells registered listeners when a single repeat playlist changes or when the set of playlists is
 * replaced. Listeners sit in one static list filled by the constructor, so every notify call
 * reaches all of them regardless of which instance added them; prepareForIteration runs before
 * each loop over that list.
 */
package com.renverio.app.musicplayer.events;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistItem;

import java.util.List;

public class PlaylistChangeNotifier {

    public interface PlaylistChangeListener {

        void onPlaylistChanged(RepeatPlaylistItem list);
        void onListsChanged(List<PlaylistEntry> list);
    }

    private static final ListenerList<PlaylistChangeListener> listeners =new ListenerList<>();

    public PlaylistChangeNotifier(PlaylistChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public static void notifyPlaylistChanged(RepeatPlaylistItem list) {
        listeners.prepareForIteration();

        for(PlaylistChangeListener listener : listeners) listener.onPlaylistChanged(list);
    }

    public static void notifyListsChanged(List<PlaylistEntry> data) {
        listeners.prepareForIteration();

        for(PlaylistChangeListener listener : listeners) listener.onListsChanged(data);
    }

    /**
     * Affects the shared static list, not just this instance's listener.
     */
    public void removeListener(PlaylistChangeListener listener) {
        listeners.remove(listener);
    }
}
