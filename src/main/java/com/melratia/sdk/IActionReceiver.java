/*
 * Callback through which actions are handed over one at a time, each with its request id.
 */
package com.melratia.sdk;

public interface IActionReceiver {	
	public void gotAction(int request_id, Action action);
}
