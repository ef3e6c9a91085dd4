/*
 * Heart rate monitor built on btIapThread. start creates and starts the thread for the stored
 * address, and the thread's messages go to an IapHandler. That handler updates the connected flag,
 * turns rates into readings for the listener and passes remote button codes back to
 * handleRemoteKey, which turns them into music volume steps or media-key broadcasts. stop shuts
 * the thread down and cancels it, and does nothing if start never created one.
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

import com.taltarex.util.RemoteLogger;
import com.quarilor.mytrek.btIapThread;

/**
 * Heart rate monitor driven by a btIapThread; remote key presses are
 * mapped to volume changes and media keys.
 * <br>
 * @see com.quarilor.mytrek.btIapThread
 */
public class ContextMonitor extends AbstractMonitor {

	
	private final AudioManager audioManager;
	private final Context context;
	
	private final String address;
	
	btIapThread iapThread;
	boolean connected = false;
	
	public ContextMonitor(String address, Context c) {
		this.address = address;
		context = c;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Handles media key presses when pairing a device 
	 * 
	 * @param code raw remote key code
	 */
	void handleRemoteKey(int code) {
		// Codes 16, 48 and 80 raise and 272, 304 and 336 lower the music stream volume with the
		// volume UI shown; 528, 560 and 592 send play-pause, next and previous; any other code is
		// ignored.
		switch (code) {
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
		case 528:
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			break;
		case 560:
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
			break;
		case 592:
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			break;
		}
	}

	private void sendMediaKey(int keyCode) {
		// Both events share one timestamp, so receivers see a press and release of the same key,
		// with the down broadcast sent before the up.
		long eventtime = SystemClock.uptimeMillis();
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, 
        	KeyEvent.ACTION_DOWN, keyCode, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        
        context.sendOrderedBroadcast(downIntent, null);
        
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, 
        		KeyEvent.ACTION_UP, keyCode, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
    	
        context.sendOrderedBroadcast(upIntent, null);
	}
	
	@Override
	public void start(Context ctx) {
		
		// On older platforms no thread is created, so iapThread stays null and stop returns early.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) return;

		RemoteLogger.log("HRM", "Creating HRM");
		// The thread posts state, rate, remote key and status messages to iapHandler.
		iapThread = new btIapThread(BluetoothAdapter.getDefaultAdapter(), 
				iapHandler, address);
		
		RemoteLogger.log("HRM", "Starting thread HRM");
		iapThread.start();
	}

	@Override
	public void stop() {
		RemoteLogger.log("HRM", "Closing HRM");
		if (iapThread == null) return;
		iapThread.shutdown();
		
		iapThread.cancel();
	}
	
	
	// Receives the messages posted by the iapThread
	private final Handler iapHandler = new IapHandler(this);

	
	
}
