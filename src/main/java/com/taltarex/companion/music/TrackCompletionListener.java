/*
 * Advances LocalTrackPlayer when its MediaPlayer finishes a track, so the list plays in order and
 * wraps from the last track to the first.
 */
package com.taltarex.companion.music;

import android.media.MediaPlayer;

final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {

  TrackCompletionListener(LocalTrackPlayer owner) {
    this.owner = owner;
  }

  final LocalTrackPlayer owner;

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    owner.skipNext();
  }
  
}
