/*
 * Carries player setting changes between components over the app-local broadcast bus. Static send
 * methods post an intent on one shared action string with an int code. Each instance, once
 * registerReceiver has run, catches that action and turns the code back into one call on its
 * listener, until unregisterReceiver removes the receiver. The listener is held only weakly, so a
 * broadcaster never keeps it alive.
 */
package com.renverio.app.musicplayer.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.HMediaService;

import java.lang.ref.WeakReference;

/**
 * Changes travel as intents with an int "param": 1 speed, 2 repeat count, 3 delay, 4 play order.
 */
public class CommandBroadcaster {

    /**
     * Weak so the listener can be collected while this broadcaster lives; after that, incoming
     * broadcasts are dropped.
     */
    private final WeakReference<CommandListener> listenerRef;

    public CommandBroadcaster(CommandListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    public interface CommandListener {
        void    onSpeedChanged              ();
        void    onRepeatCountChanged        ();
        void    onPlayOrderChanged          ();
        void    onDelayChanged              ();
    }

    /**
     * Set by registerReceiver and kept so unregisterReceiver can remove exactly this receiver;
     * null while unregistered.
     */
    private BroadcastReceiver receiver = null;

    public static void sendDelayChanged(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPlayOrderChanged(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRepeatCountChanged(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSpeedChanged(Context context)
    {
        Intent intent = new Intent("oi11oijasdfjoiqje131");
        intent.putExtra("param", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The speed change also goes to HMediaService.
        HMediaService.sendSpeedChange(context);
    }
	
    public void registerReceiver(Context context)
    {
    	receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                CommandListener listener = listenerRef.get();

                if(listener==null) return;

				// A missing extra reads as 0, which matches no branch, so such an intent does
				// nothing.
				int command = intent.getIntExtra("param", 0);

				if(command==1)
                {
					listener.onSpeedChanged();
				}
				else
				if(command==2) {
					listener.onRepeatCountChanged();
				}
				else
				if(command==3) {
					listener.onDelayChanged();
				}
				else
				if(command==4) {
					listener.onPlayOrderChanged();
				}
			}
		};
		
		// Only intents whose action equals the string used by the send methods reach this
		// receiver, so the two strings must stay identical.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("oi11oijasdfjoiqje131"));		
    }
    
    public void unregisterReceiver(Context context)
    {
        // The null check makes calling this before registering, or a second time, a no-op;
        // clearing the field afterwards keeps a later call from touching a receiver that is
        // already gone.
        if(receiver!=null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    	
    	receiver = null;
    }
	
}
