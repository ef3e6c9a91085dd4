/*
 * Background thread that keeps one BaseHrmMonitor connected. It stops discovery, then repeatedly
 * opens an RFCOMM socket to the monitor's address and service UUID and runs the monitor's read
 * loop while holding its lock. Any exception closes and clears the socket and, unless the monitor
 * is closing, waits five seconds before trying again. Setting closing, or an interrupt during that
 * wait, ends the loop.
 */
package com.taltarex.companion.hrm;

import com.taltarex.util.RemoteLogger;

import java.io.IOException;

class ConnectThread extends Thread {
	final BaseHrmMonitor connection;
	
	ConnectThread(BaseHrmMonitor connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		connection.adapter.cancelDiscovery();
		RemoteLogger.log("BT", "connecting");
		
		// If readLoop returns without throwing, the loop reconnects at once with no pause.
		while (!connection.closing) {
			try {
				synchronized(connection) {
					connection.device = connection.adapter.getRemoteDevice(connection.address);
					connection.socket = connection.device.createRfcommSocketToServiceRecord(connection.serviceUuid);
					connection.socket.connect();
					
					// Read loop
					connection.readLoop();
				}
			} catch(Exception e) {
				e.printStackTrace();
				
				try {
					RemoteLogger.logException("BT", e);
					
					RemoteLogger.log("BT", "Closing dead socket");
					if (connection.socket != null) {
						connection.socket.close();
						
						synchronized (connection) {
							connection.socket = null;
						}
					}
				} catch (IOException e2) {
					connection.socket = null;
					e2.printStackTrace();
				}
				
				if (!connection.closing)
				{
					RemoteLogger.log("BT", "Will retry in 5");
					
					try {
						// Retry every five seconds
						Thread.sleep(5000);
					} catch(InterruptedException e2) {
						// Break from loop
						connection.closing = true;
						Thread.currentThread().interrupt();
					}
				}
			}
		}
		
		
		RemoteLogger.log("BT", "Done with HRM");
	}
}
