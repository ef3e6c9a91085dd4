/*
 * Handles btIapThread messages for one ContextMonitor on the Handler's thread. Connection changes
 * set the owner's connected flag and report DISCONNECTED or NO_RATE. Rate updates report ACTIVE
 * only while connected, button codes go to handleRemoteKey, and a restart message asks for a
 * monitor reset while not connected.
 */
package com.taltarex.companion.hrm;

import android.os.Handler;
import android.os.Message;

import com.quarilor.mytrek.btIapThread;
import com.taltarex.util.RemoteLogger;

class IapHandler extends Handler {
	final ContextMonitor owner;
	
	IapHandler(ContextMonitor owner) {
		this.owner = owner;
	}
	
	/**
	 * Handles the messages posted by btIapThread
	 */
	@Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
		case btIapThread.MSG_CONNECTION:
			// Connection state change
			HrmReading reading;
			int connectionState = msg.arg1;
			RemoteLogger.log("HRM", "Connected, starting receiver");
			
			// States 0, 5 and 3 count as disconnected and 1 as connected; any other state changes
			// nothing.
			if( (connectionState == 0) || 
    			(connectionState == 5) || 
    			(connectionState == 3) ) {
				owner.connected = false;
				
				reading = new HrmReading();
				reading.setState(MonitorState.DISCONNECTED);
				reading.setRate(0);
				owner.dispatchReading(reading);
			}
			else if (connectionState == 1) {
				owner.connected = true;
				
				reading = new HrmReading();
				reading.setState(MonitorState.NO_RATE);
				reading.setRate(0);
				owner.dispatchReading(reading);
			}
			break;
		case btIapThread.MSG_HR_UPDATE:
			// Heart rate data
			if (owner.connected) {
				reading = new HrmReading();
				reading.setState(MonitorState.ACTIVE);
				// The rate comes from the thread's heartRate field, truncated to int, not from the
				// message's arguments.
				reading.setRate((int) owner.iapThread.heartRate);
				owner.dispatchReading(reading);
			}
		break;
		case btIapThread.MSG_BUTTON:
			// Remote buttons arrive here
			owner.handleRemoteKey(msg.arg1);
		break;
		case btIapThread.MSG_BATTERY_LEVEL:
		case btIapThread.MSG_DATA_TIMEOUT:
			// Ignored
		break;
		case btIapThread.MSG_RESTART:
			if (!owner.connected) {
				// No monitor connected yet: ask the user to reset it
				reading = new HrmReading();
				reading.setState(MonitorState.MESSAGE);
				reading.setRate(0);
				reading.setMessage("Please reset your pulse monitor.");
				owner.dispatchReading(reading);
			}
		break;
		default:
		// Unknown message codes go to Handler's default handling.
		super.handleMessage(msg);
		}
	}
}
