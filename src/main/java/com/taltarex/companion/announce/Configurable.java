/*
 * Contract for a named, toggleable feature with a title and summary, context setup, and a hook
 * that appends its status text.
 */
package com.taltarex.companion.announce;

import android.content.Context;

public interface Configurable {
  String getName();

  boolean isAvailable();

  String getTitle();

  String getSummary();

  boolean isEnabled();

  void setEnabled(boolean newValue);

  void init(Context context);

  void appendStatus(boolean nextInterval, StringBuilder msg);
}
