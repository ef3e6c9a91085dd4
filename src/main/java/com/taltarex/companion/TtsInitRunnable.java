/*
 * Finishes text-to-speech setup on the run service once the engine reports its init status. On
 * success it sets a supported language and builds a speech announcer, falling back to a media
 * announcer, and may move the service to READY. On failure it installs the media announcer and
 * tells the service speech is unavailable.
 */
package com.taltarex.companion;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.taltarex.companion.announce.MediaAnnouncer;
import com.taltarex.companion.announce.SpeechAnnouncer;
import com.taltarex.util.RemoteLogger;

import java.util.Locale;

class TtsInitRunnable implements Runnable {
    final RunService service;
    final int status;

    TtsInitRunnable(RunService service, int status) {
        this.service = service;
        this.status = status;
    }

    @Override
    public void run() {
        RemoteLogger.log("TTS", "TTS Status: " + this.status);
        if (this.status == TextToSpeech.SUCCESS) {
            if (service.tts != null) {
                // Any default locale other than UK or US English is switched to US English.
                if (!Locale.getDefault().equals(Locale.UK) && !Locale.getDefault().equals(Locale.US)) {
                    service.tts.setLanguage(Locale.US);
                }

                // An existing announcer is kept; a new one falls back to MediaAnnouncer when
                // SpeechAnnouncer reports itself inactive.
                if (service.announcer == null) {
                    AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    service.announcer = new SpeechAnnouncer(am, service.tts, service.getBooleanPref("volumeTweak", true), service, service.getBooleanPref("duckVolume", true));
                    if (!service.announcer.isActive()) {
                        // MediaAnnouncer takes duckVolume before volumeTweak, the reverse of
                        // SpeechAnnouncer's argument order; both prefs default to true.
                        service.announcer = new MediaAnnouncer(service, am, service.getBooleanPref("duckVolume", true), service.getBooleanPref("volumeTweak", true));
                        service.notifySpeechUnavailable();
                    }
                }
            }
            // READY also needs a GPS fix, and this check runs even when service.tts is null.
            if (service.gotFix && (service.getStatus() == RunServiceStatus.WAITING_GPS || service.getStatus() == RunServiceStatus.WAITING_TTS)) {
                service.setStatus(RunServiceStatus.READY);
            }
        } else {
            RemoteLogger.log("TTS", "Text-to-speech initialisation FAILED.");
            AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            // On failure any existing announcer is replaced and the service status is left
            // unchanged.
            service.announcer = new MediaAnnouncer(service, am, service.getBooleanPref("duckVolume", true), service.getBooleanPref("volumeTweak", true));
            service.notifySpeechUnavailable();
        }
    }
}
