package com.taltarex.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The unlock slider of the lock overlay. The lock line follows the finger to the right; dragged
 * all the way across the overlay width it unlocks through lockFrame.notifyListener(). Consumes
 * every touch while visible.
 */
public class SwipeView extends View {
	private final LockFrame lockFrame;
	private Bitmap bitmap;
	private int width;
	private float startX;
	private float offset;

	public SwipeView(Context context, LockFrame lockFrame) {
		super(context);
		this.lockFrame = lockFrame;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, offset, (getHeight() - bitmap.getHeight()) / 2f, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			offset = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			offset = Math.max(0, event.getX() - startX);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// A full swipe brings the right end of the line to the right edge of the overlay, and
			// is at least half the overlay wide.
			int lineWidth = bitmap == null ? 0 : bitmap.getWidth();
			if (width > 0 && event.getX() - startX >= Math.max(width - lineWidth, width / 2)) {
				lockFrame.notifyListener();
			}
			offset = 0;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
}
