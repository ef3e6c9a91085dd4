/*
 * Plays raw sound resources through MediaPlayer while holding audio focus and a ducked volume;
 * text notifications are ignored. Each play replaces the current player. Both completion and a
 * 30-second timeout lead to onPlayerDone on the handler's thread, which tears down once and fires
 * the finish callback.
 */
package com.taltarex.companion.announce;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.taltarex.companion.RunService;

public class MediaAnnouncer extends BaseAnnouncer2 implements Announcer {

  private MediaPlayer player;
  private final MediaPlayer.OnCompletionListener completionListener =
    new MediaPlayer.OnCompletionListener() {
      public void onCompletion(final MediaPlayer mp) {
        handler.post(new Runnable() {
          public void run() {
            onPlayerDone(mp);
          }
        });
      }
    };
  private final Context context;
  private boolean looping = false;
  final Handler handler;

  public MediaAnnouncer(RunService runService, AudioManager audioManager,
                        boolean allowDuck, boolean canBoost) {
    super(audioManager, allowDuck, canBoost, runService);
    context = runService;
    // Bound to the constructing thread's looper, so completion work is posted back to that thread.
    handler = new Handler();
  }

  @Override
  public void notify(String text, int priority, boolean permanent,
                     boolean discardable, boolean cleanup) {
    // Text announcements are not supported here.
  }

  @Override
  public void play(int sound, boolean loop) {
    if (this.player != null) {
      player.stop();
      player.release();
      this.player = null;
    }
    final MediaPlayer player = MediaPlayer.create(context, sound);
    this.player = player;
    looping = loop;
    player.setOnCompletionListener(completionListener);
    requestFocus();
    duck();
    player.start();

    // Fallback in case completion never arrives; after teardown or replacement, the identity check
    // turns this into a no-op.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        onPlayerDone(player);
      }
    }, 30000);
  }

  private void onPlayerDone(MediaPlayer mp) {
    // Ignores stale calls: a replaced player, or a second call after teardown has set player to
    // null.
    if (mp != this.player) {
      return;
    }
    unduck();
    abandonFocus();
    player.release();
    player = null;
    // With loop set, the end of playback also ends the run through finish.
    if (looping) {
      finish();
    }
    if (onFinished != null) {
      onFinished.run();
      onFinished = null;
    }
  }

  @Override
  public void stop() {
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
