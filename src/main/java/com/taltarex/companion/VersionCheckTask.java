package com.taltarex.companion;

import android.content.pm.PackageManager;
import android.os.Handler;

import com.taltarex.companion.server.ServerConfig;
import com.taltarex.util.BackgroundTask;
import com.taltarex.util.RemoteLogger;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the server for the newest version. The reply is the newest version code on its first line
 * and one line per change after it; when that code is above the installed one the screen shows the
 * changes in its update dialog.
 */
class VersionCheckTask extends BackgroundTask {
	final OpenScreen screen;

	VersionCheckTask(OpenScreen screen) {
		super(new Handler());
		this.screen = screen;
	}

	void startCheck() {
		start();
	}

	@Override
	public String runInBackground() {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(ServerConfig.url("https://sync.example/Version?package=" + screen.getPackageName())));
			String body = EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			RemoteLogger.log("VERSION", "Version check failed: " + e);
			return null;
		}
	}

	@Override
	public void onResult(String result) {
		if (result == null) {
			return;
		}
		String[] lines = result.trim().split("\n");
		try {
			int newest = Integer.parseInt(lines[0].trim());
			int installed = screen.getPackageManager().getPackageInfo(screen.getPackageName(), 0).versionCode;
			RemoteLogger.log("VERSION", "Newest " + newest + ", installed " + installed);
			if (newest > installed) {
				screen.showUpdateDialog(Arrays.copyOfRange(lines, 1, lines.length));
			}
		} catch (NumberFormatException e) {
			RemoteLogger.log("VERSION", "Bad version reply: " + lines[0]);
		} catch (PackageManager.NameNotFoundException e) {
			RemoteLogger.logException("VERSION", e);
		}
	}
}
