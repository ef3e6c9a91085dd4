/*
 * Keeps a user's sync state in SharedPreferences and starts sync work. The current account is the
 * "auth" key of the "auth" file. Each account has a "Sync-<account>" file with its run
 * credentials, highwater marks and profile ids, while privacy and upload choices live in the
 * default preferences. handleAuthResponse turns a login response into stored credentials and, when
 * the account changes, calls initSync, which posts an INIT request through HttpPostTask. startSync
 * hands an account to SyncService, and the stored c2dmVersion, compared with the app's version
 * code, decides whether ensureRegistration re-registers the device.
 */
package com.taltarex.companion.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltarex.companion.LicenseUtils;
import com.taltarex.companion.PrivacyMode;
import com.taltarex.companion.RunDatabase;
import com.taltarex.companion.dto.SyncInit;
import com.taltarex.companion.server.AuthInfo;
import com.taltarex.companion.server.DeviceInfo;
import com.taltarex.companion.server.ServerConfig;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SyncHelper {

	/**
	 * Stored by setUploadAction as the strings "0", "1" and "2" under the "upload" key.
	 */
	public enum UploadAction {
		ASK,
		ALWAYS,
		NEVER
	}

	final Context context;
	/**
	 * Default preferences, fetched once when the helper is built.
	 */
	private final SharedPreferences defaultPrefs;

	public SyncHelper(Context context) {
		this.context = context;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Copies the sync preferences of one account to another and moves the current account along
	public void copyAccount(String fromAccount, String toAccount) {
		// Only boolean, float, int, long and string values are copied; other types such as string
		// sets are skipped. Keys already in the target that the source lacks are kept.
		SharedPreferences fromPrefs = getAccountPrefs(fromAccount);
		SharedPreferences.Editor editor = getAccountPrefs(toAccount).edit();
		for (Map.Entry<String, ?> entry : fromPrefs.getAll().entrySet()) {
			Object value = entry.getValue();
			if (value == null) continue;
			if (value.getClass().equals(Boolean.class)) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value.getClass().equals(Float.class)) {
				editor.putFloat(entry.getKey(), (Float) value);
			} else if (value.getClass().equals(Integer.class)) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value.getClass().equals(Long.class)) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value.getClass().equals(String.class)) {
				editor.putString(entry.getKey(), (String) value);
			}
		}
		editor.commit();
		if (fromAccount.equals(getCurrentAccount())) {
			setAccount(toAccount);
		}
		new RunDatabase(context).migrateUserRuns(fromAccount, toAccount);
	}

	public String getCurrentAccount() {
		// Null until an account has been set.
		return getAuthPrefs().getString("auth",  null);
	}

	public SharedPreferences getAuthPrefs() {
		return context.getSharedPreferences("auth", Context.MODE_PRIVATE);
	}

	public SharedPreferences getAccountPrefs(String id) {
		// Without this check a null id would open a file named "Sync-null".
		if (id == null) throw new NullPointerException("Null account");
		return context.getSharedPreferences("Sync-" + id, Context.MODE_PRIVATE );
	}

	public void clearSyncHighwaters(String account) {
		SharedPreferences accountPrefs = getAccountPrefs(account);
		SharedPreferences.Editor editor = accountPrefs.edit();
		editor.remove("serverHighwater");
		editor.remove("clientHighwater");
		editor.commit();
	}

	public void setAccount(String account) {
		RemoteLogger.log("SYNC", "Setting account: "+ account);
		SharedPreferences.Editor editor = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
		// The old value is removed and committed first, so a null account leaves no current
		// account. For a non-null account the same editor then writes and commits the new value.
		editor.remove("auth").commit();
		if (account != null) editor.putString("auth", account).commit();
	}

	public void migratePrivacySettings() {
		SharedPreferences.Editor editor = defaultPrefs.edit();

		// Each setting is migrated once. An old integer level is converted with
		// PrivacyMode.fromLevel; otherwise the mode is derived from the old upload boolean. When
		// the string key already exists, nothing changes.
		if (defaultPrefs.contains("defaultMapPrivacy") && !defaultPrefs.contains("defaultMapPrivacyString")) {
			editor.putString("defaultMapPrivacyString",  PrivacyMode.fromLevel(defaultPrefs.getInt("defaultMapPrivacy", 4)).name()).commit();
		} else if (!defaultPrefs.contains("defaultMapPrivacyString")) {
			// Example: with no old keys, uploadMap defaults to true, giving ANYONEWITHLINK; false
			// gives ONLYME.
			setMapPrivacy(defaultPrefs.getBoolean("uploadMap", true) ? PrivacyMode.ANYONEWITHLINK : PrivacyMode.ONLYME);
		}

		if (defaultPrefs.contains("defaultPlanPrivacy") && !defaultPrefs.contains("defaultPlanPrivacyString")) {
			editor.putString("defaultPlanPrivacyString",  PrivacyMode.fromLevel(defaultPrefs.getInt("defaultPlanPrivacy", 4)).name()).commit();
		} else if (!defaultPrefs.contains("defaultPlanPrivacyString")) {
			// Example: with no old keys, uploadPrivate defaults to false, giving PUBLIC; true
			// gives ANYONEWITHLINK.
			setPlanPrivacy(defaultPrefs.getBoolean("uploadPrivate", false) ? PrivacyMode.ANYONEWITHLINK : PrivacyMode.PUBLIC);
		}

	}

	public void setPlanPrivacy(PrivacyMode mode) {

		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putString("defaultPlanPrivacyString", mode.name()).commit();

	}


	public void setMapPrivacy(PrivacyMode mode) {

		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putString("defaultMapPrivacyString", mode.name()).commit();

	}

	public PrivacyMode getPlanPrivacy() {
		// When the key is missing the migration writes it first. A stored name that is not a
		// PrivacyMode constant makes valueOf throw IllegalArgumentException.
		if (!defaultPrefs.contains("defaultPlanPrivacyString")) migratePrivacySettings();
		return PrivacyMode.valueOf(defaultPrefs.getString("defaultPlanPrivacyString", PrivacyMode.ANYONEWITHLINK.name()));
	}

	public PrivacyMode getMapPrivacy() {
		if (!defaultPrefs.contains("defaultMapPrivacyString")) migratePrivacySettings();
		return PrivacyMode.valueOf(defaultPrefs.getString("defaultMapPrivacyString", PrivacyMode.ANYONEWITHLINK.name()));
	}

	public void setUploadAction(UploadAction action) {
		switch (action) {
		case ASK: defaultPrefs.edit().putString("upload", "0").commit(); break;
		case ALWAYS: defaultPrefs.edit().putString("upload", "1").commit(); break;
		case NEVER: defaultPrefs.edit().putString("upload", "2").commit(); break;
		}
	}

	public void initSync(final DefaultHttpClient client, String account) {
		// The account's PostSyncRunnable is passed as the post-sync action.
		initSyncWithCallback(client, account, new PostSyncRunnable(this, account));
	}

	private void initSyncWithCallback(final DefaultHttpClient client, String account, Runnable postSyncAction) {
		try {
			final Gson gson = new GsonBuilder().setVersion(1.0).
					setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

			SyncInit initRequest = new SyncInit();
			// Reading both privacy settings may run migratePrivacySettings and write to the
			// default preferences first.
			initRequest.setMapPrivacy(getMapPrivacy());
			initRequest.setPlanPrivacy(getPlanPrivacy());
			initRequest.setDeviceInfo(buildDeviceInfo());
			String json = gson.toJson(initRequest);

			final HttpPost post = new HttpPost(ServerConfig.url("https://sync-server.example/Sync?op=INIT"));
			// Java always supports UTF-8 and accepts "UTF8" as its alias, so the catch below only
			// rethrows as unchecked.
			post.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));
			HttpPostTask task = new HttpPostTask(this, client, post, account, postSyncAction);
			task.execute();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void resyncCurrentAccount() {
		// No-op when no account is current, since startSync returns on null.
		startSync(getCurrentAccount());
	}

	public void startSync(String account) {
		if (account == null) return;
		// The account is recorded under pendingUploads before the service starts; SyncService
		// reads the account extra.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pendingUploads", account).commit();
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("account", account);
		context.startService(intent);
	}

	public DeviceInfo buildDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		info.devid = LicenseUtils.getDeviceId(context);

		try {
			// If the package lookup fails, rdVersion stays unset and the other fields are still
			// filled.
			info.rdVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		info.make = Build.MANUFACTURER;
		info.model = Build.MODEL;
		info.andVersion = Build.VERSION.RELEASE;

		return info;
	}

	public boolean isC2dmRegistered() {
		try {
			SharedPreferences prefs = getAuthPrefs();
			// Example: a stored 41 and a current version code of 42 give false, so
			// ensureRegistration would re-register. A missing key reads as 0.
			return prefs.getInt("c2dmVersion", 0) == getAppVersionCode();
		} catch (final NameNotFoundException e) {
			return false;
		}
	}

	private int getAppVersionCode() throws NameNotFoundException {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		return info.versionCode;
	}

	public void saveC2dmVersion() {
		try {
			SharedPreferences prefs = getAuthPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("c2dmVersion", getAppVersionCode()).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void resetAuthCount() {
		// Reset auth count
		getAuthPrefs().edit().putInt("authCount", 0).commit();
    }

    public String handleAuthResponse(DefaultHttpClient httpClient, HttpResponse authResponse) throws IOException {

        String runUser = null; String runToken = null; String account = null;

        // Only RunUser and RunToken cookie values are kept. When several cookies share a name, the
        // last one in the store wins.
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        for (Iterator cookieIterator = cookies.iterator(); cookieIterator.hasNext(); ) {
            Cookie cookie = (Cookie) cookieIterator.next();
            RemoteLogger.log("AUTH", "Cookie: " + cookie.getName() + " - " + cookie.getDomain());
            if (cookie.getName().equals("FBAUTH")) {
            } else if (cookie.getName().equals("SACSID")) {
            } else if (cookie.getName().equals("RunUser")) {
                runUser = cookie.getValue();
            } else if (cookie.getName().equals("RunToken")) {
                runToken = cookie.getValue();
            }
        }

        // The body is read with the platform default charset. An empty body makes Gson return
        // null, and then nothing is stored and null is returned.
        AuthInfo authInfo = new Gson().fromJson(new InputStreamReader(authResponse.getEntity().getContent()), AuthInfo.class);
        // Releases the entity so the client's connection can be reused.
        authResponse.getEntity().consumeContent();
        if (authInfo != null) {

            account = authInfo.getClientId();

            // A null client id makes getAccountPrefs throw NullPointerException.
            SharedPreferences accountAuthPrefs = getAccountPrefs(account);
            SharedPreferences.Editor editor = accountAuthPrefs.edit();

            editor.putString("RunUser", runUser);
            editor.putString("RunToken", runToken);
            editor.commit();

            // saveAuthInfo writes RunUser and RunToken again from authInfo into the same file, so
            // those values replace the cookie ones; a null there removes the key.
            saveAuthInfo(authInfo);

            // The current account is read before setAccount so the comparison sees the previous
            // one. initSync runs only for a new or first account; for example, with none before,
            // current is null and the check triggers it.
            String current = getCurrentAccount();
            setAccount(account);
            if (!account.equals(current)) {
                initSync(httpClient, account);
            }

        }

        return account;
    }

    public void saveAuthInfo(AuthInfo authInfo) {
        if (authInfo == null) return;
        SharedPreferences accountAuthPrefs = getAccountPrefs(authInfo.getClientId());
        SharedPreferences.Editor editor = accountAuthPrefs.edit();

        // putString with null removes the key, so ids missing from authInfo clear any older stored
        // value.
        editor.putString("FacebookID", authInfo.getFacebookId());
        if (authInfo.getFacebookId() != null) {
           // A Facebook id is also copied to fbUserId in the default preferences.
           SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
           ed.putString("fbUserId", authInfo.getFacebookId()).commit();
        }
        editor.putString("FacebookName", authInfo.getFacebookName());
        editor.putString("GoogleID", authInfo.getGoogleId());
        editor.putString("GoogleEmail", authInfo.getGoogleEmail());
        editor.putString("RunUser", authInfo.getRunUser());
        editor.putString("RunToken", authInfo.getRunToken());

        editor.commit();
    }

    public void ensureRegistration() {
        final String account = getCurrentAccount();
        // Registers only when an account is current and the stored version differs from the
        // installed one.
        if (account != null && !isC2dmRegistered()) {
            DeviceRegistrar.refreshRegistration(context);
        }
    }

	public String getSignatureHash() {
		try {
			PackageInfo packageInfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if (signatures != null && signatures.length > 0) {
				// Only the first signature is used. The hash from LicenseUtils.sha1Base64 is
				// URL-encoded so Base64's +, / and = survive in a query string.
				return URLEncoder.encode(LicenseUtils.sha1Base64(signatures[0].toCharsString()), "UTF-8");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Also returned when the package has no signatures or any lookup, hash or encoding step
		// fails.
		return "NONE";
	}
}
