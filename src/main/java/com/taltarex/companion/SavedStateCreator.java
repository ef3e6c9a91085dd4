package com.taltarex.companion;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
	public PacePreference.SavedState createState(Parcel source) {
		return new PacePreference.SavedState(source);
	}

	public PacePreference.SavedState[] createArray(int size) {
		return new PacePreference.SavedState[size];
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
