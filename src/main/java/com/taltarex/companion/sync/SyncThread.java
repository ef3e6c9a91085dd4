package com.taltarex.companion.sync;

import android.content.SyncResult;

/**
 * Syncs the queued accounts one after another; once the queue is empty the service stops itself
 * on its handler's thread, where new accounts are queued, so none is left behind.
 */
class SyncThread extends Thread {
	final SyncService service;

	SyncThread(SyncService service) {
		this.service = service;
	}

	@Override
	public void run() {
		String account;
		while ((account = service.accountQueue.poll()) != null) {
			new SyncAdapter(service).performSync(account, new SyncResult());
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (!service.accountQueue.isEmpty()) {
					new SyncThread(service).start();
					return;
				}
				service.running = false;
				service.stopForeground(true);
				service.stopSelf(service.startId);
			}
		});
	}
}
