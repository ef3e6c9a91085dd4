/*
 * Plays tracks through the RunTempoApi singleton, passing file paths and a target bpm. init
 * fetches the API before the base constructor calls precache. The constructor registers
 * TempoReceiver for the service broadcasts, which skip finished tracks and update the title;
 * release unregisters it. Ducking is mapped onto transient pause instead of a volume change.
 */
package com.taltarex.companion.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.welbevex.RunTempo.Api.RunTempoApi;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;
import java.util.List;

public class TempoPlayer extends BasePlayer {

  public TempoPlayer(Context context, String playlistName) {
    super(context, playlistName);
    // Registered here, after super returns, because the receiver field is only initialised at that
    // point.
    context.registerReceiver(receiver, 
        new IntentFilter("com.welbevex.RunTempo.RunTempoService.broadcast"));
  }

  private RunTempoApi tempoApi;
  private boolean paused = false;
  /**
   * Holds INVALID_BPM until setBpm is called, and is sent again with every new track.
   */
  private int targetBpm = RunTempoApi.INVALID_BPM;
  private final BroadcastReceiver receiver = new TempoReceiver(this);

  @Override
  public void pause() {
    RemoteLogger.log("PAUSE", "Pausing");
    // The paused flag stops repeated pause calls from reaching the API.
    if(!paused){
      paused = true;
      tempoApi.pause();
    }
  }

  @Override
  public void resume() {
    if(paused){
      paused = false;
      tempoApi.play();
    }
  }

  @Override
  public void setBpm(int bpm) {
    targetBpm = bpm;
    RemoteLogger.log("TEMPO", "Setting bpm");
    tempoApi.setTargetBpm(targetBpm);
  }

  @Override
  protected void stopPlayback() {
    tempoApi.stop();
  }

  @Override
  protected void playTrack(Track track) {
    String path = pathOf(track);

    RemoteLogger.log("PATH", "Music path: " + path);
    try {
      paused = false;
      tempoApi.setTrack(path);
      tempoApi.setTargetBpm(targetBpm);
      RemoteLogger.log("PLAY", "Playing track: " + track.title);
      tempoApi.play();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  private String pathOf(Track track) {
    return track.path;
  }

  @Override
  protected void precache(List<Track> tracks) {
    // Hands every path to the API in one array so bpm work can begin before playback.
    List<String> tracksStrings = new ArrayList<String>();
    for(Track track : tracks){
      RemoteLogger.log("RunTempo", "Precache: " + track.title);
      tracksStrings.add(pathOf(track));
    }
    tempoApi.precalculateTrackBpms(tracksStrings.toArray(new String[tracksStrings.size()]));
  }

  @Override
  protected void release() {
    tempoApi.stop();
    context.unregisterReceiver(receiver);
  }

  @Override
  protected void init(Context context) {
    tempoApi = RunTempoApi.getInstance(context);
  }

  @Override
  public void duck() {
    pauseTransient();
  }

  @Override
  public void unduck() {
    resumeTransient();
  }
}
