/*
 * Broadcasts changes to repeat-playlist entries (a whole list, one entry, or a range given by two
 * longs) to listeners kept in one static list. Creating an instance adds its listener to that
 * shared list. The static notify methods then call every listener in turn, each loop preceded by
 * prepareForIteration, until removeListener drops it.
 */
package com.renverio.app.musicplayer.events;

import com.renverio.app.musicplayer.songlist.ListenerList;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;

import java.util.List;

public class ListChangeNotifier {

    public interface ListChangeListener {

        void onItemsChanged(List<RepeatPlaylistEntry> list);
        void onItemChanged(RepeatPlaylistEntry item);
        void onRangeChanged(long from, long to);

    }

    private static final ListenerList<ListChangeListener> listeners =new ListenerList<>();

    public ListChangeNotifier(ListChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public static void notifyItemChanged(RepeatPlaylistEntry item) {
        listeners.prepareForIteration();

        for(ListChangeListener listener : listeners) listener.onItemChanged(item);
    }

    public static void notifyRangeChanged(long from, long to) {
        listeners.prepareForIteration();

        for(ListChangeListener listener : listeners) listener.onRangeChanged(from, to);
    }

    public static void notifyItemsChanged(List<RepeatPlaylistEntry> data) {
        listeners.prepareForIteration();

        for(ListChangeListener listener : listeners) listener.onItemsChanged(data);
    }

    /**
     * Removal goes through the static list, so it need not be the instance that added the
     * listener.
     */
    public void removeListener(ListChangeListener listener) {
        listeners.remove(listener);
    }
}
