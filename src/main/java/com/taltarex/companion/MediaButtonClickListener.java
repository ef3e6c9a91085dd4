/*
 * Routes the run screen's play/pause, next and previous buttons. When the run service has a tempo
 * source player, the buttons drive that player directly and the play button's background follows
 * its paused state. Otherwise each press becomes a media-button key-down and key-up broadcast.
 * Those go to the stored external player component when one is set, or unaddressed when it isn't.
 */
package com.taltarex.companion;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.taltarex.companion.music.BasePlayer;

final class MediaButtonClickListener implements View.OnClickListener {
    final RunScreen screen;

    MediaButtonClickListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        // With no bound run service the click is ignored, since neither the tempo player nor the
        // external target can be looked up.
        if (screen.runService == null) {
            return;
        }
        BasePlayer tempoSource = screen.runService.getTempoSource();
        if (tempoSource == null) {
            if (view == screen.musicControlButton) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                return;
            } else if (view == screen.nextTrackButton) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                return;
            } else if (view == screen.previousTrackButton) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                return;
            } else {
                // Clicks from any view other than the three buttons are ignored.
                return;
            }
        }
        if (view == screen.musicControlButton) {
            // A true result from togglePause shows the play background and false shows the pause
            // background.
            if (tempoSource.togglePause()) {
                screen.musicControlButton.setBackgroundResource(R.drawable.play_button_background);
            } else {
                screen.musicControlButton.setBackgroundResource(R.drawable.music_pause_button_background);
            }
        } else if (view == screen.nextTrackButton) {
            tempoSource.skipNext();
        } else if (view == screen.previousTrackButton) {
            tempoSource.skipPrev();
        }
    }

    /**
     * Sends a full press as an ACTION_DOWN event followed by an ACTION_UP event, both stamped with
     * the same uptime value for down time and event time.
     */
    private void sendMediaKey(int keyCode) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Without an external player the intents name no component, so any registered media-button
        // receiver may get them, in priority order because the broadcast is ordered.
        if (screen.runService == null || screen.runService.getExternalPlayer() == null) {
            Intent intent = new Intent("android.intent.action.MEDIA_BUTTON", null);
            intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_DOWN, keyCode, 0));
            screen.sendOrderedBroadcast(intent, null);
            intent = new Intent("android.intent.action.MEDIA_BUTTON", null);
            intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_UP, keyCode, 0));
            screen.sendOrderedBroadcast(intent, null);
            return;
        }
        // Stored as "package|class" of the receiving media component.
        String targetPlayer = screen.runService.getExternalPlayer();
        Intent intent = new Intent();
        // For "a.b|a.b.Receiver" the package is "a.b" and the class "a.b.Receiver". A value
        // without '|' makes indexOf return -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String targetPackage = targetPlayer.substring(0, targetPlayer.indexOf('|'));
        String targetClass = targetPlayer.substring(targetPlayer.indexOf('|') + 1);
        intent.setComponent(new ComponentName(targetPackage, targetClass));
        intent.setAction("android.intent.action.MEDIA_BUTTON");
        intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_DOWN, keyCode, 0));
        screen.sendOrderedBroadcast(intent, null);
        // The up event is sent in a new Intent with the same component and action; only the
        // KeyEvent action differs.
        intent = new Intent();
        intent.setComponent(new ComponentName(targetPackage, targetClass));
        intent.setAction("android.intent.action.MEDIA_BUTTON");
        intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(uptimeMillis, uptimeMillis, KeyEvent.ACTION_UP, keyCode, 0));
        screen.sendOrderedBroadcast(intent, null);
    }
}
