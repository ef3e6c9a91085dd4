/*
 * Contract for announcement output: text messages, sound playback, stopping, volume control, and a
 * callback run when output finishes.
 */
package com.taltarex.companion.announce;

public interface Announcer {
  void notify(String message, int priority, boolean permanent,
              boolean discardable, boolean cleanup);

  void play(int sound, boolean loop);

  void stop();

  boolean isActive();

  void setVolume(int volume);

  void setAnnounceVolume(int volume);

  void setOnFinished(Runnable runnable);
}
