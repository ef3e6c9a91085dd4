/*
 * Parcelable creator for SavedState: createFromParcel builds one through its Parcel constructor,
 * and newArray returns a typed SavedState array of the requested size.
 */
package com.taltarex.companion;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
	public SavedState createState(Parcel source) {
		return new SavedState(source);
	}

	public SavedState[] createArray(int size) {
		return new SavedState[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return createState(source);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}
}
