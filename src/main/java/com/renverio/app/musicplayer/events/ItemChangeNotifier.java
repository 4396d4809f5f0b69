/*
 * Fans song-item change events out to listeners held in one static list. Constructing any instance
 * adds its listener there, so the static notify methods reach every listener added so far until
 * removeListener takes it out.
 */
package com.renverio.app.musicplayer.events;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;

public class ItemChangeNotifier {

    public interface ItemChangeListener {

        void onItemChanged(PlaylistSong item);
        void onItemRangeChanged(long from, long to);

    }

    private static final ListenerList<ItemChangeListener> listeners =new ListenerList<>();

    public ItemChangeNotifier(ItemChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public static void notifyItemChanged(PlaylistSong item) {
        listeners.prepareForIteration();

        for(ItemChangeListener listener : listeners) listener.onItemChanged(item);
    }

    public static void notifyRangeChanged(long from, long to) {
        listeners.prepareForIteration();

        for(ItemChangeListener listener : listeners) listener.onItemRangeChanged(from, to);
    }


    /**
     * Works on the shared static list, so any instance can remove any listener.
     */
    public void removeListener(ItemChangeListener listener) {
        listeners.remove(listener);
    }
}
