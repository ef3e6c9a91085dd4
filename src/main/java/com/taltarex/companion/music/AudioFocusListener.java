/*
 * Turns audio focus changes into BasePlayer's transient pause and ducking, leaving the user pause
 * flag alone. Gaining focus undoes both, since either may have been applied; permanent and
 * transient loss are treated alike.
 */
package com.taltarex.companion.music;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

  AudioFocusListener(BasePlayer owner) {
    this.owner = owner;
  }

  final BasePlayer owner;

  @Override
  public void onAudioFocusChange(int focusChange) {
    switch(focusChange){
    case AudioManager.AUDIOFOCUS_GAIN:
      owner.resumeTransient();
      owner.unduck();
      break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      owner.duck();
      break;
    case AudioManager.AUDIOFOCUS_LOSS:
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      owner.pauseTransient();
      break;
    default:
      break;
    }
  }

}
