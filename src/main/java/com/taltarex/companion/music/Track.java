/*
 * Mutable holder filled by readTracks from the media-store row columns.
 */
package com.taltarex.companion.music;

public class Track {
  public String title;
  public String path;
  public long trackId;
}
