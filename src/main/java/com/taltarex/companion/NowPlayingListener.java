/*
 * On each title change, sets the run screen's ttsRequested flag and shows "Now playing: " followed
 * by the title in the nowPlaying view.
 */
package com.taltarex.companion;

import android.widget.TextView;

import com.taltarex.companion.music.TitleListener;

class NowPlayingListener implements TitleListener {
    final RunScreen screen;

    NowPlayingListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onTitleChanged(String title) {
        screen.ttsRequested = true;
        // The view is looked up on every call rather than cached, so it must exist in the screen's
        // current layout.
        TextView nowPlayingText = (TextView) screen.findViewById(R.id.nowPlaying);
        nowPlayingText.setText("Now playing: " + title);
    }
}
