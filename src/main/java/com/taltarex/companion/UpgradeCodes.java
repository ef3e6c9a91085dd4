/*
 * Lists the package names of the upgrade packages. isUpgradeUnlocked returns false for any
 * context.
 */
package com.taltarex.companion;

import android.content.Context;

public class UpgradeCodes {
    public static final String[] upgradePackages = {
            "com.taltarex.companion.upgradecode",
            "com.taltarex.companion.bridgeease",
            "com.taltarex.companion.improver",
            "com.taltarex.companion.newten",
            "com.taltarex.companion.unlimited"
    };

    public static boolean isUpgradeUnlocked(Context context) {
        return false;
    }
}
