package com.taltarex.companion.announce;

/**
 * Speaks the stored text through the owner's speaker when run.
 */
class AnnounceRunnable implements Runnable {
  final String text;
  final UtteranceListener owner;

  AnnounceRunnable(UtteranceListener owner, String text) {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public void run() {
    owner.speaker.say(text);
  }
}
