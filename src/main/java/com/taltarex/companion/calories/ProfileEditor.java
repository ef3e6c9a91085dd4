/*
 * Binds the profile form in an activity to the default shared preferences: height, weight, age,
 * zone alerts, heart zone and gender. The constructor looks up the views, links each metric field
 * to its imperial twin through ScaleTextWatcher instances, and fills the zone and gender spinners
 * from their enum values. loadSettings copies stored values into the form and saveSettings writes
 * them back. Only the kg and cm fields are read and written; the lb and inch fields are tied to
 * them through the watchers.
 */
package com.taltarex.companion.calories;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltarex.companion.Gender;
import com.taltarex.companion.HeartZones;
import com.taltarex.companion.R;
import com.taltarex.companion.hrm.ScaleTextWatcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class ProfileEditor {

	private final Activity activity;
	
	private TextView weightKgView;
	private TextView weightLbView;

	private TextView heightCmView;
	private TextView heightInView;

	private TextView ageView;
	private CheckBox zoneAlertsBox;
	
	private Spinner zoneSpinner;
	private ArrayAdapter <HeartZones> zoneAdapter;
	private Spinner genderSpinner;
	private ArrayAdapter<Gender> genderAdapter;
	
	/**
	 * The "#" pattern formats age with no fraction digits and parses it back as a whole number.
	 */
	static NumberFormat integerFormat = new DecimalFormat("#");
	private SharedPreferences preferences;
	
	
	public ProfileEditor(Activity activity, boolean hasHeartRate) 
	{
		this.activity = activity;
		bindViews(hasHeartRate);
	}
	
	private void bindViews(boolean hasHeartRate)
	{
		zoneSpinner = (Spinner)activity.findViewById(R.id.spinnerZone);
		genderSpinner= (Spinner)activity.findViewById(R.id.spinGender);
		ageView = (TextView)activity.findViewById(R.id.profileAge);
		weightKgView = (TextView)activity.findViewById(R.id.editWeightKg);
		weightLbView = (TextView)activity.findViewById(R.id.editWeightLb);
		heightCmView = (TextView)activity.findViewById(R.id.profileHeightCm);
		heightInView = (TextView)activity.findViewById(R.id.profileHeightIn);
		zoneAlertsBox = (CheckBox)activity.findViewById(R.id.profileZoneAlertsBox);
		
		// Without a heart-rate source only the gender and age labels are hidden; the spinner and
		// the age field stay bound and are still loaded and saved.
		if (! hasHeartRate)
		{
			activity.findViewById(R.id.profileGenderLabel).setVisibility(View.GONE);			
			activity.findViewById(R.id.profileAgeLabel).setVisibility(View.GONE);			
		}
		
		// Each pair of watchers uses reciprocal factors: 2.2046 and 0.453597 for weight,
		// 0.39370078 and 2.54 for height.
		weightKgView.addTextChangedListener(new ScaleTextWatcher(weightLbView, 2.2046f));
		weightLbView.addTextChangedListener(new ScaleTextWatcher(weightKgView, 0.453597f));
		heightCmView.addTextChangedListener(new ScaleTextWatcher(heightInView, 0.39370078f));
		heightInView.addTextChangedListener(new ScaleTextWatcher(heightCmView, 2.54f));

		zoneAdapter = new ArrayAdapter<HeartZones>(activity, android.R.layout.simple_spinner_item);
		zoneSpinner.setAdapter(zoneAdapter);
		// Spinner positions follow enum declaration order, so loadSettings can map a stored name
		// back to a position with getPosition.
		for (HeartZones zone : HeartZones.values() )
			zoneAdapter.add(zone);
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		genderAdapter = new ArrayAdapter<Gender>(activity, android.R.layout.simple_spinner_item);
		genderSpinner.setAdapter(genderAdapter);
		for (Gender g : Gender.values() )
			genderAdapter.add(g);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void loadSettings()
	{
		SharedPreferences prefs = getPreferences();
		// Any exception stops loading at that point and leaves the remaining fields at their
		// layout values, so an unknown stored zone name (valueOf throws) also skips the gender
		// field. The defaults are 172 cm, 80 kg, 30 years, alerts off, CARDIO and FEMALE.
		try {
			heightCmView.setText(ScaleTextWatcher.format.format(prefs.getFloat("height", 172.0f)));
			weightKgView.setText(ScaleTextWatcher.format.format(prefs.getFloat("weight", 80.0f)));
			ageView.setText(integerFormat.format(prefs.getLong("age", 30L)));
			zoneAlertsBox.setChecked(prefs.getBoolean("zoneAlerts", false));
            zoneSpinner.setSelection(zoneAdapter.getPosition(HeartZones.valueOf(prefs.getString("zone", HeartZones.CARDIO.name()))));
            genderSpinner.setSelection(genderAdapter.getPosition(Gender.valueOf(prefs.getString("gender", Gender.FEMALE.name()))));
		} catch (Exception e)
		{
		}
	}
	
	public void saveSettings()
	{
		SharedPreferences prefs = getPreferences();
		try
		{
			Editor editor = prefs.edit();
			// A field that fails to parse throws before commit, so nothing from this call is
			// saved.
			editor.putFloat("height", ScaleTextWatcher.format.parse(heightCmView.getText().toString()).floatValue());
			editor.putFloat("weight", ScaleTextWatcher.format.parse(weightKgView.getText().toString()).floatValue());
			editor.putLong("age", integerFormat.parse(ageView.getText().toString()).longValue());
			editor.putBoolean("zoneAlerts", zoneAlertsBox.isChecked());
			editor.putString("zone", zoneAdapter.getItem(zoneSpinner.getSelectedItemPosition()).name());
			editor.putString("gender", genderAdapter.getItem(genderSpinner.getSelectedItemPosition()).name());
			editor.commit();
		}
		catch (ParseException e){}
	}
	
	private SharedPreferences getPreferences()
	{
		// The preferences are loaded lazily under a lock on this, so they are fetched once and
		// then reused.
		synchronized(this)
		{
			if (preferences == null)
				preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		return preferences;		
	}
	
}
