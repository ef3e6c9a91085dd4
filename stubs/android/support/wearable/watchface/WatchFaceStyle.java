// Stand-in for the wearable support library's WatchFaceStyle (outside SDK, not available here): the display options a watch face asks for; only whether the system shows its time is kept, as nothing here shows cards or a background.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private final boolean showSystemUiTime;

    private WatchFaceStyle(Builder builder) {
        showSystemUiTime = builder.showSystemUiTime;
    }

    public boolean getShowSystemUiTime() {
        return showSystemUiTime;
    }

    public static class Builder {
        private boolean showSystemUiTime;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            showSystemUiTime = show;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
