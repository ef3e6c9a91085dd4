/*
 * Hosts the stats cards in a GridViewPager with ambient mode enabled and passes data to them. Data
 * lines arrive either on the activity's intent, which is read again on each onResume, or as BCAST
 * broadcasts from the listener service, and both go through gotIntent. The fragments list, which
 * the cards fill themselves, is the set that receives ambient switches and data.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.GridViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RunStatsActivity extends WearableActivity {

    CardPageAdapter adapter;
    GridViewPager pager;

    private List<DimableFragment> fragments = new ArrayList<>();
    private MyBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("WEAR","Connecting ");

        super.onCreate(savedInstanceState);
        setAmbientEnabled();
        setContentView(R.layout.cardlayout);

        // The pager must be looked up before setAdapter attaches the adapter to it.
        pager = (GridViewPager) findViewById(R.id.pager);

        setAdapter();

        receiver = new MyBroadcastReceiver();
        // The receiver stays registered for the whole life of the activity, not just while it is
        // resumed, and is removed in onDestroy.
        registerReceiver(receiver, new IntentFilter("com.taltarex.companion.BCAST"));
    }

    private void setAdapter() {
        adapter = new CardPageAdapter(this, getFragmentManager());
        pager.setAdapter(adapter);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        for (DimableFragment frag : fragments) {
            frag.setAmbient();
        }

        super.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("WEAR","Resume  ");

        gotIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        Log.i("WEAR","Destroy ");

        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onExitAmbient() {
        for (DimableFragment frag : fragments) {
            frag.setActive();
        }
        super.onExitAmbient();
    }


    @Override
    protected void onStart() {
        super.onStart();

        Log.i("WEAR","Start ");
    }

    public void registerFragment(DimableFragment runStatsFragment) {
        fragments.add(runStatsFragment);
    }

    public void unRegisterFragment(DimableFragment runStatsFragment) {
        fragments.remove(runStatsFragment);
    }

    private void gotIntent(Intent intent) {
        String data = intent.getStringExtra("data");

        // "completed" closes the screen; an intent with no "data" extra is ignored.
        if (data != null && data.equals("completed")) {
            this.finish();
        }
        else if (data != null) {
            Log.i("WEAR", "New Intent ");
            // The pipe is escaped because split takes a regex. For example, "1:00|5:00|0.2" gives
            // three fields, and trailing empty fields are dropped.
            String[] fields = data.split("\\|");

            for (DimableFragment frag : fragments) {
                frag.updateViews(fields);
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            gotIntent(intent);
        }
    }
}
