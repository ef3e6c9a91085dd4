// Stand-in for the Facebook SDK's ProfilePictureView (outside SDK, not available here): keeps the profile id and crop flag; fetches no picture.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
    private String profileId;
    private boolean cropped;

    public ProfilePictureView(Context context) {
        super(context);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public boolean isCropped() {
        return cropped;
    }
}
