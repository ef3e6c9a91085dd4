/*
 * Foreground service that queues accounts to sync and starts one SyncThread for them. Each start
 * adds the intent's account to accountQueue. Only the first start while not running shows the
 * notification and launches the thread.
 */
package com.taltarex.companion.sync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.taltarex.companion.OpenScreen;
import com.taltarex.companion.R;
import com.taltarex.util.RemoteLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SyncService extends Service {
	/**
	 * A concurrent queue, because accounts are added here on the main thread while the SyncThread
	 * given this service runs on its own thread.
	 */
	final Queue<String> accountQueue = new ConcurrentLinkedQueue<String>();
	int startId;
	boolean running;
	Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;
		handler = new Handler();

		String account = intent.getStringExtra("account");
		if (account != null) {
			accountQueue.add(account);
		} else { 
			// An intent without an account queues nothing and asks not to be restarted.
			return START_NOT_STICKY; 
		}

		if (!running) {
			running = true;
			showForegroundNotification();
			new SyncThread(this).start();
		}

		// If the process is killed, the system restarts the service and redelivers the intent.
		return START_REDELIVER_INTENT;
	}

	private void showForegroundNotification() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				new Intent(getApplicationContext(), OpenScreen.class), 0);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle("TaltaRex").setContentText("TaltaRex sync in progress").
		setSmallIcon(R.drawable.icon_notify).setContentIntent(contentIntent);

		startForeground(1, builder.build());
	}

	@Override
	public void onDestroy() {
		RemoteLogger.log("SYNC", "Destroying");
		super.onDestroy();
	}

}
