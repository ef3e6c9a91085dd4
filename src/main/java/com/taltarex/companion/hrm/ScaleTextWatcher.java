/*
 * Mirrors one text field into another. Each change is parsed as a number, multiplied by factor and
 * written to the target view with one decimal place. The static HrmPairActivity.updating flag
 * keeps that write from triggering this or another watcher, so two watchers can mirror each other
 * without looping.
 */
package com.taltarex.companion.hrm;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ScaleTextWatcher implements TextWatcher {

    /**
     * The "#.0" pattern drops a zero integer part, so 0.5 prints as ".5".
     */
    public static NumberFormat format = new DecimalFormat("#.0");
    private final TextView textView;
    private final float factor;


    public ScaleTextWatcher(TextView textView, float factor) {
        this.textView = textView;
        this.factor = factor;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (HrmPairActivity.updating) {
            return;
        }
        HrmPairActivity.updating = true;

        try {

            // Text that is not a number, such as an empty field, throws here and leaves the target
            // unchanged. For example, factor 0.5 and input "1" write ".5".
            double value = Double.parseDouble(charSequence.toString());
            textView.setText(format.format(value * factor));

        } catch (Exception e) {
            // ignore
        }
        // The flag is cleared outside the try, so a parse failure does not leave it stuck on.
        HrmPairActivity.updating = false;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
