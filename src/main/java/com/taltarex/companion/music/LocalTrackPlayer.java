/*
 * Plays tracks through a single MediaPlayer, created on the first playTrack and reused after
 * stopPlayback resets it. TrackCompletionListener advances to the next track at the end of each
 * one. A local paused flag keeps pause and resume from being sent twice, and ducking drops the
 * volume to 0.1.
 */
package com.taltarex.companion.music;

import android.content.Context;
import android.media.MediaPlayer;

import com.taltarex.util.RemoteLogger;

import java.io.IOException;
import java.util.List;

public class LocalTrackPlayer extends BasePlayer {

  public LocalTrackPlayer(Context context, String playlist) {
    super(context, playlist);
  }

  private MediaPlayer mediaPlayer;
  private final TrackCompletionListener completionListener = 
      new TrackCompletionListener(this);
  /**
   * Mirrors whether the MediaPlayer was paused by this class; playTrack clears it because start
   * resumes sound.
   */
  private boolean paused = false;

  @Override
  public void duck() {
    ducked = true;
    // The ducked flag is set even without a player, so startTrack can reapply it to the next
    // track.
    if (mediaPlayer != null)
      mediaPlayer.setVolume(.1f, .1f);
  }

  @Override
  public void unduck() {
    ducked = false;
    if (mediaPlayer != null)
      mediaPlayer.setVolume(1f, 1f);
  }

  @Override
  public void pause() {
    if(mediaPlayer != null && !paused){
      paused = true;
      mediaPlayer.pause();
    }
  }

  @Override
  public void resume() {
    if(mediaPlayer != null && paused){
      paused = false;
      mediaPlayer.start();
    }
  }

  @Override
  protected void stopPlayback() {
    // Stop then reset returns the player to idle, which setDataSource in the next playTrack
    // requires.
    if(mediaPlayer != null){
      mediaPlayer.stop();
      mediaPlayer.reset();
    }
  }

  @Override
  protected void playTrack(Track track) {
    try {
      paused = false;
      RemoteLogger.log("PLAY", "Playing track: " + track.title);
      if(mediaPlayer == null){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
      }
      // Works on a new player or one reset by stopPlayback; skipNext and skipPrev both stop before
      // starting.
      mediaPlayer.setDataSource(track.path);
      mediaPlayer.prepare();
      mediaPlayer.setLooping(false);
      mediaPlayer.start();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      // A track that cannot be opened or prepared leaves no half-set player and no title.
      release();
      currentTrack = null;
    }
  }

  @Override
  protected void release() {
    // The completion listener is detached before release, and the field is nulled so the next
    // playTrack builds a fresh player.
    if (mediaPlayer != null) {
      mediaPlayer.reset();
      mediaPlayer.setOnCompletionListener(null);
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  protected void precache(List<Track> tracks) {
  }

  @Override
  protected void init(Context context) {
  }
}
