/*
 * Lets the user pick which spoken announcements are active, and keeps that choice in the default
 * shared preferences under "announcements" as names joined by "|". onResume rebuilds the announcer
 * list from the stored string and shows it through an AnnounceAdapter. onPause writes back the
 * names of the entries that are enabled at that moment. onResume must run before onPause, because
 * the announcers array is only filled there.
 */
package com.taltarex.companion.announce;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.taltarex.companion.Unit;

public class AnnouncePrefActivity extends ListActivity {

	
	Configurable[] announcers;
	private int unitSetting = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle("Announcements");
		enableUpNavigation();
	}

	@SuppressLint("NewApi")
	private void enableUpNavigation()
	{
		// The up arrow is only requested above API level 10, since getActionBar needs API 11.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	protected void onPause() 
	{
		// Example: with A and C enabled out of A, B and C, the result is "A|C"; with none enabled,
		// an empty string is stored.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Configurable c : announcers)
		{
			if (c.isEnabled())
			{
				if (! first)
					sb.append("|");
				sb.append(c.getName());
				first = false;
			}
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("announcements", sb.toString()).commit();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		String prefValue = PreferenceManager.getDefaultSharedPreferences(this).getString("announcements", 
				"Announcers$IntervalPace|Announcers$AveragePace|Announcers$IntervalDistance|Announcers$TotalDistance");
		
		announcers = new Announcers(null, getUnits(), false, false, this, null).setEnabledAnnouncers(prefValue.split("\\|"));
		setListAdapter(new AnnounceAdapter(this));
		super.onResume();
	}

    private Unit getUnits()
    {
    	// A value of -1 means the setting has not been read yet; after the first read it is cached
    	// for the life of the activity. A stored "1" selects metric and any other number selects
    	// imperial; a non-numeric string makes parseInt throw.
    	if (unitSetting < 0)
    		unitSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("units", "0"));
        return unitSetting == 1 ? Unit.METRIC : Unit.IMPERIAL;
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) { }

}
