/*
 * Screen for connecting a MyFitnessPal account and choosing the default exercise id. onCreate
 * restores the saved spinner choice and wires SpinnerSelectionListener to save new choices. It
 * also sets the button to authorize or disconnect, depending on whether an access token is stored.
 * The result of authorization arrives in onActivityResult, which passes it back to the SDK to
 * finish.
 */
package com.taltarex.companion.mfp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.myfitnesspal.android.sdk.MyFitnessPal;
import com.myfitnesspal.shared.utils.Ln;
import com.taltarex.companion.R;

public class MfpActivity extends Activity {

    /**
     * Request code used both to start authorization and to pick out its result in
     * onActivityResult.
     */
    static final int authRequestCode = MfpActivity.class.hashCode();
    MyFitnessPal fitnessPal;
    /**
     * Read by SpinnerSelectionListener to turn a selected position back into its id string.
     */
    String[] spinnerValues;
    private Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		Button authButton;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mfp_activity);
        authButton = (Button) findViewById(R.id.authorize_button);

        SharedPreferences settings
                = PreferenceManager.getDefaultSharedPreferences(this);

		String mfpDefault = settings.getString("mfpDefault", "134028375027565");

        spinner = (Spinner) findViewById(R.id.mfp_spinner);
        spinnerValues = getResources().getStringArray(R.array.mfp_options);

        // Linear search for the saved id; if nothing matches, the spinner keeps its initial
        // position.
        int i=0;
        for(String v:spinnerValues) {
            if(v.equals(mfpDefault)) {
                spinner.setSelection(i);
                break;
            }
            i++;
        }

        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, settings));

        // Whether this key exists is all that decides the mode; AuthCallback adds it and
        // AuthButtonListener removes it.
        boolean loggedIn = settings.contains("mfp_access");
        authButton.setText(loggedIn ? "Disconnect account" : "Authorize MyFitnessPal");
        findViewById(R.id.mfp_explanation).setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        fitnessPal = new MyFitnessPal("YOUR_MFP_CLIENT_ID");

        AuthCallback authListener = new AuthCallback(this, settings);
        authButton.setOnClickListener(new AuthButtonListener(this, loggedIn, settings, authListener));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ln.d("MFP Example onActivityResult with requestCode %s", requestCode);
        if (authRequestCode == requestCode) {
            fitnessPal.authorizeCallback(requestCode, resultCode, data);
        }
    }


}
