/*
 * Text view that sets its font from an asset file named in the TextViewPlus styleable attribute.
 * The attribute is read by the XML-inflation constructors; the context-only constructor skips it.
 * loadTypeface can also be called directly.
 */
package com.taltarex.companion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom view which allows setting a font using an XML attribute.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		super(context);
	}
	
	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTypeface(context, attrs);
	}
	
	public TextViewPlus(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		loadTypeface(context, attrs);
	}
	
	private void loadTypeface(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		// Index 0 is the styleable's first attribute, the typeface asset name.
		String typefaceName = a.getString(0);
		loadTypeface(context, typefaceName);
		// Returns the typed array once the name has been read.
		a.recycle();
	}
	
	public boolean loadTypeface(Context context, String typefaceName){
		Typeface typeface;
		try {
			typeface	= Typeface.createFromAsset(context.getAssets(), typefaceName);
		} catch (Exception e) {
			// If the asset can't be loaded, the current typeface is kept and false is returned.
			return false;
		}
		this.setTypeface(typeface);
		return true;
	}
}
