/*
 * Shows two tappable labels on a card that ask the phone to skip the current interval or pause and
 * resume the run. Each tap sends an explicit broadcast to NotificationIntentReceiver, which is the
 * same path the notification's Pause and Skip buttons use, so both routes end in the same message
 * to the phone.
 */
package com.taltarex.companion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActionsFragment extends DimableFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.actions_fragment, container, false);
    }

    @Override
    public void onStart() {
        // These labels are registered with no field index, so they only follow the ambient and
        // active colour switch and are never overwritten by run data.
        fetchTextView(R.id.skipLabel);
        fetchTextView(R.id.pauseLabel);

        TextView skip = (TextView) getView().findViewById(R.id.skipLabel);
        TextView pause = (TextView) getView().findViewById(R.id.pauseLabel);

        skip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("com.taltarex.companion.ACTION_SKIP");
                intent.setClass(getActivity(), NotificationIntentReceiver.class);

                getActivity().sendBroadcast(intent);
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("com.taltarex.companion.ACTION_PAUSE");
                intent.setClass(getActivity(), NotificationIntentReceiver.class);

                getActivity().sendBroadcast(intent);
            }
        });

        super.onStart();
    }

    /**
     * There is nothing to fill in here because this card has no data fields.
     */
    @Override
    public void updateViews(String[] split) {

    }


}
