/*
 * Base class for the pager cards that switches them between the ambient and active looks. Each
 * fragment adds itself to the hosting RunStatsActivity in onCreate and removes itself in
 * onDestroy, so the activity can pass ambient changes and run data to every live card. Once their
 * view exists, subclasses collect their TextViews with fetchTextView. Each view is bound either to
 * a field index of the split data line or to -1 for a label that only changes colour.
 */
package com.taltarex.companion;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class DimableFragment extends Fragment {

    protected List<RegisteredView> registeredViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RunStatsActivity)getActivity()).registerFragment(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((RunStatsActivity)getActivity()).unRegisterFragment(this);
    }

    public void setAmbient() {
        // Does nothing before the view has been created.
        if (getView() != null) {
            View rl = getView().findViewById(R.id.rootLayout);
            if (rl != null) {
                rl.setBackgroundColor(Color.BLACK);
            }
            rl = getView().findViewById(R.id.waitingLabel);
            if (rl != null) {
                rl.setBackgroundColor(Color.BLACK);
            }
            for (RegisteredView rv : registeredViews) {
                rv.setAmbient();
            }
        }
    }


    public void setActive() {
        if (getView() != null) {
            View rl = getView().findViewById(R.id.rootLayout);
            if (rl != null) {
                rl.setBackgroundColor(Color.WHITE);
            }
            rl = getView().findViewById(R.id.waitingLabel);
            if (rl != null) {
                rl.setBackgroundColor(Color.WHITE);
            }
            for (RegisteredView rv : registeredViews) {
                rv.setActive();
            }
        }
    }


    protected void fetchTextView(int id) {
        fetchTextView(id, -1);
    }

    /**
     * Needs getView() to be non-null; an id that is absent from the layout is skipped silently.
     */
    protected void fetchTextView(int id, int split) {
        TextView textView = (TextView) getView().findViewById(id);
        if (textView != null) {
            registeredViews.add(new RegisteredView(textView, split));
        }
    }

    public abstract void updateViews(String[] abc);

    protected class RegisteredView {

        private TextView view;
        private int splitField;

        public RegisteredView(TextView view, int splitField) {
            this.view = view;
            this.splitField = splitField;
        }

        public void setText(String[] abc) {
            // An out-of-range index leaves the text unchanged. For example, index 8 with a 5-field
            // line changes nothing, and neither does -1 for a plain label.
            if (splitField >= 0 && splitField < abc.length)
                view.setText(abc[splitField]);
        }

        public void setAmbient() {
            // Ambient mode draws white text on black with anti-aliasing turned off.
            view.getPaint().setAntiAlias(false);
            view.setTextColor(Color.WHITE);
        }

        public void setActive() {
            view.setTextColor(Color.BLACK);
            view.getPaint().setAntiAlias(true);
        }

    }
}
