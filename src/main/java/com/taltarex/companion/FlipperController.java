package com.taltarex.companion;

import android.os.Handler;
import android.widget.ViewFlipper;

/**
 * Shows the flipper's next page every few seconds while the flipper is on screen. resume starts it
 * again after it stopped; release stops it for good.
 */
class FlipperController implements Runnable {
	private static final long FLIP_INTERVAL = 8000;

	final ViewFlipper flipper;
	final Handler handler;
	final OpenScreen screen;
	private boolean running = false;
	private boolean released = false;

	FlipperController(ViewFlipper flipper, Handler handler, OpenScreen screen) {
		this.flipper = flipper;
		this.handler = handler;
		this.screen = screen;
		resume();
	}

	void resume() {
		if (flipper == null || running || released) {
			return;
		}
		running = true;
		handler.postDelayed(this, FLIP_INTERVAL);
	}

	void release() {
		released = true;
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// Stops while the screen is not shown; onResume calls resume.
		if (released || !screen.active || !flipper.isShown()) {
			running = false;
			return;
		}
		if (flipper.getChildCount() > 1) {
			flipper.showNext();
		}
		handler.postDelayed(this, FLIP_INTERVAL);
	}
}
