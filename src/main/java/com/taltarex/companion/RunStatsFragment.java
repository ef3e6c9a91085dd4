/*
 * Stats card whose layout is chosen through the constructor, so one class serves both the compact
 * card and the full card. Each incoming data line is written into the card's text views by field
 * index, and fields 8 and 9 decide whether the heart-rate row is shown. The views are bound
 * lazily, on the first onResume or the first update that finds none registered, whichever comes
 * first.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class RunStatsFragment extends DimableFragment {

    /**
     * These are the positions of each value in the "|"-separated data line, and RegisteredView
     * uses them to pick its text.
     */
    public static final int SPLIT_INTTIME = 0;
    public static final int SPLIT_TIME = 1;
    public static final int SPLIT_INTDIST = 2;
    public static final int SPLIT_DIST = 3;
    public static final int SPLIT_INTPACE = 4;
    public static final int SPLIT_SPOTPACE = 5;
    public static final int SPLIT_STAGEACTION = 6;
    public static final int SPLIT_STAGELABEL = 7;
    public static final int SPLIT_HEARTRATETXT = 8;
    public static final int SPLIT_HEARTRATEZONE = 9;
    public static final int SPLIT_PACE = 10;

    private TextView heartRate;
    private ImageView heartImage;

    private int viewId;


    @SuppressLint("ValidFragment")
    public RunStatsFragment(int viewId) {
        this.viewId = viewId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(viewId, container, false);

        return view;
    }

    private void initFields() {
            fetchTextView(R.id.intDist, SPLIT_INTDIST);
            fetchTextView(R.id.intPace, SPLIT_INTPACE);
            fetchTextView(R.id.intTime, SPLIT_INTTIME);
            fetchTextView(R.id.Dist, SPLIT_DIST);
            fetchTextView(R.id.Time, SPLIT_TIME);
            fetchTextView(R.id.Pace, SPLIT_PACE);
            fetchTextView(R.id.SpotPace, SPLIT_SPOTPACE);
            fetchTextView(R.id.heartRate, SPLIT_HEARTRATETXT);
            fetchTextView(R.id.stageAction, SPLIT_STAGEACTION);
            fetchTextView(R.id.stageLabel, SPLIT_STAGELABEL);

            // Labels registered without an index only change colour in ambient mode.
            fetchTextView(R.id.intDistLabel);
            fetchTextView(R.id.intPaceLabel);
            fetchTextView(R.id.intTimeLabel);
            fetchTextView(R.id.DistLabel);
            fetchTextView(R.id.TimeLabel);
            fetchTextView(R.id.PaceLabel);
            fetchTextView(R.id.waitingLabel);

            heartRate = (TextView)getView().findViewById(R.id.heartRate);
            heartImage = (ImageView)getView().findViewById(R.id.heartImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty check keeps views from being registered a second time on later resumes.
        if (registeredViews.size() < 1) {
            initFields();
        }
    }

    @Override
    public void updateViews(String[] fields) {
        if (registeredViews.size() < 1) {
            initFields();
        }

        // If the layout holds none of the ids, nothing is bound and the update is dropped.
        // Otherwise the waiting label is hidden, and nothing here shows it again.
        if (registeredViews.size() >= 1) {
            getView().findViewById(R.id.waitingLabel).setVisibility(View.INVISIBLE);
        }
        else {
            return;
        }

        for (RegisteredView rv : registeredViews) {
            rv.setText(fields);
        }
        if (heartRate != null) {
            // A missing field 8 or a value of "0" hides the heart row; a value such as "142" shows
            // it.
            if (fields.length <= SPLIT_HEARTRATETXT || fields[SPLIT_HEARTRATETXT].equals("0")) {
                heartRate.setVisibility(View.GONE);
                heartImage.setVisibility(View.GONE);
            } else {
                heartRate.setVisibility(View.VISIBLE);
                heartImage.setVisibility(View.VISIBLE);
                // The zone image changes only when field 9 is present and names a ZoneRelative
                // constant, because valueOf throws IllegalArgumentException for any other name.
                if (fields.length > SPLIT_HEARTRATEZONE) {
                    try {
                        heartImage.setImageResource(ZoneRelative.valueOf(fields[SPLIT_HEARTRATEZONE]).getImageResource());
                    } catch (IllegalArgumentException e) {
                        // unknown zone name: keep the current image
                    }
                }
            }
        }
    }

}
