/*
 * Lets a database upgrade report when it begins and when it ends.
 */
package com.taltarex.companion;

public interface UpgradeListener
{
  void onUpgradeStarted();
  void onUpgradeFinished();
}
