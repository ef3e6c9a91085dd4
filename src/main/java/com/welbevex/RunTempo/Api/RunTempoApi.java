/*
 * Client-side helper that controls an external service by sending explicit intents to one fixed
 * service component with Context.startService. One shared instance keeps the most recently passed
 * context, and each command method builds a fresh Intent with that component and an action string.
 * Track, target BPM and precalculation requests carry their value in an extra keyed by the action
 * string itself. The controller request uses the ACTIVITY_NAME and ICON_BITMAP keys; play, pause
 * and stop carry no extras. runTempoVersion reports the installed package's version code, or -1
 * when that package is not installed.
 */
package com.welbevex.RunTempo.Api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

public class RunTempoApi {

	public static final String RUNTEMPO_BROADCAST = "com.welbevex.RunTempo.RunTempoService.broadcast";

	public static final String ACTION_SET_CONTROLLER = "com.welbevex.RunTempo.RunTempoService.ACTION_SET_CONTROLLER";
	public static final String CONTROLLER_ACTIVITY = "controller_activity";
	public static final String ICON_BITMAP = "image_resource";
	public static final String ACTION_SET_TRACK = "com.welbevex.RunTempo.RunTempoService.ACTION_SET_TRACK";
	public static final String ACTION_SET_TARGET_BPM = "com.welbevex.RunTempo.RunTempoService.ACTION_SET_TARGET_BPM";
	public static final String ACTION_PRECALCULATE_TRACK_BPMS = "com.welbevex.RunTempo.RunTempoService.ACTION_PRECALCULATE_TRACK_BPMS";
	public static final String ACTION_PLAY = "com.welbevex.RunTempo.RunTempoService.ACTION_PLAY";
	public static final String ACTION_PAUSE = "com.welbevex.RunTempo.RunTempoService.ACTION_PAUSE";
	public static final String ACTION_STOP = "com.welbevex.RunTempo.RunTempoService.ACTION_STOP";
	
	public static final String WAITING_FOR_BPM = "waiting_for_bpm";
	public static final int PLAYING = 0;
	public static final int PAUSED = 1;
	public static final int STOPPED = 2;
	public static final String ACTIVITY_NAME = "activity_name";
	public static final String PLAY_STATE = "play_state";
	public static final String TRACK_FINISHED = "track_finished";
	public static final String UNMODIFIED_BPM = "unmodified_bpm";
	
	public static final int INVALID_BPM = -1;
	
	// package and class of the RunTempo service that receives the intents
	private static final ComponentName COMPONENT_NAME = new ComponentName("com.welbevex.RunTempo.Full", "com.welbevex.RunTempo.RunTempoService");
	
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * get one.
     */
    private static RunTempoApi sInstance = null;
    
    private Context mContext = null;
    
    /**
     * Get the shared instance of the class.
     * If this is the first call then instance may be null - if so, create it
     * 
     * @return	The shared instance of the class
     */
	public static RunTempoApi getInstance(Context context) {
	    if (sInstance == null) {
	        sInstance = new RunTempoApi(context);
	    }
	    
	    // always use the most recently supplied context
	    sInstance.setContext(context);
	    
	    
	    return sInstance;
	}
	
	/**
	 * Stores the first context; getInstance replaces it on every call anyway.
	 */
	private RunTempoApi(Context aContext) {
		super();
		mContext = aContext;
	}
	
	private void setContext(Context theContext) {
		mContext = theContext;
	}
	
	/**
	 * Looks up the package named by COMPONENT_NAME and returns its versionCode; a
	 * NameNotFoundException leaves the -1 default.
	 */
	public int runTempoVersion() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo appInfo = null;
        int lVersion = -1;

        try {
             appInfo = pm.getPackageInfo(COMPONENT_NAME.getPackageName(),  PackageManager.GET_ACTIVITIES);
             lVersion = appInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
             //RunTempo not installed
        }		
        
        return lVersion;
	}
	
	public void setController(ComponentName theActivityName, Bitmap theIconBitmap) {
		// create the intent and send to the service
		Intent lIntent= new Intent();
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_SET_CONTROLLER);
		lIntent.putExtra(ACTIVITY_NAME, theActivityName);
		lIntent.putExtra(ICON_BITMAP, theIconBitmap);
		// An explicit component makes startService target that one service regardless of intent
		// filters.
		mContext.startService(lIntent);
	}
	
	public void setTrack(String theUri) {
		Intent lIntent= new Intent();		// create the intent and send to the service	
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_SET_TRACK);
		// The extra key is the action constant itself, so the receiving side must read it under
		// that same key.
		lIntent.putExtra(ACTION_SET_TRACK, theUri);
		mContext.startService(lIntent);
	}
	
	public void setTargetBpm(int theTargetBpm) {
		Intent lIntent= new Intent();	// create the intent and send to the service	
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_SET_TARGET_BPM);
		// Sent as an int extra under the action name, as in setTrack.
		lIntent.putExtra(ACTION_SET_TARGET_BPM, theTargetBpm);
		mContext.startService(lIntent);
	}
	
	public void precalculateTrackBpms(String[] theTrackUris) {
		Intent lIntent= new Intent();
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_PRECALCULATE_TRACK_BPMS);
		// The whole URI array goes in one String[] extra under the action name.
		lIntent.putExtra(ACTION_PRECALCULATE_TRACK_BPMS, theTrackUris);
		mContext.startService(lIntent);		
	}
	
	/**
	 * play, pause and stop differ only in their action string and carry no extras.
	 */
	public void play() {
		Intent lIntent= new Intent();
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_PLAY);
		mContext.startService(lIntent);
	}
	
	public void pause() {
		Intent lIntent= new Intent();			
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_PAUSE);
		mContext.startService(lIntent);
	}
	
	public void stop() {
		Intent lIntent= new Intent();
		lIntent.setComponent(COMPONENT_NAME);
		lIntent.setAction(ACTION_STOP);
		mContext.startService(lIntent);
	}
}
