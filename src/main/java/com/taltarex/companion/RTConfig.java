/*
 * Edits the RunTempo settings: a master switch that shows or hides the settings panel, and run and
 * walk boxes that grey out and disable their BPM fields. Settings are loaded from the default
 * shared preferences on every resume and written back on every pause. The run and walk boxes are
 * stored inverted, so a checked box saves rtRunEnabled or rtWalkEnabled as false. Each load calls
 * onCheckedChanged directly, so the panel and fields match the boxes even when setChecked changes
 * nothing.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RTConfig extends Activity implements CompoundButton.OnCheckedChangeListener {

	private CheckBox rtEnabledBox;
	private TextView runBpmView;
	private TextView walkBpmView;
	private CheckBox runCheckBox;
	private CheckBox walkCheckBox;
	private LinearLayout settingsPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("RunTempo settings");
		setContentView(R.layout.rtrunningconfig);

		rtEnabledBox = (CheckBox) findViewById(R.id.rtEnabledBox);
		runCheckBox = (CheckBox) findViewById(R.id.runCheckBox);
		walkCheckBox = (CheckBox) findViewById(R.id.walkCheckBox);
		settingsPanel = (LinearLayout) findViewById(R.id.settingsPanel);
		runBpmView = (TextView) findViewById(R.id.bpmRun);
		walkBpmView = (TextView) findViewById(R.id.bpmWalk);

		// All three boxes share one listener, and onCheckedChanged tells them apart by identity.
		rtEnabledBox.setOnCheckedChangeListener(this);
		runCheckBox.setOnCheckedChangeListener(this);
		walkCheckBox.setOnCheckedChangeListener(this);

		enableHomeUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes the screen; any other item returns false and is left unhandled.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return false;
	}

    @SuppressLint("NewApi")
    private void enableHomeUp() {
    	// The action bar exists only from API 11 onward, hence the version guard.
    	if(Build.VERSION.SDK_INT > 10){
        		ActionBar actionBar = getActionBar();
        		if(actionBar != null){
        			actionBar.setDisplayHomeAsUpEnabled(true);
        		}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
	}

	private void loadSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		setCheckedAndNotify(settings.getBoolean("rtEnabled", false), rtEnabledBox);
		// Because the flag is inverted, the default of false leaves the run box checked, so a
		// fresh install shows the run BPM greyed and disabled.
		setCheckedAndNotify(!settings.getBoolean("rtRunEnabled", false), runCheckBox);
		setCheckedAndNotify(!settings.getBoolean("rtWalkEnabled", false), walkCheckBox);
		// When nothing is stored, the defaults are 160 for run and 120 for walk.
		runBpmView.setText("" + settings.getInt("runBpm", 160));
		walkBpmView.setText(""+settings.getInt("walkBpm", 120));
	}

	private void setCheckedAndNotify(boolean checked, CompoundButton box){
		// setChecked notifies listeners only when the state actually changes, so the explicit call
		// keeps the views in step when the box already held this value.
		box.setChecked(checked);
		onCheckedChanged(box, checked);
	}
	
	@Override
	protected void onPause() {
		saveSettings();
		super.onPause();
	}
	private void saveSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rtEnabled", rtEnabledBox.isChecked());
		// This inverts again, mirroring loadSettings, so a load after a save restores the same box
		// states.
		editor.putBoolean("rtRunEnabled", !runCheckBox.isChecked());
		editor.putBoolean("rtWalkEnabled", !walkCheckBox.isChecked());
		// A field that holds no integer, e.g. empty text, keeps its stored value.
		try {
			editor.putInt("runBpm", Integer.parseInt(runBpmView.getText().toString()));
		} catch (NumberFormatException e) {
		}
		try {
			editor.putInt("walkBpm", Integer.parseInt(walkBpmView.getText().toString()));
		} catch (NumberFormatException e) {
		}
		// commit writes synchronously, so the values are stored before the pause completes.
		editor.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView == this.rtEnabledBox){
			setPanelVisible(isChecked);
		}
		if(buttonView == this.runCheckBox){
			setBpmEnabled(isChecked, this.runBpmView);
		}
		if(buttonView == this.walkCheckBox){
			setBpmEnabled(isChecked, this.walkBpmView);
		}
	}

	private void setBpmEnabled(boolean isChecked, TextView text) {
		// Checked gives dark grey (40,40,40) and a disabled field; unchecked gives white
		// (255,255,255) and an editable one.
		int color = (isChecked ? 40 : 255);
		text.setTextColor(Color.rgb(color, color, color));
		text.setEnabled(!isChecked);
	}

	private void setPanelVisible(boolean isChecked) {
		this.settingsPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

}
