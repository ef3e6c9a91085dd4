package com.taltarex.companion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The main screen's ad flipper; FlipperController turns its pages.
 */
public class MyFlipper extends ViewFlipper {

	public MyFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
