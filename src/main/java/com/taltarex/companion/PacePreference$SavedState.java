/*
 * Parcelable instance state for PacePreference that adds one pace float after the superclass
 * state; reading must follow the same order as writeToParcel, superclass state first and then the
 * float.
 */
package com.taltarex.companion;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class SavedState extends Preference.BaseSavedState {
	float pace;

	public SavedState(Parcel source) {
		super(source);
		pace = source.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeFloat(pace);
	}

	public SavedState(Parcelable superState) {
		super(superState);
	}

	public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

}
