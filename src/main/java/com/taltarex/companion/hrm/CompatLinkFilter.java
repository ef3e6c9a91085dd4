/*
 * Linkify filter that discards the matched text and returns a compatibility page link, chosen by
 * whether the pairing activity supports LE scanning.
 */
package com.taltarex.companion.hrm;

import android.text.util.Linkify;

import java.util.regex.Matcher;

class CompatLinkFilter implements Linkify.TransformFilter {
    final HrmPairActivity activity;

    CompatLinkFilter(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public String transformUrl(Matcher matcher, String s) {
        return "http://www.hrm-app.example/" + (activity.isLeScanSupported() ? "compatBle.html" : "compatLegacy.html");
    }
}
