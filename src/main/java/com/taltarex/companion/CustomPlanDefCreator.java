/*
 * Rebuilds CustomPlanDef objects from a Parcel by passing the parcel to the CustomPlanDef(Parcel)
 * constructor; the untyped Creator methods delegate to typed helpers.
 */
package com.taltarex.companion;

import android.os.Parcel;
import android.os.Parcelable;

 final class CustomPlanDefCreator implements Parcelable.Creator {
    public CustomPlanDef fromParcel(Parcel parcel) {
              return new CustomPlanDef(parcel);
        }

    public CustomPlanDef[] createArray(int size) {
              // The new array holds size null slots.
              return new CustomPlanDef[size];
        }

    @Override
    public Object createFromParcel(Parcel source) {
        return fromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }
}
