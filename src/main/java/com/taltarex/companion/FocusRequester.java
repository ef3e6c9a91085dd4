package com.taltarex.companion;

import android.widget.EditText;

final class FocusRequester implements Runnable {
	final PlanHistory history;
	final EditText textParam;
	final EditText textValue;

	FocusRequester(PlanHistory planHistory, EditText textParam2, EditText textValue2) {
		this.history = planHistory;
		this.textParam = textParam2;
		this.textValue = textValue2;
	}

	/**
	 * Focus passes through textParam and ends on textValue, since the last request wins.
	 */
	public void run() {
		this.textParam.requestFocus();
		this.textValue.requestFocus();
	}
}
