/*
 * Callback that receives title text from BasePlayer and TempoReceiver.
 */
package com.taltarex.companion.music;

public interface TitleListener {
  void onTitleChanged(String title);
}
