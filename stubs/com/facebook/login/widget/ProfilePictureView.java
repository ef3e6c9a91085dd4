// Stand-in for the Facebook SDK's ProfilePictureView (outside SDK, not available here): takes the profile id and crop flag; fetches and shows no picture.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
    public ProfilePictureView(Context context) {
        super(context);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfileId(String profileId) {
    }

    public void setCropped(boolean cropped) {
    }
}
