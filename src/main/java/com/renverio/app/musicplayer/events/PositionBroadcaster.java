/*
 * Pushes playback position and track duration, in whatever units the caller passes, to every
 * listener in one static list. The constructor registers a listener there and removeListener takes
 * it out.
 */
package com.renverio.app.musicplayer.events;

import com.renverio.app.musicplayer.songlist.ListenerList;

public class PositionBroadcaster {

	private static final ListenerList<PositionListener> listeners=new ListenerList<>();
	
	public interface PositionListener {
		
		void    onPositionChanged   (long milis);
		void    onDurationChanged   (long milis);
		
	}
	
	public PositionBroadcaster(PositionListener listener)
	{
		listeners.addListener(listener);
	}
	
	public static void notifyPositionChanged(long position)
	{
		listeners.prepareForIteration();
		
		for(PositionListener listener : listeners) listener.onPositionChanged(position);
	}
	
	public static void notifyDurationChanged(long duration)
	{
		listeners.prepareForIteration();		
		
		for(PositionListener listener : listeners) listener.onDurationChanged(duration);
	}
	
	/**
	 * Any instance can remove any listener from the shared list.
	 */
	public void removeListener(PositionListener listener)
	{
		listeners.remove(listener);
	}
	
}
