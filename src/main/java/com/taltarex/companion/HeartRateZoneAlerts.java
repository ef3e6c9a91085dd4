/*
 * Turns heart-rate readings from a Bluetooth monitor into zone labels, calorie samples and audio
 * alerts for a run service. connectMonitor picks a BLE or classic monitor for the stored device
 * address, loads zone bounds and sounds from preferences, starts the monitor and registers this
 * object as its listener. Each reading feeds the service's calorie tracker with the time since the
 * previous reading and is labelled LOW, MED or HIGH against bounds derived from age. It is then
 * passed on to an optional second listener. Alerts play on a zone change, and they repeat at most
 * every 30 seconds while the rate stays outside the middle zone during active stages.
 */
package com.taltarex.companion;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taltarex.companion.calories.CalorieTracker;
import com.taltarex.companion.hrm.BleHeartRateMonitor;
import com.taltarex.companion.hrm.HRMTypes;
import com.taltarex.companion.hrm.HrmMonitor;
import com.taltarex.companion.hrm.HrmReading;
import com.taltarex.companion.hrm.MonitorListener;
import com.taltarex.companion.hrm.MonitorState;
import com.taltarex.companion.hrm.ZoneRelative;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;

public class HeartRateZoneAlerts implements MonitorListener {
	
	private final RunService runService;

	private HrmMonitor monitor;

	private MediaPlayer highZonePlayer;
	private MediaPlayer medZonePlayer;
	private MediaPlayer lowZonePlayer;
	
	private ZoneRelative currentZone;
	private long lastAlertTime;
	
	private long upperBound;
	private long lowerBound;

	private MonitorListener heartRateListener;

	private long lastSampleTime=0;
	private int lastHeartRate=0;

	public HeartRateZoneAlerts(RunService runService) {
		this.runService = runService;	
	}
	
	public void loadSettings() {
		SharedPreferences prefs=getPreferences();
		long age = prefs.getLong("age", 30l);
		// valueOf throws IllegalArgumentException if the stored name matches no HeartZones
		// constant.
		HeartZones targetZone = HeartZones.valueOf(prefs.getString("zone", "CARDIO"));

		// Players exist only when zoneAlerts is on; otherwise they stay null and playZoneAlert
		// makes no sound.
		if (prefs.getBoolean("zoneAlerts", false)) {
			highZonePlayer = MediaPlayer.create(runService, R.raw.alert_high);
			medZonePlayer = MediaPlayer.create(runService, R.raw.alert_med);
			lowZonePlayer = MediaPlayer.create(runService, R.raw.alert_low);			
		}

		// Maximum heart rate is taken as 220 minus age. For age 30 and a zone with getLow 0.7 and
		// getHigh 0.8, the bounds are 133 and 152.
		float maxFitHr = 220-age;
		upperBound = (long) (targetZone.getHigh() * maxFitHr);
		lowerBound = (long) (targetZone.getLow() * maxFitHr);		
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(runService);
	}

