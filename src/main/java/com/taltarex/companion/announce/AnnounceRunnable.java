package com.taltarex.companion.announce;

/**
 * Hands the completed utterance id to the owner's speaker when run.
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
    owner.speaker.onUtteranceCompleted(text);
  }
}
