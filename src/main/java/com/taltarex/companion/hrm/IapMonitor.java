/*
 * Heart-rate source that runs a btIapThread against one Bluetooth address and routes that thread's
 * messages through an IapHandler bound to this monitor. It also turns remote button codes into
 * music-volume changes or media-key broadcasts. connect starts the thread, and disconnect shuts it
 * down and cancels it, so calling disconnect before any connect does nothing. The audio manager is
 * fetched once, from the given context, at construction.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.taltarex.util.Logger;
import com.quarilor.mytrek.btIapThread;

public class IapMonitor extends BaseMonitor {

	@Override
	public void disconnect() {
		Logger.log("HRM", "Closing HRM");
		// iapThread is set only by connect, and only on SDK 10 or later.
		if (iapThread == null) return;
		iapThread.shutdown();
		iapThread.cancel();
	}

	@Override
	public void connect(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			return;
		} else {
		Logger.log("HRM", "Creating HRM");
		// iapHandler receives the thread's messages.
		iapThread = new btIapThread(BluetoothAdapter.getDefaultAdapter(), iapHandler, address);
		Logger.log("HRM", "Starting thread HRM");
		iapThread.start();
		}
	}
	
	 /**
	  * Stays set after disconnect, and a later connect replaces it with a new thread.
	  */
	 btIapThread	iapThread = null;
	 private final String address;
	 private final Context context;

	 public IapMonitor(String address, Context context) {
	 super();
	 this.address = address;
	 this.context = context;
	 // AUDIO_SERVICE yields the AudioManager that handleKey uses for volume steps.
	 audioManager = ((AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE));
	  }
	
	 boolean connected = false;

	 // Maps button codes from the remote to volume changes and media keys
	 void handleKey(int keyCode) {
	        // Three codes raise and three lower the music stream by one step and show the system
	        // volume UI; any other code is ignored.
	        switch (keyCode) {
	            case 16:
	            case 48:
	            case 80:
	                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	                break;
	            case 272:
	            case 304:
	            case 336:
	                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	                break;
	            // Have the music player app handle these key events
	            case 528:
	                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	                break;
	            case 560:
	                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
	                break;
	            case 592:
	                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
	                break;
	            default:
	                break;
	        }
	    }


	    private final  AudioManager audioManager;

	    /**
	     * Sends a down then an up ACTION_MEDIA_BUTTON broadcast with the same timestamp, so a
	     * receiver sees one full press. Ordered broadcasts reach receivers one at a time by
	     * priority, and any of them can stop it going further.
	     */
	    private void sendMediaKey(int mediaKeyCode) {
	        long eventTime = SystemClock.uptimeMillis();
	        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
	        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, mediaKeyCode, 0);
	        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
	        context.sendOrderedBroadcast(downIntent, null);

	        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
	        KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, mediaKeyCode, 0);
	        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
	        context.sendOrderedBroadcast(upIntent, null);
	    }

		/**
		 * Field initializers run before the constructor body, so this handler, which holds this
		 * monitor, exists before connect hands it to the thread.
		 */
		private final  Handler iapHandler = new IapHandler(this);
}