	@TargetApi(18)
	public void connectMonitor() {
		SharedPreferences prefs = getPreferences();
		String btAddress = prefs.getString("btAddress", null);
		boolean enabled = prefs.getBoolean("enableHRM", true);
		
		// With no stored address, or with HRM disabled, monitor stays null and isConnected reports
		// false.
		if (btAddress == null || !enabled) {
			return;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(btAddress);

		// Device type can only be read on API 18 and later, so older releases always take the
		// classic path.
		if (Build.VERSION.SDK_INT > 17 && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			RemoteLogger.log("BLUE", "Device is BLE");
			monitor = new BleHeartRateMonitor(device);
		}
		else {
			RemoteLogger.log("BLUE", "Device is Bluetooth 2.0");
			monitor = HRMTypes.createDeviceFor(device.getName(), device.getAddress(), runService);
		}

		// createDeviceFor may return null, for example for a device it does not handle, and then
		// nothing is started.
		if (monitor == null) {
			return;
		}
		

		try {
			// Bounds and players are reloaded on each connect, before the monitor starts.
			loadSettings();
			monitor.start(runService);
			// If start throws IOException, setListener is skipped but monitor keeps its value.
			monitor.setListener(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	boolean isConnected() {
		return monitor != null;
	}

	@Override
	public void onReading(HrmReading reading) {
		if (reading != null) {
			RemoteLogger.log("HR", "Got HR: " + reading.getRate());
			long currentTime=PausableTimer.getInstance().getElapsed();
			PlanStage currentStage = runService.getCurrentStage();
			CalorieTracker tracker = runService.getHeartRateSource();
			// The sample duration is the PausableTimer gap since the previous reading. The first
			// reading only sets lastSampleTime, and readings with no current stage still advance
			// it.
			if (lastSampleTime!=0 && currentStage!=null) {
				tracker.addHeartRateSample(currentStage.isStageDone(), reading.getRate(), currentTime - lastSampleTime);
			}
			lastSampleTime=currentTime;

			// Only ACTIVE readings update lastHeartRate and the zone. Others still feed the
			// tracker and are still forwarded.
			if (reading.getState() == MonitorState.ACTIVE) {
				lastHeartRate = reading.getRate();
				// The lower bound falls into MED and the upper bound into HIGH. With bounds 133
				// and 152, a rate of 132 is LOW, 133 to 151 is MED and 152 is HIGH.
				if (lastHeartRate < lowerBound) {
					reading.setZone(ZoneRelative.LOW);
				}
				else if (lastHeartRate < upperBound) {
					reading.setZone(ZoneRelative.MED);
				}
				else {
					reading.setZone(ZoneRelative.HIGH);
					
				}
				updateZone(reading.getZone());
			}

			if (heartRateListener != null) {
				heartRateListener.onReading(reading);
			}

			// This is called for every non-null reading, whatever its state.
			runService.onHeartRateConnected();
		}
	}

	private void updateZone(ZoneRelative newZone) {
		PlanStage currentStage = runService.getCurrentStage();
		// Returning here also leaves currentZone as it was. The first reading of a later active
		// stage is therefore compared with the last zone seen in an active stage.
		if (currentStage == null || !currentStage.getStageType().isActive()) {
			return;
		}
		// A change of zone always plays, including a change into MED, and it does not touch
		// lastAlertTime.
		if (newZone!=currentZone) {
			playZoneAlert(newZone);
		}
		else if (newZone != ZoneRelative.MED) {
			// Repeats come at most once per 30000 ms of timer time. For example, with
			// lastAlertTime at 60000, the next repeat needs an elapsed time above 90000.
			if (lastAlertTime + 30000 < PausableTimer.getInstance().getElapsed()) {
				lastAlertTime = PausableTimer.getInstance().getElapsed(); 
				playZoneAlert(newZone);
			}
		}
		
		this.currentZone = newZone;
	}

	private void playZoneAlert(ZoneRelative newZone)  {
		switch(newZone) {
		case HIGH:
			if (highZonePlayer != null) {
				highZonePlayer.start();
			}
			break;
		case MED:
			if (medZonePlayer != null) {
				medZonePlayer.start();
			}
			break;
		case LOW:
			if (lowZonePlayer != null) {
				lowZonePlayer.start();
			}
			break;
		}
	}

	public void release() {
		if (monitor != null) {
			monitor.stop();
		}
		
		releasePlayer(highZonePlayer);
		releasePlayer(medZonePlayer);
		releasePlayer(lowZonePlayer);
	}

	private void releasePlayer(MediaPlayer player) {
		if (player != null) {
			player.release();
		}
	}

	public void setHeartRateListener(MonitorListener heartRateListener) {
		this.heartRateListener = heartRateListener;		
	}

	public int getLastHeartRate() {
		return lastHeartRate;
	}

	public ZoneRelative getZone() {
		// MED is reported until a zone has been recorded.
		return currentZone == null ? ZoneRelative.MED : currentZone;
	}
}
