/*
 * Lets the user link the app's sync account through Google or Facebook, and shows which identities
 * are linked. onCreate binds the views and reads the "showDone" extra, and updateViews redraws
 * them from the current account's preferences held by SyncHelper. The Google path runs privacy
 * dialog, account chooser, onActivityResult, a GET_ACCOUNTS check on API 23 to 25,
 * findSelectedAccount and authorizeGoogle. The Facebook path runs privacy dialog, LoginManager
 * login, its result forwarded through callbackManager in onActivityResult, a Graph "me" request
 * and authorizeFacebook. Both hand the server work to AuthHelper and share one progressDialog
 * field, which the callbacks and onPause close through dismissProgress.
 */
package com.taltarex.companion.server;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.taltarex.companion.R;
import com.taltarex.companion.sync.SyncHelper;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import static com.taltarex.util.RemoteLogger.log;

public class AccountList extends Activity implements View.OnClickListener {

    private TextView googleStatusText, facebookStatusText, facebookNameText;
    private CallbackManager callbackManager;
    private LinearLayout facebookLayout;
    private ProfilePictureView profilePicture;
    private Button googleButton;
    private Button facebookButton;
    private Button doneButton;
    private Button unlinkButton;
    private SyncHelper syncHelper;
    /**
     * Name picked in the account chooser; it is kept in a field because findSelectedAccount may
     * run later, from onRequestPermissionsResult, after the permission prompt.
     */
    private String selectedAccountName;

    /**
     * The one open progress dialog for whichever flow is running; each flow overwrites it, and
     * dismissProgress resets it to null so repeat dismissals do nothing.
     */
    private AlertDialog progressDialog;
    private boolean loginInProgress = false;

    private static final int ACCOUNTS_PERMISSION_REQUEST = 1002;
    private static final int CHOOSE_ACCOUNT_REQUEST = 1003;

    /**
     * When true, the Facebook Graph callback stores the user id but skips server authorization and
     * only closes the progress dialog; the Facebook button sets it to false before logging in.
     */
    boolean reauthRequested = false;
	/**
	 * Set from the "showDone" extra: true shows the done button and hides the unlink button.
	 */
	boolean showDoneOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.syncHelper = new SyncHelper(this);

        setContentView(R.layout.advanced_sync_setup);

        facebookButton = (Button) findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(this);

        facebookNameText = (TextView) findViewById(R.id.facebookLinkedName);
        profilePicture = (ProfilePictureView) findViewById(R.id.facebookProfilePicture);
        profilePicture.setCropped(true);

        facebookStatusText = (TextView) findViewById(R.id.facebookStatus);

        googleStatusText = (TextView) findViewById(R.id.googleStatus);

        facebookLayout = (LinearLayout) findViewById(R.id.facebookLayout);
        
        googleButton = (Button) findViewById(R.id.googleButton);
        googleButton.setOnClickListener(this);

        unlinkButton = (Button) findViewById(R.id.unlinkButton);
        doneButton = (Button) findViewById(R.id.doneButton);
        unlinkButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		showDoneOnly = getIntent().getBooleanExtra("showDone", false);

