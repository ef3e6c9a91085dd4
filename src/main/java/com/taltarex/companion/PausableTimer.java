package com.taltarex.companion;

public class PausableTimer {
	private static PausableTimer instance;
	private long runStart;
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
		runStart = 0;
	}

	public long getElapsed() {
		return runStart > 0 ? runStart - pausedTotal : clock.elapsedMillis() - pausedTotal;
	}

	public void pause() {
		runStart = clock.elapsedMillis();
	}

	public long addPauseOffset(long rawElapsed) {
		return rawElapsed + pausedTotal + getCurrentPauseLength();
	}

	public long subtractPauseOffset(long rawElapsed) {
		return rawElapsed - pausedTotal - getCurrentPauseLength();
	}

	private long getCurrentPauseLength() {
		return runStart != 0 ? clock.elapsedMillis() - runStart : 0;
	}

	public boolean isPaused() {
		return runStart > 0;
	}

	public long getPausedTotal() {
		return pausedTotal;
	}

	public long getRunStart() {
		return runStart;
	}
}
