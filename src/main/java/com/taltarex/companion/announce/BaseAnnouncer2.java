/*
 * Shared audio handling for announcers: it requests and abandons transient music-stream focus, and
 * around each announcement raises the music volume (duck) and later restores it (unduck). Volumes
 * arrive on a 0 to 20 scale and are scaled to the stream maximum. Once a user volume has been set,
 * the "newMusic" preference makes duck use a stored announce volume; otherwise a quiet stream may
 * be boosted. unduck restores the volume that duck saved, so calls must be paired in that order.
 */
package com.taltarex.companion.announce;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.taltarex.companion.R;
import com.taltarex.companion.RunService;
import com.taltarex.companion.RunServiceStatus;
import com.taltarex.util.RemoteLogger;

public abstract class BaseAnnouncer2 implements Announcer {
  protected final AudioManager audioManager;
  protected final boolean allowDuck;
  protected Runnable onFinished;
  final boolean canBoost;
  private boolean active;
  private boolean wasQuiet;
  private boolean newMusic = false;
  private int savedVolume;
  private SharedPreferences prefs;
  /**
   * The same instance is passed to abandonAudioFocus, which is what releases the focus this
   * listener requested.
   */
  private final AudioManager.OnAudioFocusChangeListener focusListener =
    new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored.
      }
    };
  private final RunService runService;

  protected BaseAnnouncer2(AudioManager audioManager, boolean allowDuck,
                           boolean canBoost, RunService runService) {
    this.audioManager = audioManager;
    this.allowDuck = allowDuck;
    this.canBoost = canBoost;
    this.runService = runService;
    prefs = PreferenceManager.getDefaultSharedPreferences(this.runService);
  }

  protected boolean requestFocus() {
    int res = audioManager.requestAudioFocus(focusListener,
        // Use the music stream.
        AudioManager.STREAM_MUSIC,
        // Request transient focus, letting others duck when allowed.
        allowDuck ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK :
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      return true;
    }
    return false;
  }

  protected void abandonFocus() {
    audioManager.abandonAudioFocus(focusListener);

  }

  /**
   * The field stops the preference being rewritten on every call; duck reloads the flag from
   * storage.
   */
  private void markNewMusic() {
    if (!newMusic) {
      newMusic = true;
      prefs.edit().putBoolean("newMusic", true).commit();
    }
  }

  public void setVolume(int vol) {
    markNewMusic();
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Example: vol 10 with a maximum of 15 gives 150 / 20 = 7. While an announcement is active,
    // the value goes into savedVolume instead, so unduck applies it in place of the ducked level.
    if (!active) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          vol * maxVolume / 20, 0 /* flags */);
    } else {
      savedVolume = vol * maxVolume / 20;
    }
  }

  private int maxVolume;
  private int announceVolume = -1;

  public void setAnnounceVolume(int vol) {
    markNewMusic();

    RemoteLogger.log("VOLUME", "Setting announce volume to: " + vol);
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    announceVolume = vol * maxVolume / 20;

    // Persisted so that duck can load it when announceVolume is still -1.
    prefs.edit().putInt("announceVol", announceVolume).commit();
    RemoteLogger.log("VOLUME", "Saving: " + announceVolume);

    if (active) {
      RemoteLogger.log("VOLUME", "active: Setting stream volume to: " +
          announceVolume);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          announceVolume, 0 /* flags */);
    }

    // Plays the bell so the new level can be heard.
    notify("Volume", 1, false, false, false);
    play(R.raw.bell, false);
  }

  protected void duck() {
    if (active) return;

    active = true;
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Boost only below a quarter of the maximum and only when allowed; with maximum 15 that means
    // a saved volume of 0 to 2.
    wasQuiet = savedVolume < maxVolume / 4 && canBoost;

    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(runService);
    newMusic = prefs.getBoolean("newMusic", false);
    if (newMusic) {
      // The default of 7 is applied as a raw stream volume, not as a 0 to 20 step.
      if (announceVolume == -1) {
        announceVolume = prefs.getInt("announceVol", 7);
      }
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          announceVolume, 0 /* flags */);
    } else if (wasQuiet) {
      // Divides before multiplying: maximum 15 gives 15 / 4 * 3 = 9.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          maxVolume / 4 * 3, 0 /* flags */);
    }
  }

  protected void unduck() {
    active = false;
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(runService);

    boolean newMusic = prefs.getBoolean("newMusic", false);
    // Restores only when duck changed the level or a user volume is in effect; otherwise the
    // stream is left as it is.
    if (wasQuiet || newMusic) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          savedVolume, 0 /* flags */);
    }
  }

  protected void finish() {
    runService.setStatus(RunServiceStatus.CLOSED);
    runService.stopRun();
  }

  @Override
  public void setOnFinished(Runnable onFinished) {
    this.onFinished = onFinished;
  }
}
