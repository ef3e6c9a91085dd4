package com.taltarex.companion.announce;

/**
 * Output channel for run announcements: text, sounds, volume and a completion callback.
 */
public interface Announcer {
  void notify(String message, int s, boolean nagOnlyIfStopped,
              boolean vib, boolean skipRing);

  void play(int sound, boolean loop);

  void stop();

  boolean isActive();

  void setVolume(int volume);

  void setAnnounceVolume(int volume);

  void setOnFinished(Runnable runnable);
}
