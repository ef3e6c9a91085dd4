/*
 * Gives each kind of plan stage its spoken prompt, a short on-screen label, warm-up and active
 * flags, and a raw sound resource id.
 */
package com.taltarex.companion;

/**
 * <p>Distinguishes between the different intervals in a plan</p>
 */
public enum PlanStageType {
	
	/**
	 * WARM_UP, COOL_DOWN and OPENCOOL are the warm-up types that PlanHistory.computeIntervals
	 * skips; these three and WALK are inactive.
	 */
	WARM_UP("Start your warmup now", true, "Warm", false, R.raw.warmup),
	COOL_DOWN("Slow to an easy pace to cool down", true, "Cool", false, R.raw.cooldown),
	WALK("Change your pace to a brisk walk", false, "Walk", false, R.raw.walk),
	SLOW_PACE("Slow your running pace", "Slow", R.raw.slow),
	QUICK_PACE("Quicken your running pace", "Quick", R.raw.quick),
	RUN("Start running now", "Run", R.raw.run),
	PACE_5K("Run at your 5 kay pace", "5K Pace", R.raw.fivek),
	PACE_10K("Run at your 10 kay pace", "10K Pace", R.raw.tenk),
	PACE_HALF_MARA("Run at your half marathon pace", "HMara", R.raw.halfmara),
	PACE_FULL_MARA("Run at your marathon pace", "Mara", R.raw.fullmara),
	SHORT_HILLS("Begin running uphill now", "Up", R.raw.hills),
	LONG_HILLS("Begin running uphill now", "Up", R.raw.hills),
	DOWN_HILL("Turn downhill now", "Down", R.raw.downhill),
	FARTLEK("Begin your fartlek run now", "F-lek", R.raw.fastlek),
	OPEN("Continue running, until you are ready to finish", "Open", R.raw.open),
	OPENCOOL("Slow to an easy pace to cool down, until you are ready to finish", true, "Open", false,
				R.raw.opencool);
	
	private String prompt;
	private String screen;
	private boolean isWarmup;
	private boolean isActive;
	private int res;
	
	/**
	 * Defaults a type to not warm-up and active.
	 */
	PlanStageType(String prompt, String screen, int res) {
		isWarmup = false;
		isActive = true;
		this.prompt = prompt;
		this.screen = screen;
		this.res = res;
	}
	
	/**
	 * Chains to the short constructor, then overrides both flags.
	 */
	PlanStageType(String prompt, boolean isWarmup, String screen, boolean isActive, int res)
	{
		this(prompt, screen, res);
		this.isWarmup = isWarmup;
		this.isActive = isActive;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getScreenName() {
		return screen;
	}

	public boolean isWarmup() {
		return isWarmup;
	}
	
	public boolean isActive() {
		return isActive;
	}

	public int getResId() {
		return res;
	}
}
