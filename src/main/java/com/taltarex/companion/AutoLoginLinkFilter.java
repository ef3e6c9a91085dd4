/*
 * Turns a Linkify match into an auto-login address built from the stored RunUser and RunToken
 * preferences plus the current plan's long link as destination; the matched text itself plays no
 * part.
 */
package com.taltarex.companion;

import android.content.SharedPreferences;
import android.text.util.Linkify;

import com.taltarex.companion.server.ServerConfig;

import java.net.URLEncoder;
import java.util.regex.Matcher;

final class AutoLoginLinkFilter implements Linkify.TransformFilter {
	final PlanHistory history;
	final SharedPreferences prefs;

	AutoLoginLinkFilter(PlanHistory planHistory, SharedPreferences cfg) {
		this.history = planHistory;
		this.prefs = cfg;
	}

	public String transformUrl(final Matcher match, String url) {
		// The one-argument URLEncoder.encode uses the platform's default charset.
		return ServerConfig.url("https://www.site.example/autologin?user=")
				+ this.prefs.getString("RunUser", "")
				+ "&token="
				+ this.prefs.getString("RunToken", "")
				+ "&destination="
				+ URLEncoder.encode(this.history.plan.getLonglink());
	}
}