        // Must exist before any Facebook login, since startFacebookLogin registers against it and
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        // Runs last, after every view field above is bound, because updateViews touches all of
        // them.
        updateViews();
    }

    /**
     * Redraws the screen from the linked account's preferences: a non-null "GoogleID" shows the
     * "GoogleEmail" value in place of the Google button, and a non-null "FacebookID" shows the
     * name and profile picture in place of the Facebook button. For example, prefs holding only
     * GoogleID and GoogleEmail show the Google status next to the Facebook button. It is called
     * again after unlinking and from the AuthHelper success callbacks.
     */
    final void updateViews() {
        String currentAccount = syncHelper.getCurrentAccount();
        if (currentAccount != null) {
            // Unlinking is offered only for a linked account, and never in the done-only mode.
            unlinkButton.setVisibility(showDoneOnly ? View.GONE : View.VISIBLE);

            SharedPreferences prefs = syncHelper.getAccountPrefs(currentAccount);
            String googleId = prefs.getString("GoogleID", null);
            String googleEmail = prefs.getString("GoogleEmail", null);

            String fbId = prefs.getString("FacebookID", null);
            String fbName = prefs.getString("FacebookName", null);


            if (googleId != null) {
                googleStatusText.setText("Google - Connected as:\n\n   " + googleEmail);
                googleButton.setVisibility(View.GONE);
                googleStatusText.setVisibility(View.VISIBLE);
            } else {
                googleStatusText.setVisibility(View.GONE);
                googleButton.setVisibility(View.VISIBLE);
                googleStatusText.setVisibility(View.GONE);

            }

            if (fbId != null) {
                facebookButton.setVisibility(View.GONE);
                facebookLayout.setVisibility(View.VISIBLE);
                facebookStatusText.setText("Facebook - Connected as: ");
                facebookNameText.setText(fbName);
                profilePicture.setProfileId(fbId);
            } else {
                facebookButton.setVisibility(View.VISIBLE);
                facebookLayout.setVisibility(View.GONE);
                facebookStatusText.setVisibility(View.GONE);
            }
			doneButton.setText("Done");
        } else {
			doneButton.setText("Not now");

			unlinkButton.setVisibility(View.GONE);

            googleStatusText.setText("Not currently linked");
            googleButton.setVisibility(View.VISIBLE);

            googleStatusText.setVisibility(View.VISIBLE);

            facebookButton.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);
            facebookStatusText.setText("Not currently linked");

        }

        // Done button visibility depends only on showDoneOnly; its text was chosen above, "Done"
        // when linked and "Not now" otherwise.
        doneButton.setVisibility(showDoneOnly ? View.VISIBLE : View.GONE);


        // Asks the container to redraw after the visibility and text changes.
        findViewById(R.id.accountList1).invalidate();
    }

    /**
     * Starts Facebook login; the result reaches the callback registered here only after
     * onActivityResult passes it to callbackManager. Cancel and error do nothing, and no progress
     * dialog is open yet at that point, so the screen stays as it was.
     */
    public void startFacebookLogin() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                }
        );
        // Asks for the email and public profile read permissions named here.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * Hands the login's access token on to the server authorization step.
     */
    private void onLoginResult(LoginResult loginResult) {
        loginInProgress = false;

        authorizeFacebook(loginResult.getAccessToken());
    }

    /**
     * Shows a progress dialog, then asks the Graph API for the logged-in user with the given
     * token. On a response it stores the user id under "fbUserId" in the default preferences and,
     * unless reauthRequested is set, passes the id and token to AuthHelper, whose callback closes
     * the dialog and either redraws the views or shows the failure message.
     */
    private void authorizeFacebook(final AccessToken accessToken) {
        progressDialog = ProgressDialog.show(this, "Authorizing",
                "Authorizing Facebook");
        GraphRequest meRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                // A null user, or a JSONException while reading "id", leads to no callback, so the
                // progress dialog stays open until onPause closes it.
                if (user != null) {
                    try {
                        PreferenceManager
                                .getDefaultSharedPreferences(AccountList.this)
                                .edit().putString("fbUserId", (String) user.get("id"))
                                .commit();
                        if (!reauthRequested) {
                            final AuthHelper auth = new AuthHelper(AccountList.this, new SyncCallback() {
                                @Override
                                public void onSuccess(DefaultHttpClient httpClient, String accountName) {
                                    dismissProgress();
                                    updateViews();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    dismissProgress();
                                    new AlertDialog.Builder(AccountList.this)
                                            .setTitle("Auth Failed").setMessage(t.getMessage())
                                            .show();
                                }
                            });
                            auth.authorizeFacebook(user.getString("id"), accessToken.getToken());
                        } else {
                            dismissProgress();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        );

        /* execute the request */
        meRequest.executeAsync();
    }

    /**
     * One listener serves every button; each branch compares the clicked view by identity, so only
     * the matching button's action runs.
     */
    public void onClick(View src) {
        if (src == unlinkButton) {
            // Clearing the account makes updateViews take its unlinked branch.
            syncHelper.setAccount(null);
            updateViews();
        }

        if (src == facebookButton) {
            // Login starts only after the user accepts the privacy dialog; Cancel leaves
            // everything unchanged.
            showPrivacyPolicy(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    reauthRequested = false;

                    startFacebookLogin();
                }
            });

        }
        if (src == googleButton) {
            showPrivacyPolicy(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    chooseGoogleAccount();

                }
            });
        }
		if(src == doneButton) {
			// Reports RESULT_OK to the starting activity and closes this screen, whether or not an
			// account is linked.
			setResult(RESULT_OK);
			finish();
		}

    }

    /**
     * Opens the system account chooser limited to the "com.google" account type; the chosen name
     * comes back in onActivityResult under CHOOSE_ACCOUNT_REQUEST.
     */
    final void chooseGoogleAccount() {
        Intent intent = AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST);
    }

    /**
     * Resumes the Google flow after the permission prompt: a grant continues with the name saved
     * in selectedAccountName, and a denial only shows a toast, ending the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the GET_ACCOUNTS request uses ACCOUNTS_PERMISSION_REQUEST, so index 0 is that permission.
        if (requestCode == ACCOUNTS_PERMISSION_REQUEST)
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                Toast.makeText(this, "You need to grant this permission in order to see sync accounts.", Toast.LENGTH_LONG).show();
            else
                findSelectedAccount();
    }

    /**
     * Shows the privacy notice; Accept runs the given callback, which starts the chosen sign-in,
     * and Cancel only closes the dialog.
     */
    private void showPrivacyPolicy(DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(this).setTitle("Privacy Policy")
                .setMessage(
                        "By signing in, your email address will be submitted in order to create an user account on our website. Your email is used only for: \n" +
                                " - to identify you as a user \n" +
                                " - to send you any important announcements\n" +
                                " - to send you a welcome email. \n" +
                                " We will never share your email address or personal data with any third parties."

                )
                .setPositiveButton("Accept", callback)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Shows a progress dialog and asks AuthHelper to authorize the chosen Google account. Success
     * closes the dialog, redraws the views and records "amRegistered" as true in the default
     * preferences; failure closes the dialog and shows the error message.
     */
    void authorizeGoogle(final Account theAccount) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Authorising");
        progressDialog.show();
        AuthHelper auth = new AuthHelper(this, new SyncCallback() {
            @Override
            public void onSuccess(DefaultHttpClient httpClient, String accountName) {
                dismissProgress();
                updateViews();
                PreferenceManager.getDefaultSharedPreferences(AccountList.this).edit().putBoolean("amRegistered", true).commit();
            }

            @Override
            public void onError(Throwable t) {
                dismissProgress();
                // Showing the alert is guarded so that an exception from building or showing it
                // does not leave the callback; the stack trace is printed either way.
                try {
                    new AlertDialog.Builder(AccountList.this).setTitle("Auth Failed").setMessage(t.getMessage())
                            .show();
                } catch (Exception e) {
                }
                t.printStackTrace();
            }
        });
        auth.authorizeGoogle(theAccount);
    }

    /**
     * Can be called any number of times: exceptions from dismiss are swallowed and the field is
     * reset, so a second call finds null and does nothing.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes any progress dialog when the screen leaves the foreground; a callback arriving
        // later finds the field null and skips the dismissal.
        dismissProgress();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Serves both flows: the account chooser result is handled here first, and the result is then
     * passed on to callbackManager for Facebook login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        log("AUTH", "Got activity result");
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent, as when the chooser is cancelled, skips the Google step.
        if (requestCode == CHOOSE_ACCOUNT_REQUEST && intent != null) {
            selectedAccountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // The runtime permission check runs on API levels 23 to 25; from 26 on the chosen
            // account is visible without it, and below 23 the permission is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, ACCOUNTS_PERMISSION_REQUEST);
                    // Returns before the Facebook forwarding below; the Google flow continues in
                    // onRequestPermissionsResult.
                    return;
                }
                else
                    findSelectedAccount();
            } else
                findSelectedAccount();


        }

        // Results of the Facebook login screen reach the registered callback only through this
        // call.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Looks up the chosen name among the device's "com.google" accounts and authorizes the
     * matching one. An account's name and type together identify it, so at most one entry matches;
     * with no match nothing happens and no message is shown.
     */
    private void findSelectedAccount() {
        log("AUTH", "Got activity CHOOSE_ACCOUNT_REQUEST");
        log("AUTH", "Got account name: " + selectedAccountName);

        AccountManager mgr = AccountManager.get(this);
        Account[] accounts = mgr.getAccountsByType("com.google");
        log("AUTH", "Got accounts  " + accounts.length);

        for (Account account : accounts) {
            log("AUTH", "Got account  " + account.name + " " + account.type + " " + account.toString());
            if (account.name.equals(selectedAccountName)) {
                log("AUTH", "Found matching account  " + account.name + " " + account.type + " " + account.toString());
                authorizeGoogle(account);
            }
        }
    }


}
