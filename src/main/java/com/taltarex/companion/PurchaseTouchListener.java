/*
 * Touches are watched for the end of a press, and only then is the purchase screen opened in
 * select mode.
 */
package com.taltarex.companion;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Opens the purchase screen when the view is touched.
 */
class PurchaseTouchListener implements View.OnTouchListener {
	final OpenScreen screen;

	PurchaseTouchListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP opens the screen and is consumed; other actions return false and pass on
		// to the view's own handling.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			Intent intent=new Intent(screen, Purchase.class);
			intent.putExtra("select", true);
			screen.startActivity(intent);
			return true;
		}
		return false;
	}
}
