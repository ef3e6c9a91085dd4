/*
 * A layout that acts as a touch lock during a run. Each touch-down that no child takes toggles a
 * dimmed overlay holding a SwipeView, and the screen is kept on while the frame is attached.
 * notifyListener forwards to the Callback set with setListener.
 */
package com.taltarex.companion;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class LockFrame extends LinearLayout { 
	private SwipeView lockView;
	private FrameLayout overlay;
	private boolean locked = false;
	private Callback listener;
	
	public LockFrame(Context context) {
		super(context);
	}

	public LockFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	@Override
	protected void onAttachedToWindow() {
		setUpViews();
		super.onAttachedToWindow();
	}

	private void setUpViews() {
		setKeepScreenOn(true);
		// This runs on attach, after the layout has inflated the child with id overlay.
		overlay = (FrameLayout) findViewById(R.id.overlay);
		lockView = new SwipeView(getContext(), this); 		
		lockView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lockline));
		overlay.addView(lockView);
		lockView.setVisibility(INVISIBLE); 
		overlay.setVisibility(INVISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		setKeepScreenOn(false);
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {			
			// Reads the old locked value: locking shows the views and dims with alpha 130 of 255,
			// while unlocking hides them and sets alpha to 0.
			lockView.setVisibility(locked ? INVISIBLE : VISIBLE);
			overlay.setVisibility(locked ? INVISIBLE : VISIBLE);
			setBackgroundColor(Color.BLACK);
			getBackground().setAlpha(locked ? 0 : 130);
			locked = !locked;
			lockView.setWidth(overlay.getWidth());
		}
		// Touch events are always consumed here, so they never pass back to the parent.
		return true;
	}
	
	public void notifyListener() {
		if (listener != null) {
			listener.onComplete();
		}
	}
	
	public void setListener(Callback cb) {
		listener = cb;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignore volume keys etc
		return true;
	}
}
