/*
 * Background loop that stops discovery and then opens an RFCOMM socket to the owner's device,
 * calling onConnected while it holds the owner's lock. On any exception it closes and clears the
 * socket and, unless the owner is stopped, waits five seconds before trying again. An interrupt
 * during that wait sets the stopped flag and ends the loop.
 */
package com.taltarex.companion.hrm;

import java.io.IOException;

import com.taltarex.util.Logger;

class RfcommConnectThread extends Thread {
	final BluetoothMonitorBase owner;

	RfcommConnectThread(BluetoothMonitorBase source) {
		owner = source;
	}

	@Override
	public void run() {
		owner.adapter.cancelDiscovery();
		Logger.log("BT", "connecting");

		while (!owner.stopped)
			try // Grab new info on the fly
			{
				synchronized (owner) {
					owner.device = owner.adapter.getRemoteDevice(owner.address);
					owner.socket = owner.device.createRfcommSocketToServiceRecord(owner.serviceUuid);
					owner.socket.connect();
					owner.onConnected();
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Logger.logError("BT", e);
					Logger.log("BT", "Closing dead socket");
					if (owner.socket != null) {
						owner.socket.close();
						synchronized(owner) {
							owner.socket = null;
						}
					}
				} catch (IOException ex) {
					owner.socket = null;
					ex.printStackTrace();
				}
				if (!owner.stopped)
					try {
						Logger.log("BT", "Will retry in 5");
						sleep(5000L);
					} catch (InterruptedException ex) {
						owner.stopped = true;
						// Restoring the interrupt flag keeps the interrupt visible to code that
						// runs after this thread's loop.
						currentThread().interrupt();
					}
			}
		Logger.log("BT", "Done with HRM");
	}
}
