/*
 * Application object holding process-wide state: the authcodes granted as upgrades in this
 * process, a notification id counter, a debug flag read from preferences at start, and the static
 * application context. grantUpgrade adds a code only after LicenseUtils accepts it, then checks
 * trial expiry and records the purchase in preferences; markPirated and clearUpgrades remove
 * codes. Purchase consults isCodeUpgraded to force a plan to AVAILABLE. onCreate also installs a
 * crash handler and passes it the previous default handler.
 */
package com.taltarex.companion;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltarex.util.RemoteLogger;

import java.util.HashSet;
import java.util.Set;

public class TaltaRex extends Application {

    /**
     * Held only in memory, so the set is empty at each process start until grantUpgrade runs
     * again.
     */
    private final Set<String> upgradedCodes = new HashSet<String>();

    private OpenScreen screenListener;
	private static Context appContext;
	private static boolean debugMode = false;
    private GoogleAnalyticsTracker tracker;
	private boolean notificationActive = false;
	private int notificationId = 0;
	
    @Override
    public void onCreate() {
    	super.onCreate();
		AnalyticsTracker tracker = AnalyticsTracker.init(this);
		tracker.start2();
		this.tracker = GoogleAnalyticsTracker.getInstance();
    	
    	appContext = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	debugMode = prefs.getBoolean("debug", false);
    	
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, oldHandler));
    	
    }
    
    
    @Override
	public void onTerminate() {
    	 super.onTerminate();
		AnalyticsTracker tracker = AnalyticsTracker.init(this);
		tracker.stop2();
    }


	public boolean isCodeUpgraded(String planName) {
		return this.upgradedCodes.contains(planName);
	}

	public static void setDebugMode(boolean b) {
		debugMode = b;
	}

	/** True if any upgrade has been granted. */
	public boolean hasUpgrade() {
		RemoteLogger.log("UPGRADED", "upgraded: " + (upgradedCodes.size() > 0));
		return upgradedCodes.size() > 0;
	}

	public void grantUpgrade(String authcode, final String wibble, int source) {
		RemoteLogger.log("UPGRADED", "Prod: " + authcode + " code " + wibble);
		if (LicenseUtils.isLicensed(authcode, this, wibble)) {

			// Sources below 2 show the pro update dialog whenever the code is licensed, and after
			// the cut-off they return before any state changes.
			if (source < 2) {
				if (screenListener != null)
					screenListener.showProUpdateDialog();
				// Sources below 2 only grant the upgrade before this cut-off time
				if (System.currentTimeMillis() > 1351802405000l){
					return;
				}
			}

			RunDatabase programDatabase = new RunDatabase(this); 
			programDatabase.checkTrialExpiry(authcode);
			// Granting an existing code leaves the set unchanged, but the trial check and the
			// purchase record still run.
			this.upgradedCodes.add(authcode);
			recordPurchase(authcode);
			
		}
	}

	public void markPirated(String authcode) {
		RemoteLogger.log("PIRATED", "Prod: " + authcode);
		this.upgradedCodes.remove(authcode);
		RunDatabase programDatabase = new RunDatabase(this); 
		// Updates the stored row back to purchase required.
		programDatabase.updatePurchase(authcode, PlanPurchaseState.PURCHASE_REQURED, 5, "Pirated");
	}

	private void recordPurchase(String authcode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The AMPurchase event fires at most once: only when amEligible exists and amPurchase is
		// not yet set, and the flag is committed before tracking, so a tracking error, which is
		// swallowed, does not cause a repeat.
		if(prefs.contains("amEligible") && !prefs.getBoolean("amPurchase", false)){
			prefs.edit().putBoolean("amPurchase", true).commit();
			try{
				this.tracker.trackEvent("AMPurchase", prefs.getString("amEligible", "error"), authcode, 1);
			} catch(Throwable t){}
		}
		prefs.edit().putBoolean("purchased", true).commit();
		
	}

	public void clearUpgrades() {
		RemoteLogger.log("UPGRADED", "Clearing");
		this.upgradedCodes.clear();
		// After clearing, the AUTHNOW broadcast is sent.
		sendBroadcast(new Intent("com.taltarex.companion.AUTHNOW"));
	}

	public void setScreenListener(OpenScreen screenLaunch) {
		this.screenListener = screenLaunch;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public boolean isNotificationActive() {
		return notificationActive;
	}

	public void setNotificationActive(boolean active) {
		notificationActive = active;
	}

	/** A new id for each watch notification; getID returns the current one. */
	public int getNewID() {
		// Pre-increment means the first call returns 1; before any call, getID returns 0.
		return ++notificationId;
	}

	public int getID() {
		return notificationId;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public boolean hasPurchases() {
		if(hasUpgrade()) return true;
		RunDatabase db = new RunDatabase(this);
		try {
			LockedDatabase openSession = db
					.openWritableSession();
			try {
				Cursor cursor = openSession
						.rawQuery(
								"SELECT COUNT(*) FROM Authorisations WHERE authorisation = ?;",
								new String[] { PlanPurchaseState.AVAILABLE.toString() });
				// The count must exceed 1, so a single AVAILABLE row returns false unless an
				// in-memory upgrade exists.
				if (cursor.moveToFirst()
						&& cursor.getInt(0) > 1) {
					return true;
				}
			} finally {
				openSession.close();
			}
		} finally {
			db.close();
		}
		return false;
	}
	
}
