package com.renverio.app.musicplayer.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.HMediaService;

import java.lang.ref.WeakReference;

/**
 * Commands travel as intents with an int "param": 1 play, 2 pause, 3 next, 4 previous.
 */
public class CommandBroadcaster {

    /**
     * Held weakly, so the receiver does not keep the listener alive; once it is collected,
     * commands are ignored.
     */
    private final WeakReference<CommandListener> listenerRef;

    public CommandBroadcaster(CommandListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    public interface CommandListener {
        void    onPlay                      ();
        void    onPauseCommand              ();
        void    onPrevious                  ();
        void    onNext                      ();
    }

    private BroadcastReceiver receiver = null;

    public static void sendNextCommand(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPreviousCommand(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPauseCommand(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPlayCommand(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Play also triggers a speed change through HMediaService.
        HMediaService.sendSpeedChange(context);
    }
	
    /**
     * Pair each call with unregisterReceiver; only the most recent receiver is kept in the field.
     */
    public void registerReceiver(Context context)
    {
    	receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                CommandListener listener = listenerRef.get();

                if(listener==null) return;

				// A missing param reads as 0, which matches no command and is ignored.
				int command = intent.getIntExtra("param", 0);

				if(command==1)
                {
					listener.onPlay();
				}
				else
				if(command==2) {
					listener.onPauseCommand();
				}
				else
				if(command==3) {
					listener.onNext();
				}
				else
				if(command==4) {
					listener.onPrevious();
				}
			}
		};
		
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("oi11oijasdfjoiqje131"));		
    }
    
    /**
     * Does nothing to registrations when no receiver is held, and always clears the field.
     */
    public void unregisterReceiver(Context context)
    {
        if(receiver!=null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    	
    	receiver = null;
    }
	
}
