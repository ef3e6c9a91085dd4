/*
 * Abstract player that loads an album or playlist from the media store, walks it with a wrapping
 * index, and merges user and transient pause requests into one paused state. It also owns audio
 * focus and media button handling. Subclasses supply the playback primitives (playTrack,
 * stopPlayback, pause, resume, duck, unduck, precache, init, release). The constructor calls init
 * and precache before any subclass field initializers run, so those hooks may only rely on what
 * init itself sets.
 */
package com.taltarex.companion.music;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.taltarex.companion.MediaButtonReceiver;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BasePlayer {
  /**
   * Shared list returned when a cursor is null or a query fails, so callers always get a list.
   */
  private static final List<Track> emptyTracks = new ArrayList<Track>();
  protected Context context;
  private final AudioManager audioManager;
  private final List<Track> tracks;
  private SharedPreferences prefs;
  /**
   * Position of the playing track in tracks; starts at 0 and moves only through nextIndex and
   * prevIndex.
   */
  private int index = 0;
  /**
   * Wraps forward: with 3 tracks, index 2 becomes 3 and then resets to 0.
   */
  private int nextIndex(){
    index++;
    if(index >= tracks.size())
      index = 0;
    RemoteLogger.log("PLAY", "Playing index: " + index);
    return index;
  }

  /**
   * Wraps backward: with 3 tracks, index 0 becomes -1, then 3 + -1 = 2.
   */
  private int prevIndex(){
    index--;
    if(index < 0)
      index = tracks.size() + index;
    return index;
  }

  /**
   * The player counts as paused while either flag is set; the four pause and resume methods call
   * setPaused only when that combined state actually flips.
   */
  private boolean userPaused = false;
  private boolean transientPaused = false;
  /**
   * Set by subclasses in duck and unduck, and reapplied by startTrack to each new track.
   */
  protected boolean ducked = false;
  private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);
  protected Track currentTrack;
  protected TitleListener titleListener;

  /**
   * Pushes the current title straight away so a listener attached mid-track is not left blank.
   */
  public void setTitleListener(TitleListener listener){
    titleListener = listener;
    if(currentTrack != null)
      listener.onTitleChanged(currentTrack.title);
  }

  public BasePlayer(Context context, String playlist) {
    this.context = context;
    init(context);
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // Makes this player the receiver of media button events until shutdown clears it.
    MediaButtonReceiver.setListener(this);
    audioManager.registerMediaButtonEventReceiver(new ComponentName(
        context.getPackageName(), 
        MediaButtonReceiver.class.getName()));

    tracks = queryTracks(context, playlist);

    // The "shuffle" preference defaults to false; shuffling happens once, before precache sees the
    // order.
    if(getPrefBoolean("shuffle", context)){
      RemoteLogger.log("PLAY", "Shuffling");
      Collections.shuffle(tracks);
    }

    precache(tracks);
  }

  private boolean getPrefBoolean(String key, Context context) {
    initPrefs(context);
    return prefs.getBoolean(key, false);
  }

  /**
   * Lazily loads the default preferences under the instance lock.
   */
  private void initPrefs(Context context) {
    synchronized(this){
      if(prefs == null)
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
  }
  /**
   * Nothing plays when the list is empty or focus is refused; playback starts at the current
   * index, not at 0.
   */
  public void startPlayback(){
    if(tracks.size() > 0){
      int result = audioManager.requestAudioFocus(focusListener, 
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
        RemoteLogger.log("PLAY", "Got focus");
        startTrack(tracks.get(index));
      }
    }

  }

  /**
   * Returns the user flag alone, so it can be false while a focus loss still keeps playback
   * paused.
   */
  public boolean togglePause() {
    if(userPaused)
      resumeByUser();
    else
      pauseByUser();
    return userPaused;
  }

  // Applies the combined pause state to the underlying player
  public void setPaused(boolean paused) {
    if(paused)
      pause();
    else
      resume();
  }
  
  public boolean isPaused(){
    return userPaused || transientPaused;
  }

  /**
   * Example: focus is lost (transient set, player pauses), then the user pauses; the state was
   * already paused, so pause is not called again, and a later focus gain leaves it paused.
   */
  public void pauseByUser(){
    boolean wasPaused = isPaused();
    userPaused = true;
    if(wasPaused !=isPaused())
      setPaused(isPaused());
  }

  public void resumeByUser(){
    boolean wasPaused = isPaused();
    userPaused = false;
    if(wasPaused !=isPaused())
      setPaused(isPaused());
  }

  public void pauseTransient(){
    boolean wasPaused = isPaused();
    transientPaused = true;
    if(wasPaused !=isPaused())
      setPaused(isPaused());
  }

  public void resumeTransient(){
    boolean wasPaused = isPaused();
    transientPaused = false;
    if(wasPaused !=isPaused())
      setPaused(isPaused());
  }

  /**
   * Stops the current track first; with an empty list it only stops.
   */
  public void skipNext(){
    RemoteLogger.log("PLAY", "Next track");
    stopPlayback();
    if(tracks.size() > 0)
      startTrack(tracks.get(nextIndex()));
  }

  public void skipPrev(){
    RemoteLogger.log("PLAY", "Prev track");
    stopPlayback();
    if(tracks.size() > 0)
      startTrack(tracks.get(prevIndex()));
  }

  /**
   * Playlist-member cursors hold the track id in "audio_id", album cursors in "_id". Column
   * indexes stay -1 when lookup throws, and an empty cursor yields a new empty list.
   */
  public static List<Track> readTracks(Cursor cursor, boolean isPlaylist){
    if(cursor == null)
      return emptyTracks;
    
    List<Track> tracks = new ArrayList<Track>();
    if (cursor.moveToFirst()) {
      int dataColumn = -1;
      int idColumn = -1;
      int titleColumn = -1;
      try {
        idColumn =cursor.getColumnIndexOrThrow(isPlaylist ? "audio_id" : "_id");
        titleColumn =cursor.getColumnIndexOrThrow("title");
        // The data column is only looked up when the id and title columns exist.
        try {
          dataColumn = 
                cursor.getColumnIndexOrThrow("_data");
        } catch (IllegalArgumentException ex) {
          // No playlist members file.
        }
      } catch (IllegalArgumentException ex) {
        // Couldn't find one of our columns.
      }
      do {
        Track track = new Track();

        track.trackId = cursor.getLong(idColumn);
        track.title = cursor.getString(titleColumn);
        track.path = cursor.getString(dataColumn);

        tracks.add(track);
      } while (cursor.moveToNext());
    }
    return tracks;
  }

  /**
   * The argument must hold a colon: "play:12" reads playlist 12 in play order, while any other
   * prefix, e.g. "album:5", reads album 5 sorted by track number. Without a colon, substring
   * throws.
   */
  public static List<Track> queryTracks(Context context, String playlist) {
    int split = playlist.indexOf(':');
    boolean isPlaylist = playlist.substring(0, split).equals("play");
    String id = playlist.substring(split + 1);

    String[] cols = new String[]{
        isPlaylist ? "audio_id" : "_id",
        "title", "_data" };          
    Cursor trackCursor;
    if(isPlaylist)
      trackCursor = query(context,
          MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id)),
          cols,
          null,
          null,
          MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    else
      trackCursor = query(context,
          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          cols,
          MediaStore.Audio.Media.ALBUM_ID + " = ?",
          new String[]{"" + id},
          MediaStore.Audio.Media.TRACK);

    // The cursor is closed here once readTracks has copied every row into Track objects.
    if(trackCursor != null){
      List<Track> tracks = readTracks(trackCursor, isPlaylist);
      trackCursor.close();
      return tracks;
    }
    else
      return emptyTracks;
  }

  /**
   * Returns null when there is no resolver or the provider throws UnsupportedOperationException;
   * other exceptions propagate.
   */
  public static Cursor query(Context context, Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {
    try {
      ContentResolver resolver = context.getContentResolver();
      if (resolver == null) {
        return null;
      }
      return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    } catch (UnsupportedOperationException ex) {
      return null;
    }
  }

  /**
   * Focus is abandoned first so focus changes no longer reach a player that is being torn down;
   * the media button registration is undone last.
   */
  public void shutdown() {
    audioManager.abandonAudioFocus(focusListener);
    stopPlayback();
    release();

    MediaButtonReceiver.setListener(null);
    audioManager.unregisterMediaButtonEventReceiver(
        new ComponentName(context, MediaButtonReceiver.class));
  }

  /**
   * playTrack always starts sound, so the pause and duck states are reapplied afterwards; skipping
   * while paused stays silent. If playTrack cleared currentTrack, listeners receive an empty
   * title.
   */
  public void startTrack(Track track) {
    currentTrack = track;
    playTrack(track);
    if(isPaused()){
      RemoteLogger.log("PLAY", "Repausing");
      pause();
    }
    if(ducked){
      RemoteLogger.log("PLAY", "Reducking");
      duck();
    }

    if(titleListener != null)
      titleListener.onTitleChanged(currentTrack != null ? track.title : "");
  }

  /**
   * Handles a media button key event.
   */
  public void onMediaButton(Intent intent) {
    // Only ACTION_UP is acted on, so a press, which delivers both down and up events, toggles or
    // skips once.
    KeyEvent keyEvent = intent.getParcelableExtra(
        Intent.EXTRA_KEY_EVENT);
    if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
      return;
    }

    switch (keyEvent.getKeyCode()) {
    case KeyEvent.KEYCODE_HEADSETHOOK:
      togglePause();
      break;

    case KeyEvent.KEYCODE_MEDIA_PLAY:
      resumeByUser();
      break;

    case KeyEvent.KEYCODE_MEDIA_PAUSE:
      pauseByUser();
      break;

    case KeyEvent.KEYCODE_MEDIA_NEXT:
      skipNext();
      break;

    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
      skipPrev();
      break;

    default:
      break;
    }
  }

  /**
   * Ignored here; TempoPlayer overrides it to pass the tempo on.
   */
  public void setBpm(int bpm){
  }

  public abstract void unduck();

  public abstract void duck();

  protected abstract void init(Context context);

  protected abstract void release();

  protected abstract void precache(List<Track> tracks);

  protected abstract void playTrack(Track track);

  protected abstract void stopPlayback();

  public abstract void resume();

  public abstract void pause();
}
