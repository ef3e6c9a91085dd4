/*
 * Screen for pairing a heart rate monitor. It finds Bluetooth devices, lists the usable ones,
 * connects to the one the user taps and shows its readings as status text. Scanning uses an LE
 * scan where the platform and hardware allow it and classic discovery otherwise; bonded devices
 * are added in either case. Tapping a device stops both scans, builds a monitor, registers this
 * activity as its listener and starts it. The first reading stores the address. A second tab holds
 * profile settings and an enable checkbox.
 */
package com.taltarex.companion.hrm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.taltarex.companion.R;
import com.taltarex.companion.calories.ProfileEditor;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Pair with Heart Rate Monitors
 */
public class HrmPairActivity extends Activity 
implements MonitorListener
{
	private ListView deviceList;
	private TextView statusText;
	/**
	 * Cleared by the first addDevice, so the tap hint replaces the status text only once.
	 */
	private boolean showHint = true;
	/**
	 * True while the discovery receiver is registered, so it is unregistered at most once.
	 */
	private boolean discovering = false;
	private boolean hrmStarted = false;
	private ProfileEditor profileEditor;
	private TabHost tabHost;
	BluetoothAdapter bluetoothAdapter;
	private HrmMonitor hrmDevice;
	boolean hrmEnabled = true;
	private CheckBox enableCheckBox;
	private ScrollView settingsView;
	private SharedPreferences prefs;
	/**
	 * Cached result of the LE feature check; null until the first query.
	 */
	private Boolean leSupported;
	/**
	 * Address of the device last passed to connectToDevice, saved on its first reading.
	 */
	private String deviceAddress;
	
	private final BroadcastReceiver discoveryReceiver = new DeviceFoundReceiver(this);
	/**
	 * Non-null only while an LE scan started here is running.
	 */
	BluetoothAdapter.LeScanCallback leScanCallback;
	DeviceListAdapter deviceAdapter;
	/**
	 * Keeps the address from being written to preferences on every reading.
	 */
	boolean addressSaved = false;
	static boolean scanRequested;
	static boolean updating;
	


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.settings_hr);
		this.setTitle("Heart Rate Settings");
		
		tabHost = (TabHost) findViewById(R.id.TabHost);
        tabHost.setup();
        
		TabHost.TabSpec pairTab = tabHost.newTabSpec("PAIR");
		pairTab.setContent(R.id.hr_pair_tab);
        pairTab.setIndicator("PAIR");
        
        TabHost.TabSpec settingsTab = tabHost.newTabSpec("SETTINGS");
        settingsTab.setIndicator("SETTINGS");
        settingsTab.setContent(R.id.hr_cfg_tab);
        
        tabHost.addTab(pairTab);
        tabHost.addTab(settingsTab);
        
        deviceList = (ListView) findViewById(R.id.device_list);
        deviceAdapter = new DeviceListAdapter(this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new DeviceClickListener(this));
        deviceList.setOnItemSelectedListener(new DeviceSelectListener(this));
        
        TextView pairMessage = (TextView) findViewById(R.id.pairing_message);
        CompatLinkFilter linkFilter = new CompatLinkFilter(this);
        Linkify.addLinks(pairMessage, Pattern.compile("our website"), null, null, linkFilter);
        
        statusText = (TextView)findViewById(R.id.bt_status);
		
		// Must follow the list and status view setup, since a scan can add devices and change the
		// status text right away.
		initBluetooth();
		
		profileEditor = new ProfileEditor(this, true);
		profileEditor.loadSettings();
		
		super.onCreate(savedInstanceState);
		
		this.enableHomeButton();
		
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		hrmEnabled = appPrefs.getBoolean("enableHRM", true);
		enableCheckBox = (CheckBox)findViewById(R.id.hrm_enabled_checkbox);
		settingsView = (ScrollView)findViewById(R.id.scrollView1);
		
		// The checkbox is set before its listener is attached, so restoring the saved state
		// doesn't trigger the toggle handler.
		refreshEnabledState();
		enableCheckBox.setOnCheckedChangeListener(new HrmToggleListener(this, appPrefs));
	}

	/**
	 * Shows the settings only when enabled; INVISIBLE keeps their space in the layout.
	 */
	final void refreshEnabledState() {
		enableCheckBox.setChecked(hrmEnabled);
		settingsView.setVisibility(hrmEnabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	@SuppressLint("NewApi")
	private void enableHomeButton() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() != android.R.id.home) {
            return false;
	    }
        // app icon in action bar clicked; goto parent activity.
        this.finish();
        return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initBluetooth() {
		
		// Classic Bluetooth (Android 2.x and up) -- Android 4.3 and up options
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// On API 18 and later the adapter comes from BluetoothManager; before that it comes
			// from the default adapter.
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		if (bluetoothAdapter == null) {
			// Device doesn't support bluetooth
			return;
		}
		
		if (bluetoothAdapter.isEnabled()) {
			startScan();
		} else {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, 501);
		}
		
	}
	
	
	/** Bluetooth LE analysis -- aka Bluetooth v4 **/
	final boolean isLeScanSupported() {
		// Requires API 18 and the LE system feature; the feature lookup is done once and then
		// cached.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && hasLeHardware();
	}
	
	
	private boolean hasLeHardware() {
		if (leSupported == null) {
			leSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
			
		return leSupported;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan restarts whatever the user chose, so a declined prompt still runs a scan.
		if (requestCode == 501)
		{
			// How do I know if Bluetooth got enabled?  Go look again!
			startScan();
		}
	}
	
	
	/**
	 * Re-scans for BT devices
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void startScan() {
		if (isLeScanSupported()) {
			RemoteLogger.log("BT", "Searching for LE devices");
			
			// The callback is kept so stopLeScan can stop this scan, and a RestartScanTask is
			// posted to run after 2000 ms.
			leScanCallback = new LeScanListener(this);
			bluetoothAdapter.startLeScan(leScanCallback);
			
			this.scheduleScanTimeout();
		} else {
		RemoteLogger.log("BT", "Searching for legacy devices");

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registering the receiver and setting discovering go together, since stopClassicDiscovery
		// unregisters only when the flag is set.
		registerReceiver(discoveryReceiver, filter);
		discovering = true;
		bluetoothAdapter.startDiscovery();
		// End Scan for new devices
		}
		
		// What's already paired?
		for(BluetoothDevice d: bluetoothAdapter.getBondedDevices()) {
			// Bonded devices are listed whichever scan runs; ones without a name are skipped.
			if (d == null || d.getName() == null) continue;
			if (isUsableDevice(d))
			{
				addDevice(d);
			}
		}
	}
	
	final void scheduleScanTimeout() {
		new Handler().postDelayed(new RestartScanTask(this), 2000);
	}

	void addDevice(BluetoothDevice d) {
		deviceAdapter.addDevice(d);
		deviceAdapter.notifyDataSetInvalidated();
		
		if (showHint) {
			showHint = false;
			statusText.setText("Tap to select a device");
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void connectToDevice(BluetoothDevice d) {
		// Don't want to connect more than one!!
		stopClassicDiscovery();
		stopLeScan();
		
		RemoteLogger.log("BLUE", "Connecting to device: " + d.getName());
		
		statusText.setText("Connecting to device....");
		deviceAddress = d.getAddress();
		
		// An LE device on an LE-capable phone gets a BleHeartRateMonitor; any other device is
		// matched by name, which may give null.
		if (isLeScanSupported() 
			&& d.getType() == BluetoothDevice.DEVICE_TYPE_LE)
		{
			RemoteLogger.log("BLUE", "Device is BLE");
			hrmDevice = new BleHeartRateMonitor(d);
		} else {
			RemoteLogger.log("BLUE", "Device is Bluetooth 2.0");
			hrmDevice = HRMTypes.createDeviceFor(d.getName(), d.getAddress(), this);
		}
		
		// With no matching type nothing starts, and the status keeps showing the connecting text.
		if (hrmDevice == null) {
			return;
		}
		
		RemoteLogger.log("BLUE", "Device is using: " + hrmDevice.getClass().getName());
		
		// The listener is set before start so the earliest readings reach this activity.
		hrmDevice.setListener(this);
		hrmStarted = true;
	
		try {
			hrmDevice.start(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	private void stopClassicDiscovery() {
		if (discovering) {
			unregisterReceiver(discoveryReceiver);
			bluetoothAdapter.cancelDiscovery();
			
			discovering = false;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final boolean isUsableDevice(BluetoothDevice d) {
		// && binds tighter than ||, so a device is usable if it is an LE device on an LE-capable
		// phone, or if some HRMTypes constant matches its name.
		return isLeScanSupported() && d.getType() == BluetoothDevice.DEVICE_TYPE_LE
				|| HRMTypes.findByName(d.getName()) != null;
	}

	
	@Override
	protected void onDestroy() {
		profileEditor.saveSettings();
		
		if (hrmDevice != null) {
			hrmDevice.stop();
		}
		
		stopClassicDiscovery();
		stopLeScan();
		
		super.onDestroy();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void stopLeScan() {
		if (this.leScanCallback != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			leScanCallback = null;
		}
	}


	@Override
	public void onReading(HrmReading reading) {
		// Any reading, even null, ends the LE scan.
		stopLeScan();
		
		if (reading == null) {
			return;
		}
		
		// Only the first reading per activity instance writes btAddress, using the address
		// recorded by connectToDevice.
		if (!addressSaved) {
			addressSaved = true;
			getAppPreferences().edit().putString("btAddress", deviceAddress).commit();
		}
		
		switch (reading.getState()) {
		case ACTIVE:
			statusText.setText("Heart rate: " + reading.getRate());
			break;
		case DISCONNECTED:
			statusText.setText("Disconnected."); 
			break;
		case NO_RATE: 
			statusText.setText("Connected. Waiting for pulse."); 
			break;
		case MESSAGE:
			statusText.setText(reading.getMessage());
		}
	}
	
	private SharedPreferences getAppPreferences() {
		// Loads the default preferences lazily under the activity's lock so only one instance is
		// stored.
		synchronized(this) {
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
		}
		
		return prefs;
	}
}
