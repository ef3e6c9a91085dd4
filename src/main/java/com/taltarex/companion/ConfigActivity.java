/*
 * Settings screen built from R.xml.preferences, with an up button that closes it. Changes to the
 * alarmPaceEnabled checkbox go to a ConfigPreferenceChangeListener. Dialog id 1 is a pace-alarm
 * warning whose OK and Cancel buttons go to separate listeners. Leaving the screen tells the
 * backup service that data changed, so edited preferences get backed up.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class ConfigActivity extends PreferenceActivity
{
    CheckBoxPreference alarmPaceCheckBox;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Configuration");
        addPreferencesFromResource(R.xml.preferences);
        // The key must exist in R.xml.preferences as a checkbox preference, or this cast or the
        // next line fails.
        alarmPaceCheckBox = (CheckBoxPreference)findPreference("alarmPaceEnabled");
        alarmPaceCheckBox.setOnPreferenceChangeListener(new ConfigPreferenceChangeListener(this));
        enableHomeUp();
    }

    @SuppressLint("NewApi")
	private void enableHomeUp()
    {
        // The action bar exists from API 11, the first level above GINGERBREAD_MR1.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            ActionBar actionbar = getActionBar();
            if(actionbar != null)
                actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch(menuitem.getItemId())
        {
        case android.R.id.home: 
            finish();
            return true;
        default:
            return false;
        }
    }

    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = new Dialog(this);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Any id other than 1 gets an empty plain Dialog.
        if(id == 1){
            return builder.setTitle("Pace Alarm").setMessage("Warning. Your phone's GPS cannot reliably calculate pace accurately at low speed (e.g. running speed). Even at a steady pace your speed will appear to fluctuate - this could result in many false alarms if you are close to your target pace. This can be annoying.").setPositiveButton("OK", new ConfigNoOpListener(this)).setNegativeButton("Cancel", new ConfigUncheckListener(this)).create();
        }else{
            return dialog;
        }
    }

    /**
     * Fully qualified because this package's own BackupManager class shadows the framework name;
     * dataChanged schedules a backup pass.
     */
    protected void onPause()
    {
        (new android.app.backup.BackupManager(this)).dataChanged();
        super.onPause();
    }
}
