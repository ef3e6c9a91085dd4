/*
 * Requests focus on the parameter field and then on the value field; the second request wins,
 * leaving the value field focused.
 */
package com.taltarex.companion;

import android.widget.EditText;

final class FocusRequester implements Runnable {
	final PlanHistory history;
	final EditText textParam;
	final EditText textValue;

	FocusRequester(PlanHistory planHistory, EditText textParam, EditText textValue) {
		this.history = planHistory;
		this.textParam = textParam;
		this.textValue = textValue;
	}

	public void run() {
		this.textParam.requestFocus();
		this.textValue.requestFocus();
	}
}
