/*
 * Handles RunTempo service broadcasts for TempoPlayer. A "track_finished" extra skips to the next
 * track, and "waiting_for_bpm" shows a placeholder title; otherwise the current title is restored.
 * Both extras are read from the same intent.
 */
package com.taltarex.companion.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TempoReceiver extends BroadcastReceiver {

  TempoReceiver(TempoPlayer owner) {
    this.owner = owner;
  }

  final TempoPlayer owner;

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean trackFinished = intent.getBooleanExtra("track_finished", false);
    if(trackFinished){
      owner.skipNext();
    }
    boolean waitingForBpm = intent.getBooleanExtra("waiting_for_bpm", false);
    if(waitingForBpm){
      if(owner.titleListener != null)
        owner.titleListener.onTitleChanged("Calculating BPM...");
    }
    else if(owner.titleListener != null && owner.currentTrack != null){
      owner.titleListener.onTitleChanged(owner.currentTrack.title);
    }
  }
}
