/*
 * Screen for building custom runs on three tabs: a fun run, an interval session and a list of
 * previously saved plans. On create it fills the fun-run and interval fields from plans stored
 * under customFunRun and customIntervals, or from built-in JSON defaults. It then sets each tab's
 * mode radios and unit spinners to match. Saved plans live as a Gson JSON array under customDefs
 * in the default preferences: savePlan and deletePlan rewrite that array, and loadPlans reads it
 * into planDefs. The unit helpers turn a spinner choice into a multiplier and a label.
 * startCustomRun hands a plan to RunScreen and closes this screen.
 */
package com.taltarex.companion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.gson.Gson;
import com.taltarex.util.RemoteLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class CustomRun extends Activity
{
	TabHost tabHost;
	Button saveButton;
	Button deleteButton;
	CustomPlanDef[] planDefs;
	RadioButton funRunDistanceRadio;
	RadioButton intervalDistanceRadio;
	RadioButton funRunTimeRadio;
	RadioButton intervalTimeRadio;
	Spinner funRunUnitSpinner;
	Spinner intervalRunUnitSpinner;
	Spinner intervalWalkUnitSpinner;

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setTitle("Custom Run");
		setContentView(R.layout.custom_run);
		// The application context must be a TaltaRex instance for this cast. With purchases, the
		// purchase view is hidden and the config view shown; otherwise the upgrades view gets a
		// purchase click listener.
		if( ((TaltaRex) getApplicationContext()).hasPurchases())
		{
			findViewById(R.id.purchase).setVisibility(View.GONE);
			findViewById(R.id.config).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.upgrades).setOnClickListener(new PurchaseClickListener(this));
		}
		tabHost = (TabHost)findViewById(R.id.tabHost);
		tabHost.setup();
		if(bundle != null)
			tabHost.setCurrentTab(bundle.getInt("currentTab", 0));
		TabHost.TabSpec tabspec = tabHost.newTabSpec("TAB 1");
		tabspec.setContent(R.id.FunRun);
		tabspec.setIndicator("FUN RUN");
		TabHost.TabSpec tabspec1 = tabHost.newTabSpec("TAB 2");
		tabspec1.setIndicator("INTERVALS");
		tabspec1.setContent(R.id.Intervals);
		TabHost.TabSpec tabspec2 = tabHost.newTabSpec("PREV");
		tabspec2.setIndicator("PREVIOUS");
		tabspec2.setContent(R.id.Previous);
		tabHost.addTab(tabspec);
		tabHost.addTab(tabspec1);
		tabHost.addTab(tabspec2);
		saveButton = (Button)findViewById(R.id.fStart);
		deleteButton = (Button)findViewById(R.id.iStart);
		funRunDistanceRadio = (RadioButton)findViewById(R.id.fModeDistance);
		intervalDistanceRadio = (RadioButton)findViewById(R.id.iModeDistance);
		funRunTimeRadio = (RadioButton)findViewById(R.id.fModeTime);
		intervalTimeRadio = (RadioButton)findViewById(R.id.iModeTime);
		funRunUnitSpinner = (Spinner)findViewById(R.id.fRunUnit);
		intervalRunUnitSpinner = (Spinner)findViewById(R.id.iRunUnit);
		intervalWalkUnitSpinner = (Spinner)findViewById(R.id.iWalkUnit);
		// One listener instance serves all four mode radios on both tabs.
		CustomRunToggleListener togglelistener = new CustomRunToggleListener(this);
		funRunDistanceRadio.setOnCheckedChangeListener(togglelistener);
		intervalDistanceRadio.setOnCheckedChangeListener(togglelistener);
		funRunTimeRadio.setOnCheckedChangeListener(togglelistener);
		intervalTimeRadio.setOnCheckedChangeListener(togglelistener);
		// Uses the stored interval plan, or this default: 2 minutes running, 1 minute walking, 8
		// reps, warmup 5 and cooldown 5. Its 120000 and 60000 are the run and walk times in
		// milliseconds.
		CustomPlanDef intervalPlan = loadPlan("customIntervals", "{\"walkUnit\":\"minutes\",\"walkRaw\":\"1\",\"runUnit\":\"minutes\",\"mode\":\"TIME\",\"name\":\"Custom Intervals\",\"runRaw\":\"2\",\"walktime\":60000,\"time\":120000,\"funRun\":false,\"distance\":0.0,\"cooldown\":5,\"walkdistance\":0.0,\"reps\":8,\"warmup\":5}");
		((EditText)findViewById(R.id.iRun)).setText((new StringBuilder("")).append(intervalPlan.getRunRaw()).toString());
		((EditText)findViewById(R.id.iWalk)).setText((new StringBuilder("")).append(intervalPlan.getWalkRaw()).toString());
		((EditText)findViewById(R.id.iRep)).setText((new StringBuilder("")).append(intervalPlan.getReps()).toString());
		((EditText)findViewById(R.id.iWarm)).setText((new StringBuilder("")).append(intervalPlan.getWarmup()).toString());
		((EditText)findViewById(R.id.iCool)).setText((new StringBuilder("")).append(intervalPlan.getCooldown()).toString());
		// A plan with no mode gives false here, so the time controls are shown.
		boolean distanceMode = PlanStageMode.DISTANCE.equals(intervalPlan.getMode());
		// Units are listed in spinner order, so the run unit goes to the run spinner and the walk
		// unit to the walk spinner.
		setModeControls(distanceMode, intervalDistanceRadio, intervalTimeRadio, new Spinner[] {
				intervalRunUnitSpinner, intervalWalkUnitSpinner
		}, new String[] {
				intervalPlan.getRunUnit(), intervalPlan.getWalkUnit()
		});
		// Default fun run of 3.1 miles; 3.1 × 1609 from getDistanceUnitMultiplier gives the stored
		// 4987.9 metres.
		CustomPlanDef funRunPlan = loadPlan("customFunRun", "{\"runUnit\":\"miles\",\"mode\":\"DISTANCE\",\"name\":\"Custom Fun Run\",\"runRaw\":\"3.1\",\"walktime\":0,\"time\":0,\"funRun\":true,\"distance\":4987.9,\"cooldown\":5,\"walkdistance\":0.0,\"reps\":1,\"warmup\":5}");
		((EditText)findViewById(R.id.fRun)).setText((new StringBuilder("")).append(funRunPlan.getRunRaw()).toString());
		((EditText)findViewById(R.id.fWarm)).setText((new StringBuilder("")).append(funRunPlan.getWarmup()).toString());
		((EditText)findViewById(R.id.fCool)).setText((new StringBuilder("")).append(funRunPlan.getCooldown()).toString());
		distanceMode = PlanStageMode.DISTANCE.equals(funRunPlan.getMode());
		setModeControls(distanceMode, funRunDistanceRadio, funRunTimeRadio, new Spinner[] {
				funRunUnitSpinner
		}, new String[] {
				funRunPlan.getRunUnit()
		});
		PlanSaveListener2 plansavelistener2 = new PlanSaveListener2(this);
		saveButton.setOnClickListener(plansavelistener2);
		deleteButton.setOnClickListener(plansavelistener2);
		// The PREVIOUS tab's content is this ListView itself.
		ListView listview = (ListView)findViewById(R.id.Previous);
		loadPlans(listview);
		listview.setOnItemClickListener(new CustomPlanClickListener(this));
		listview.setDividerHeight(0);
	}

	/**
	 * Rereads customDefs into planDefs on each call, then attaches a new CustomPlanAdapter; an
	 * absent key reads as an empty array.
	 */
	void loadPlans(ListView listview)
	{
		Gson gson = new Gson();
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		planDefs = gson.fromJson(sharedpreferences.getString("customDefs", "[]"), CustomPlanDef[].class);
		listview.setAdapter(new CustomPlanAdapter(this, listview));
	}

	/**
	 * Runs after onCreate has added the tabs, so the saved tab index can be applied here.
	 */
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		if(bundle != null)
			tabHost.setCurrentTab(bundle.getInt("currentTab", 0));
	}

	protected void onSaveInstanceState(Bundle bundle)
	{
		// Read back under the same key in onCreate and onRestoreInstanceState.
		bundle.putInt("currentTab", tabHost.getCurrentTab());
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Passes null units, so the spinners get fresh adapters but no selection is set.
	 */
	final void setModeControls(boolean distance, RadioButton distanceRadio, RadioButton timeRadio, Spinner spinners[])
	{
		setModeControls(distance, distanceRadio, timeRadio, spinners, null);
	}

	/**
	 * Sets the radios to match distance and gives each spinner its own new adapter over the
	 * distance or time unit list.
	 */
	private void setModeControls(boolean distance, RadioButton distanceRadio, RadioButton timeRadio, Spinner spinners[], String units[])
	{
		// Each radio is changed only when its state differs from the one wanted.
		if(distance != distanceRadio.isChecked())
			distanceRadio.setChecked(distance);
		if(distance == timeRadio.isChecked())
			timeRadio.setChecked(!distance);
		int unitArrayId = distance ? R.array.distance_units : R.array.time_units;
		int j = 0;
		Spinner aspinner1[] = spinners;
		int k = aspinner1.length;
		for(int l = 0; l < k; l++)
		{
			Spinner spinner = aspinner1[l];
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, unitArrayId, android.R.layout.simple_spinner_item);
			int j1 = 0;
			if(units != null)
			{
				// Selects the last entry equal to units[j], or the first entry when none match. When
				// units is non-null, it must be at least as long as the spinner array.
				for(int k1 = 0; k1 < adapter.getCount(); k1++)
					if(adapter.getItem(k1).equals(units[j]))
						j1 = k1;

				// j moves on per spinner, so units[j] pairs with the j-th spinner.
				j++;
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			if(units != null)
				spinner.setSelection(j1);
		}

	}

	/**
	 * Sends Long.MAX_VALUE as planinstance together with the plan parcel, then finishes so Back
	 * does not return here.
	 */
	void startCustomRun(Parcelable parcelable)
	{
		Intent intent = new Intent(this, RunScreen.class);
		intent.putExtra("planinstance", Long.MAX_VALUE);
		intent.putExtra("customplan", parcelable);
		startActivity(intent);
		finish();
	}

	/**
	 * Keeps a most-recent-first list of at most 10 plans, unique by name. Stored plans need
	 * non-null names, since equals is called on them. When key is non-null, the plan is also stored
	 * under that key for loadPlan.
	 */
	void savePlan(String key, CustomPlanDef plan)
	{
		Gson gson = new Gson();
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
		CustomPlanDef storedPlans[] = gson.fromJson(sharedpreferences.getString("customDefs", "[]"), CustomPlanDef[].class);
		// Arrays.asList is fixed-size, so the plans are copied into a LinkedList before removing
		// any.
		LinkedList<CustomPlanDef> linkedlist = new LinkedList<CustomPlanDef>(Arrays.asList(storedPlans));
		Iterator<CustomPlanDef> it = linkedlist.iterator();
		while(it.hasNext())
		{
			CustomPlanDef storedPlan = it.next();
			// Every stored plan with the same name is dropped, so the new plan replaces it instead
			// of duplicating it.
			if(storedPlan.getName().equals(plan.getName()))
				it.remove();
		}
		linkedlist.addFirst(plan);
		// A single removal is enough while the stored list never holds more than 10 plans.
		if(linkedlist.size() > 10)
			linkedlist.removeLast();
		editor.putString("customDefs", gson.toJson(linkedlist));
		if(key != null)
		{
			String json = gson.toJson(plan);
			RemoteLogger.log("CustomDef", (new StringBuilder("Saved:")).append(json).toString());
			editor.putString(key, json);
		}
		// commit writes to storage before returning.
		editor.commit();
	}

	/**
	 * Removes every saved plan that shares plan's name from customDefs, leaving entries stored
	 * under savePlan's key argument as they are. With no match, the same list is written back.
	 */
	void deletePlan(CustomPlanDef plan)
	{
		Gson gson = new Gson();
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
		CustomPlanDef storedPlans[] = gson.fromJson(sharedpreferences.getString("customDefs", "[]"), CustomPlanDef[].class);
		LinkedList<CustomPlanDef> linkedlist = new LinkedList<CustomPlanDef>(Arrays.asList(storedPlans));
		Iterator<CustomPlanDef> it = linkedlist.iterator();
		while(it.hasNext())
		{
			CustomPlanDef storedPlan = it.next();
			if(storedPlan.getName().equals(plan.getName()))
				it.remove();
		}
		editor.putString("customDefs", gson.toJson(linkedlist));
		editor.commit();
	}

	/**
	 * Uses the JSON saved under key, or json when none is saved. Never returns null.
	 */
	private CustomPlanDef loadPlan(String key, String json)
	{
		Gson gson = new Gson();
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		json = sharedpreferences.getString(key, json);
		RemoteLogger.log("CustomDef", (new StringBuilder("Loaded:")).append(json).toString());
		// Gson returns null for a stored JSON null; an empty plan is used in that case.
		CustomPlanDef plan = gson.fromJson(json, CustomPlanDef.class);
		if(plan == null)
			plan = new CustomPlanDef();
		return plan;
	}

	/**
	 * Milliseconds per unit for the spinner with view id i: seconds 1000, minutes 60000, anything
	 * else 1. For example, 2 minutes gives 120000.
	 */
	long getTimeUnitMultiplier(int i)
	{
		String s = (String)((Spinner)findViewById(i)).getSelectedItem();
		if("seconds".equals(s))
			return 1000L;
		return !"minutes".equals(s) ? 1 : 60000;
	}

	/**
	 * Label for the same choices as getTimeUnitMultiplier; other entries get an empty suffix.
	 */
	final String getTimeUnitSuffix(int i)
	{
		String s = (String)((Spinner)findViewById(i)).getSelectedItem();
		if("seconds".equals(s))
			return " sec";
		return !"minutes".equals(s) ? "" : " min";
	}

	/**
	 * Metres per unit: metres 1, kilometres 1000, yards 0.9144, miles 1609, anything else 1. For
	 * example, 3.1 miles gives 4987.9.
	 */
	final float getDistanceUnitMultiplier(int i)
	{
		String s = (String)((Spinner)findViewById(i)).getSelectedItem();
		if("metres".equals(s))
			return 1;
		if("kilometres".equals(s))
			return 1000;
		if("yards".equals(s))
			return 0.9144F;
		return !"miles".equals(s) ? 1F : 1609F;
	}

	/**
	 * Label for the same spinner choices; an unknown entry gets an empty suffix.
	 */
	final String getDistanceUnitSuffix(int i)
	{
		String s = (String)((Spinner)findViewById(i)).getSelectedItem();
		if("metres".equals(s))
			return " mtr";
		if("kilometres".equals(s))
			return " km";
		if("yards".equals(s))
			return " yds";
		return !"miles".equals(s) ? "" : " mile";
	}
}
