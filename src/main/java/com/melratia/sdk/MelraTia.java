package com.melratia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. Most state lives in the private SharedPreferences file named below, so
 * it survives restarts. The base URL, environment, last points and image suffix are per instance
 * and are set again by init.
 */
public class MelraTia {

    private static final String PREF_FILE_NAME = "MelraTia";

    /**
     * Read the timeout for http connection from preferences
     *
     * @param context
     *            A reference to the current activity
     * @return The timeout in millisecond
     */
    public final int getConnection_timeout(final Context context) {
        // Defaults to 1500 ms until a value is stored. The get_config response in init can
        // overwrite it, and the new value applies only to requests started later.
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getInt("connection_timeout", 1500);
    }

    public final void setConnection_timeout(final int connection_timeout, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putInt("connection_timeout", connection_timeout);
        // commit writes synchronously and returns a success flag, which is ignored here, as in the
        // other setters.
        editor.commit();
    }

    public final int getSocket_timeout(final Context context) {
        // Defaults to 2000 ms until a value is stored, either here or by the get_config response
        // in init.
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getInt("socket_timeout", 2000);
    }

    public final void setSocket_timeout(final int socket_timeout, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putInt("socket_timeout", socket_timeout);
        editor.commit();
    }

    /**
     * Read the flag to send tracking data to the backend from preferences
     * @param context
     *            A reference to the current activity
     * @return True if the application will send data to the backend, default is true
     */
    private boolean isSend_data(final Context context) {
        // Defaults to true. When false, _submitAction drops every action without a request or any
        // callback.
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean("send_data", true);
    }

    /**
     * Set the flag to send data to the backend in preferences
     * @param send_data true if the user allows data tracking
     * @param context
     *            A reference to the current activity
     */
    final void setSend_data(final boolean send_data, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putBoolean("send_data", send_data);
        editor.commit();
    }

    /**
     * Read the key of the application from preferences
     *
     * @param context
     *            A reference to the current activity
     * @return The key of the application
     */
    String getApp_key(final Context context) {
        // Null until init stores a key. _getUserID sends this value as "app_key".
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getString("app_key", null);
    }

    /**
     * Set the key of the application in preferences
     *
     * @param app_key
     *            the application's key
     * @param context
     *            A reference to the current activity
     */
    final void setApp_key(final String app_key, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putString("app_key", app_key);
        editor.commit();
    }

    /**
     * Read the email of the user from preferences
     *
     * @param context
     *            A reference to the current activity
     * @return the email of the user, or null if none is stored
     */
    private String getEmail(final Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getString("email", null);
    }

    /**
     * Set the email of the user in preferences
     *
     * @param email
     *            the email of the user
     * @param context
     *            A reference to the current activity
     */
    private void setEmail(final String email, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putString("email", email);
        editor.commit();
    }


    /**
     * Kept in memory only, so init resets it and separate instances do not share it.
     */
    private int last_points = 0;

    /**
     * @return the points received for the last sent action.
     */
    final int getLast_points() {
        return last_points;
    }

    final void setLast_points(final int last_points) {
        this.last_points = last_points;
    }



    /**
     * Read the points of the user from preferences
     *
     * @param context
     *            A reference to the current activity
     * @return the points of the user in the current app
     */
    final int getTotal_points(final Context context) {
        // Stays 0 until a submit response carries "available_points".
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getInt("total_points", 0);
    }

    /**
     * Set the points of the user in preferences
     *
     * @param total_points
     *            the points of the user in the app
     * @param context
     *            A reference to the current activity
     */
    final void setTotal_points(final int total_points, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putInt("total_points", total_points);
        editor.commit();
    }

    public void onReminder(Context context, Action action, final Map<String, String> params) {
        // The action is not used. The params become the captured details for the sign-up flow,
        // which only starts when no user key is stored.
        _getUserID(context, null, true, params);
    }

    public int getTotalPoints(Context context) {
        return getTotal_points(context);
    }

