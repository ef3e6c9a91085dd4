/*
 * Process-wide stopwatch that leaves paused periods out of the elapsed time. pause records the
 * clock reading in pauseStart, and start adds the time since then to pausedTotal and clears
 * pauseStart. A pauseStart of zero means the timer is running.
 */
package com.taltarex.companion;

public class PausableTimer {
	private static PausableTimer instance;
	private long pauseStart;
	private long pausedTotal;

	private final Clock clock;

	private PausableTimer(Clock clock) {
		this.clock = clock;
	}

	public static PausableTimer getInstance() {
		if (instance == null) {
			instance = new PausableTimer(new SystemClockTimeSource());
		}
		return instance;
	}

	static void reset() {
		instance = null;
	}

	public void start() {
		pausedTotal += getCurrentPauseLength();
		pauseStart = 0;
	}

	public long getElapsed() {
		// While paused the value is frozen: pausing at clock 1000 after 200 ms of earlier pauses
		// gives 800 until start is called.
		return pauseStart > 0 ? pauseStart - pausedTotal : clock.elapsedMillis() - pausedTotal;
	}

	public void pause() {
		pauseStart = clock.elapsedMillis();
	}

	public long addPauseOffset(long rawElapsed) {
		return rawElapsed + pausedTotal + getCurrentPauseLength();
	}

	public long subtractPauseOffset(long rawElapsed) {
		return rawElapsed - pausedTotal - getCurrentPauseLength();
	}

	private long getCurrentPauseLength() {
		return pauseStart != 0 ? clock.elapsedMillis() - pauseStart : 0;
	}

	public boolean isPaused() {
		return pauseStart > 0;
	}

	public long getPausedTotal() {
		return pausedTotal;
	}

	public long getPauseStart() {
		return pauseStart;
	}
}
