/*
 * Forwards media-button broadcasts to one static BasePlayer. When a player is set, the ordered
 * broadcast is aborted so later receivers miss it; otherwise it passes on.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltarex.companion.music.BasePlayer;

public class MediaButtonReceiver extends BroadcastReceiver {

	public static BasePlayer listener;

	@Override
	public void onReceive(Context context, Intent intent) {		
		if (listener != null) {
			listener.onMediaButton(intent);
			abortBroadcast();
		}
	} 	

	public static void setListener(BasePlayer player) {
		listener = player;
	}

}