    /**
     * Reads the key of the user from preferences
     *
     * @param context
     *            A reference to the current activity
     * @return the key of the user in the current app
     */
    public String getUser_key(final Context context) {
        // Null means no user has signed up. hasSignedUp and _submitAction both depend on this.
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getString("user_key", null);
    }

    /**
     * Passing null removes the key from the preferences, so getUser_key returns null afterwards.
     */
    public void setUser_key(final String user_key, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, 0).edit();
        editor.putString("user_key", user_key);
        editor.commit();
    }

    /**
     * Non-null means an earlier get_id attempt stored its details. _getUserID then resends them
     * instead of showing the sign-up screen.
     */
    private String getCapturedDetails(final Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getString("captured_details", null);
    }

    private void _saveCapturedData(Context context, Map<String, String> captured_details) {
        String serialized_details = Utils.serializeMap(captured_details);

        context.getSharedPreferences(PREF_FILE_NAME, 0).edit()
                .putString("captured_details", serialized_details)
                .commit();
    }

    /**
     * After this, the next _getUserID without a user key shows the sign-up screen again.
     */
    final void clearCapturedDetails(Context context) {
        context.getSharedPreferences(PREF_FILE_NAME, 0).edit()
                .remove("captured_details")
                .commit();
    }

    /**
     * The base url to be used in the communication with the backend. It is
     * set by init according to the chosen environment.
     */
    private String base_url = null;

    /**
     * Null until init runs, so init must be called before any method that sends a request.
     */
    protected String getBase_url() {
        return base_url;
    }

    protected void setBase_url(String base_url) {
        this.base_url = base_url;
    }

    public void processSignUp(Context context, String email, Map<String, String> user_info,
                              boolean is_reminder) {
        processSignUp(context, email, user_info, is_reminder, null);
    }


    /**
     * A variable to store the environment that this library instance has been
     * initialised with. Defaults to api
     */
    private String _environment;

    /**
     * Initialize the tracking library. It will communicate to the
     * backend server to fetch up to date application configuration.
     * <p>
     * #Note: Please ensure that the user has Internet connectivity before
     * calling this method.
     *
     * @param context
     *            - A reference to the current activity.
     * @param app_key
     *            - The application key as specified on the publisher portal
     */
    public final void init(Context context, String app_key) {
        init(context, app_key, "api");
    }

    /**
     * Find out if a user has been signed up with the app
     * @param context
     *            activity context
     * @return true if the user has signed up
     */
    public final boolean hasSignedUp(Context context) {
        return getUser_key(context) != null;
    }

    /**
     * find out if the user has been registered in the backend
     * @param context
     *              activity context
     * @return true if the use has already been validated
     */
    public final boolean isRegistered(Context context) {
        return hasSignedUp(context);
    }

    /**
     * Initialize the tracking library. It will communicate to the
     * backend server to fetch up to date application configuration.
     * <p>
     * #Note: Please ensure that the user has Internet connectivity before
     * calling this method
     *
     * @param context
     *            - A reference to the current activity.
     * @param app_key
     *            - The application key as specified on the publisher portal
     * @param environment
     *            - the environment that the calling app wants to initialise. api
     *            will correspond to the default backend URL. You normally should
     *            not haveto call with that explicit parameter
     */
    public final void init(final Context context, String app_key, String environment) {
        // Picks the image suffix from screen density: up to 120 dpi is small, up to 160 is normal,
        // up to 240 is large, and above that is xlarge. For example, a 320 dpi screen gets
        // "xlarge".
        DisplayMetrics dm=context.getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;
        if(dpi <= DisplayMetrics.DENSITY_LOW)
        {
            setImgSuffix("small");

        }
        else if(dpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            setImgSuffix("normal");
        }
        else if(dpi <= DisplayMetrics.DENSITY_HIGH)
        {
            setImgSuffix("large");
        }
        else
        {
            setImgSuffix("xlarge");
        }

        // Stored before any request, so the sign-up flow can send it as "app_key".
        setApp_key(app_key, context);

        if("test_emulator".equals(environment))
            setBase_url("http://10.0.2.2:4444");
        else if("test_https".equals(environment)) {
            setBase_url("https://dev.rewards-api.example:21042");
        }
        else
            setBase_url("https://" + environment + ".rewards-api.example");

        // Kept so scheduleActionForSubmission can hand it to the service as "env". It stays null
        // if init was never called.
        _environment = environment;

        // Reset the last points in the service
        setLast_points(0);

        // If the app has a user_key then retrieve its configuration
        if (getUser_key(context) != null) {

            // Request arrays hold the URL first, followed by alternating key and value strings.
            String[] params = { getBase_url() + "/1.0/user/get_config", "user_key",
                    getUser_key(context) };

            // The request runs in the background, so init returns before the configuration
            // arrives. Until then, the stored values stay in use.
            new Network.HttpPostTask(getConnection_timeout(context), getSocket_timeout(context)) {

                @Override
                public void onPostExecute(Network.HttpBufferedResponse response) {
                    // A null response or a non-200 status is ignored, and the earlier stored
                    // configuration stays.
                    if (response != null) {
                        try {
                            StatusLine status_line = response.getStatusLine();
                            String response_string = new String(response.getBytes(), "UTF-8");

                            // Each setting is overwritten only when its key is present. Absent
                            // keys keep their earlier values.
                            if (status_line.getStatusCode() == 200) {
                                JSONObject json = new JSONObject(response_string);

                                // Get if the app is currently sending data
                                if (json.has("send_data")){
                                    setSend_data(json.getBoolean("send_data"), context);
                                }
                                // Get the user_key
                                if (json.has("user_key")) {
                                    setUser_key(json.getString("user_key"), context);
                                }
                                // Get the app_key
                                if (json.has("app_key")) {
                                    setApp_key(json.getString("app_key"), context);
                                }
                                if (json.has("connection_timeout")){
                                    setConnection_timeout(json.getInt("connection_timeout"), context);
                                }
                                if (json.has("socket_timeout")){
                                    setSocket_timeout(json.getInt("socket_timeout"), context);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }.execute(params);
        }
    }

    /**
     * Gets a user id from the backend. Depending on plan and
     * developer preferences this method will show a sign up screen directly to
     * the user or an email address input prompt.
     *
     * @param context
     */
    public final void getUserID(Context context) {
        getUserID(context, null, null);
    }

    /**
     * Gets a user id from the backend. Depending on plan and
     * developer preferences this method will leverage the email address to
     * directly associate an existing account with the mobile
     * application. If there is no such account, then the user will be presented
     * a sign up screen where their email address will have been pre-populated.
     *
     * @param context
     *            The current activity context
     * @param email
     *            The user's email address or null to allow the user to enter
     *            it.
     */
    public final void getUserID(Context context, String email) {
        getUserID(context, email, null);
    }

    /**
     * Gets a user id from the backend. Depending on plan and
     * developer preferences this method will show a sign up screen directly to
     * the user or an email address input prompt.
     *
     * @param context
     *            The current activity context
     * @param user_info
     *            optional map with additional details required by application
     */
    public final void getUserID(Context context, final Map<String, String> user_info) {
        getUserID(context, null, user_info);
    }

    /**
     * Gets a user id from the backend. Depending on plan and
     * developer preferences this method will leverage the email address to
     * directly associate an existing account with the mobile
     * application. If there is no such account, then the user will be presented
     * a sign up screen where their email address will have been pre-populated.
     * Optionally, this method can send up additional information about the user
     * to track
     *
     * @param context
     *            The current activity context
     * @param email
     *            The user's email address or null to allow the user to enter
     *            it.
     * @param user_info
     *             Additional details required
     */
    public final void getUserID(Context context, String email, final Map<String, String> user_info) {
        // The email is stored only when given, so a null argument keeps any earlier email for
        // prefilling.
        if (email != null) {
            setEmail(email, context);
        }
        // Does nothing when a user key is already stored.
        _getUserID(context, user_info, false, null);
    }

    /**
     * Call this function to reset a user. This will typically be required if
     * the game or app allows more than one user to play or where a completely
     * new user should be enabled to play by registering.
     * <p>
     * After calling this method use {@link #getUserID(Context) getUserID} to register
     * a new user and generate callbacks.
     *
     * @param context
     *            An android activity
     */
    public final void resetUserID(Context context) {
        // Only the user key is removed. Email, points and stored captured details stay, and the
        // next submitAction starts the sign-up flow.
        this.setUser_key(null, context);
    }

    public final void getUserID(Context context, String email, final Map<String, String> user_info,
                                final Map<String, String> captured_details) {
        if (email != null) {
            setEmail(email, context);
        }
        // If a user key is missing, _getUserID adds "device" and "app_key" to the caller's
        // captured_details map.
        _getUserID(context, user_info, false, captured_details);
    }


    /**
     * Called by developers to submit an action message to the backend server
     * for tracking. The developer should call this method to link user activity
     * to the user's account and to award points based on their
     * app configuration.
     * <p>
     * This request is sent off in the background to prevent any user visible
     * delay in their app interactions.
     *
     * @param context
     *            An android context used to resolve {code}getUserID{code} if
     *            this has not already been resolved.
     * @param tag
     *            A string describing the conditions under which this action is
     *            submitted
     */
    public void submitAction(Context context, String tag) {
        // Uses a value of 1 and a measurement unit of "*", and marks the action as not a goal.
        submitAction(context, tag, 1, "*", false);
    }

    /**
     * Called by developers to submit an action message to the backend server
     * for tracking. The developer should call this method to link user activity
     * to the user's account and to award points based on their
     * app configuration.
     * <p>
     *
     * @param context
     *            An android context used to resolve {code}getUserID{code} if
     *            it has not already been resolved.
     * @param tag
     *            A string describing the conditions and or locations under
     *            which this action is submitted. Check your publisher console
     *            for how the action tag is used
     * @param val
     *            A double value used to supply the developer with an indication
     *            of the strength of the action, meaning that they can tune the
     *            reward given out based on how good a user has performed in
     *            certain activities
     * @param measurement_unit
     *            An optional string sent along with the action
     */
    public void submitAction(Context context, String tag, double val, String measurement_unit,
                             boolean is_goal) {
        Action action = new Action(tag, val, measurement_unit, is_goal);
        _submitAction(context, action, null, 0);
    }

    public void submitAction(Context context, Action action) {
        _submitAction(context, action, null, 0);
    }

    //will not be exposed to outside (unless we want to expose it)
    void submitAction(Context context, Action action, int id) {
        // The id passes unchanged to the success and failure callbacks. The public overloads pass
        // 0.
        _submitAction(context, action, null, id);
    }

    /**
     * Called by developers to submit an action message to the backend server
     * for tracking, together with additional details to post.
     *
     * @param context
     *
     */
    public void submitAction(Context context, Action action, Map<String, String> captured_details) {
        _submitAction(context, action, captured_details, 0);
    }

    public void scheduleActionForSubmission(Context context, Action action, Class<? extends MelraTiaService> serviceClass) {
        // The action is stored before the service starts, so the service can read it from the
        // database. The backoff is reset to MelraTiaService.BACKOFF first.
        _storeAction(context, action);
        MelraTiaService.setBackoff(MelraTiaService.BACKOFF, context);

        Intent i = new Intent(context, serviceClass);
        i.putExtra("env", _environment);
        Log.i("MINT", "Starting service: " + serviceClass.getName());
        context.startService(i);
    }

    private void _storeAction(Context context, Action action) {
        // we open a database to save the action
        MelraTiaDbHelper helper = new MelraTiaDbHelper(context);
        helper.saveAction(action);
    }

    /**********************************
     * Private submit action method
     */
    private void _submitAction(final Context context, final Action action,
                               final Map<String, String> captured_details, final int id) {

        // With no user key, the action is neither sent nor stored. Only the sign-up flow starts,
        // and it carries the captured details.
        String user_key = getUser_key(context);
        if (user_key == null) {
            onReminder(context, action, captured_details);
        } else {
            // With sending disabled, the action is dropped and no callback fires.
            if (isSend_data(context)) {

                // Build the http post message
                final Map<String, String> params = new HashMap<String, String>();

                // Insertion order decides clashes: action fields override captured details with
                // the same key, and user_key overrides both.
                if (captured_details != null) {
                    params.putAll(captured_details);
                }
                params.putAll(action.asMap());

                params.put("user_key", user_key);

                // One slot holds the URL and two slots hold each entry. For example, 3 entries
                // give 7 slots.
                String[] postData = new String[params.size() * 2 + 1];
                postData[0] = getBase_url() + "/1.0/action/submit";
                Log.i("MINT", "Submitting to: " + postData[0]);

                int pos = 1;
                for (Entry<String, String> entry : params.entrySet()) {
                    Log.i("POST", "POSTING: " + entry.getKey());

                    postData[pos] = entry.getKey();
                    pos++;
                    postData[pos] = entry.getValue();
                    pos++;
                }

                new Network.HttpPostTask(getConnection_timeout(context), getSocket_timeout(context)) {

                    @Override
                    public void onPostExecute(Network.HttpBufferedResponse response) {
                        // A null response carries no HTTP status, so it is reported as 404
                        // "Generic Error".
                        if (response == null) {
                            onActionSubmitDidFail(context, 404, "Generic Error", action,
                                    captured_details, id);
                        } else {
                            try {
                                StatusLine status_line = response.getStatusLine();
                                String response_string = new String(response.getBytes(), "UTF-8");

                                if (status_line.getStatusCode() == 200) {
                                    JSONObject json = new JSONObject(response_string);
                                    // Get the points
                                    String new_points_string = json.getString("points");
                                    setLast_points(Integer.parseInt(new_points_string));

                                    // When "available_points" is absent, the callback gets the
                                    // total already stored.
                                    if (json.has("available_points")) {
                                        String total_points_string = json
                                                .getString("available_points");
                                        setTotal_points(Integer.parseInt(total_points_string), context);
                                    }

                                    // Get the user_key
                                    if (json.has("update")) {
                                        // An "update" object must contain "user_key", otherwise
                                        // the failure path runs.
                                        JSONObject update = json.getJSONObject("update");
                                        setUser_key(update.getString("user_key"), context);
                                    }
                                    String sponsor_icon = null;
                                    if (json.has("sponsor_icon")) {
                                        sponsor_icon = json.getString("sponsor_icon");
                                    }
                                    // "message" is required. If it is missing, the exception comes
                                    // after points and user key are already stored, so the failure
                                    // callback fires with those values saved.
                                    String message = json.getString("message");
                                    // The notification shows unless the response turns it off.
                                    boolean show_notification = true;
                                    if (json.has("show_notification")) {
                                        show_notification = json.getBoolean("show_notification");
                                    }

                                    onActionDidSubmit(context, getLast_points(), getTotal_points(context),
                                            message, sponsor_icon, show_notification, action.getTag(), id);
                                } else {
                                    // An error body must contain error.code as a numeric string
                                    // and error.text. Otherwise the generic failure is reported.
                                    JSONObject json = new JSONObject(response_string);
                                    JSONObject error = json.getJSONObject("error");

                                    int code = Integer.parseInt(error.getString("code"));
                                    String text = error.getString("text");

                                    onActionSubmitDidFail(context, code, text, action, captured_details,
                                            id);
                                }

                            } catch (JSONException e) {
                                // JSON, encoding and read errors are all reported as 404 "Generic
                                // Error", the same as a missing response.
                                e.printStackTrace();
                                onActionSubmitDidFail(context, 404, "Generic Error", action,
                                        captured_details, id);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                onActionSubmitDidFail(context, 404, "Generic Error", action,
                                        captured_details, id);
                            } catch (IOException e) {
                                e.printStackTrace();
                                onActionSubmitDidFail(context, 404, "Generic Error", action,
                                        captured_details, id);
                            }
                        }
                    }

                }.execute(postData);
            }
        }

    }

    /**
     * This is an overridable hook. By default, the notification screen appears only when
     * show_notification is true.
     */
    public void onActionDidSubmit(Context context, int new_points, int total_points,
                                  String message, String sponsor_icon, boolean show_notification) {

        // We actively skip the callback when show_notification is set to False
        if (show_notification) {
            UI.showActionNotificationScreen(this, context, new_points, total_points, message, sponsor_icon);
        }

    }

    //again this function will remain hidden from the outside world
    void onActionDidSubmit(Context context, int new_points, int total_points,
                           String message, String sponsor_icon, boolean show_notification, String tag, int id) {
        // The default ignores tag and id. Subclasses can override this to use them.
        onActionDidSubmit(context, new_points, total_points, message, sponsor_icon, show_notification);
    }

    public void onGetUserID(Context context, String email,
                            Map<String, String> user_details, boolean is_reminder, Map<String, String> captured_details) {
        // A null map is replaced with an empty one, so the sign-up screen always receives a map.
        if (captured_details == null) {
            captured_details = new HashMap<String, String>();
        }
        UI.showSignupScreen(this, context, email, user_details, is_reminder, captured_details);
    }

    public void onGetUserID(Context context, String email,
                            Map<String, String> user_details, boolean is_reminder) {
        // This overload passes null captured details to the sign-up screen.
        UI.showSignupScreen(this, context, email, user_details, is_reminder, null);
    }

    public void onHTTPError(Context context, int error_code, String error_message) {
        // The error is shown only when the context is an Activity. Otherwise it is dropped.
        if (context != null && (context instanceof Activity)) {
            Toast.makeText(context, "ERROR. HTTP code: " + error_code + "\nMessage: " + error_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onActionSubmitDidFail(Context context, int error_code, String error_message,
                                      Action action, Map<String, String> captured_details) {
        onHTTPError(context, error_code, error_message);
    }

    //hide that one as well.
    void onActionSubmitDidFail(Context context, int error_code, String error_message,
                               Action action, Map<String, String> captured_details, int id) {
        onActionSubmitDidFail(context, error_code, error_message, action, captured_details);
    }

    public void onGetUserIDDidFail(Context context, int error_code, String error_message,
                                   String email, Map<String, String> user_info, boolean is_reminder,
                                   Map<String, String> captured_details) {
        // Saving the details makes the next _getUserID resend them through _reSubmitGetID without
        // showing the sign-up screen.
        _saveCapturedData(context, captured_details);
        onHTTPError(context, error_code, error_message);
    }

    public void onGetUserIDDidSucceed(Context context, String email,
                                      Map<String, String> user_info, boolean is_reminder,
                                      Map<String, String> captured_details) {
        // Do nothing as default
    }

    public void onNotificationDidShow(Context context) {
    }

    public void onNotificationDidFullscreen(Context context) {
    }

    /**
     * If the caller passes captured_details, that map itself gets the "user_info" and "email"
     * entries.
     */
    public void processSignUp(final Context context, final String email,
                              final Map<String, String> user_info, final boolean is_reminder,
                              Map<String, String> captured_details) {
        // The shorter overload passes no captured details
        final Map<String, String> details = captured_details != null
                ? captured_details : new HashMap<String, String>();

        if (user_info != null) {
            // All user_info pairs travel as one JSON string under the "user_info" key.
            JSONObject user_info_json = new JSONObject();
            for (Entry<String, String> p : user_info.entrySet()) {
                try {
                    user_info_json.put(p.getKey(), p.getValue());
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            details.put("user_info", user_info_json.toString());
        }

        // The key is always added, so a null email is still posted as a pair with a null value.
        details.put("email", email);

        if (email != null) {
            setEmail(details.get("email"), context);
        }

        // The layout matches _submitAction: the URL first, then key and value pairs.
        String[] getIDData = new String[details.size() * 2 + 1];
        getIDData[0] = getBase_url() + "/1.0/user/get_id";
        int pos = 1;
        for (Entry<String, String> entry : details.entrySet()) {
            getIDData[pos] = entry.getKey();
            pos++;
            getIDData[pos] = entry.getValue();
            pos++;
        }
        // Stored before the request, so a failed attempt leaves them for a retry. They are
        // cleared on success, so a later sign-up after resetUserID shows the screen again.
        _saveCapturedData(context, details);

        new Network.HttpPostTask(getConnection_timeout(context), getSocket_timeout(context)) {
            public void onPostExecute(Network.HttpBufferedResponse response) {
                if (response == null) {
                    onGetUserIDDidFail(context, 404, "Generic Error", email, user_info,
                            is_reminder, details);
                } else {
                    try {

                        StatusLine status_line = response.getStatusLine();
                        String response_string = new String(response.getBytes(), "UTF-8");

                        if (status_line.getStatusCode() == 200) {
                            JSONObject json = new JSONObject(response_string);
                            // Get the user_key
                            setUser_key(json.getString("user_key"), context);
                            clearCapturedDetails(context);

                            // An optional "url" in the response opens in a viewer activity through
                            // the given context.
                            if (json.has("url")) {
                                final String url = json.getString("url");

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            }
                            // Called only after the user key is stored and any URL is opened.
                            onGetUserIDDidSucceed(context, email, user_info, is_reminder, details);
                        } else {
                            JSONObject json = new JSONObject(response_string);
                            JSONObject error = json.getJSONObject("error");

                            int code = Integer.parseInt(error.getString("code"));
                            String text = error.getString("text");

                            onGetUserIDDidFail(context, code, text, email, user_info, is_reminder,
                                    details);
                        }

                    } catch (JSONException e) {
                        // Once a response has arrived, a malformed body fires neither the success
                        // nor the failure callback.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.execute(getIDData);
    }

    /**
     * Resends stored sign-up details with no UI and no callbacks. Captured details are cleared
     * only on a 200 response, so after any failure the next _getUserID tries again.
     */
    private void _reSubmitGetID(final Context context, final Map<String, String> details) {

        String[] getIDData = new String[details.size() * 2 + 1];
        getIDData[0] = getBase_url() + "/1.0/user/get_id";
        int pos = 1;
        for (Entry<String, String> entry : details.entrySet()) {
            getIDData[pos] = entry.getKey();
            pos++;
            getIDData[pos] = entry.getValue();
            pos++;
        }

        // Restores the stored email so later prefills match what was sent.
        if (details.containsKey("email")) {
            setEmail(details.get("email"), context);
        }

        new Network.HttpPostTask(getConnection_timeout(context), getSocket_timeout(context)) {

            @Override
            public void onPostExecute(Network.HttpBufferedResponse response) {
                if (response != null) {
                    try {
                        StatusLine status_line = response.getStatusLine();
                        String response_string = new String(response.getBytes(), "UTF-8");

                        if (status_line.getStatusCode() == 200) {
                            JSONObject json = new JSONObject(response_string);
                            // Get the user_key
                            setUser_key(json.getString("user_key"), context);
                            // Cleared only after the new user key is stored. An exception before
                            // this point leaves the details in place.
                            clearCapturedDetails(context);

                            if (json.has("url")) {
                                final String url = json.getString("url");

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }.execute(getIDData);

    }

    /**
     * Does nothing when a user key is stored. Otherwise it either resends stored details or shows
     * the sign-up screen.
     */
    private void _getUserID(Context context, final Map<String, String> user_info,
                            boolean is_reminder, Map<String, String> params) {
        if (getUser_key(context) == null) {

            if (params == null) {
                params = new HashMap<String, String>();
            }

            // The caller's params map is modified here, and a new map is made only when it is
            // null.
            params.put("device", Utils.hashedUUID(context));
            params.put("app_key", getApp_key(context));

            String captured_details = getCapturedDetails(context);

            // Stored details take precedence. In that case the params built above are not sent.
            if (captured_details != null) {
                Map<String, String> map = Utils.deserializeMap(captured_details);
                _reSubmitGetID(context, map);

            } else {
                onGetUserID(context, getEmail(context), user_info, is_reminder, params);
            }
        }
    }

    public String getImgSuffix() {
        return imgSuffix;
    }

    public void setImgSuffix(String imgSuffix) {
        this.imgSuffix = imgSuffix;
    }

    /**
     * Null until init sets it from screen density.
     */
    private String imgSuffix = null;

}
