/*
 * Checks the licence and upgrade rules that the application object applies to product codes,
 * running under Robolectric. LicenseUtils.isLicensed decides from a code and an optional base64
 * hash. grantUpgrade records or refuses an upgrade, and clearUpgrades and markPirated take it
 * back. Each test reads the outcome three ways: the app's own queries, the default shared
 * preferences (the purchased flag and the authTime keys), and the product's Authorisations row as
 * formatted by stored.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {

    /**
     * Product codes used as Authorisations authcode values; IMPROVER is expected to need a device
     * hash, FREE is not.
     */
    static final String IMPROVER = "com.taltarex.companion.improver";
    static final String FREE = "com.taltarex.companion.freelink";
    /** Well-formed base64 of 20 bytes that are not the improver's hash for this device. */
    static final String WRONG = "QUJDREVGR0hJSktMTU5PUFFSU1Q=";
    /**
     * Text that is not valid base64 at all, so parsing the hash fails before any compare.
     */
    static final String MALFORMED = "%%not*base64";

    static TaltaRex app() {
        return (TaltaRex) Host.app();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** authorisation/source/tx of the product's Authorisations row. */
    static String stored(String code) {
        // Opens its own RunDatabase helper, so it sees what the app committed. It joins the three
        // columns with slashes, giving for example "AVAILABLE/0/FREE".
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase().rawQuery(
                "SELECT authorisation, source, tx FROM Authorisations WHERE authcode = ?", new String[] {code})) {
            // The product is expected to have a row; with none, the getString call fails instead
            // of returning a value.
            c.moveToFirst();
            return c.getString(0) + "/" + c.getInt(1) + "/" + c.getString(2);
        }
    }

    @Test
    public void onlyTheFreeLinkCodePassesWithoutTheDevicesHash() {
        assertFalse(LicenseUtils.isLicensed(IMPROVER, app(), WRONG));
        assertFalse(LicenseUtils.isLicensed(IMPROVER, app(), MALFORMED));
        assertFalse(LicenseUtils.isLicensed(IMPROVER, app(), null));
        // a hash under 3 bytes matches no prefix, the empty one included
        assertFalse(LicenseUtils.isLicensed(IMPROVER, app(), "QUI="));
        assertFalse(LicenseUtils.isLicensed(IMPROVER, app(), ""));
        // A null hash is enough for FREE, so this code is granted without any device check.
        assertTrue(LicenseUtils.isLicensed(FREE, app(), null));
    }

    @Test
    public void grantRefusesAnUnlicensedCodeAndALateOldSourceGrant() {
        // Source 2 with a wrong or unparsable hash must leave the improver untouched.
        app().grantUpgrade(IMPROVER, WRONG, 2);
        app().grantUpgrade(IMPROVER, MALFORMED, 2);
        // licensed, but a source below 2 grants nothing after the cut-off date
        app().grantUpgrade(FREE, "x", 1);

        assertFalse(app().isCodeUpgraded(IMPROVER));
        assertFalse(app().isCodeUpgraded(FREE));
        assertFalse(app().hasPurchases());
        assertFalse(prefs().contains("authTime" + IMPROVER));
        assertFalse(prefs().contains("authTime" + FREE));
        assertFalse(prefs().getBoolean("purchased", false));
        // The improver's row keeps its seeded state: source 0 and an empty tx.
        assertEquals("PURCHASE_REQURED/0/", stored(IMPROVER));
    }

    @Test
    public void freeCodeGrantStartsItsTrialWhichExpiresAfterADayAndPiracyRevokesIt() {
        // A licensed code with source 2 is granted at once. The grant also sets the purchased flag
        // and the authTime start that the later expiry step rewinds.
        app().grantUpgrade(FREE, "x", 2);
        assertTrue(app().isCodeUpgraded(FREE));
        assertTrue(app().hasPurchases());
        assertTrue(prefs().getBoolean("purchased", false));
        assertEquals("AVAILABLE/0/FREE", stored(FREE));

        // Clearing drops the upgrade and sends the AUTHNOW broadcast, which is the first one
        // recorded in this test.
        app().clearUpgrades();
        assertFalse(app().isCodeUpgraded(FREE));
        assertEquals("com.taltarex.companion.AUTHNOW", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // one AVAILABLE row alone is no purchase
        assertFalse(app().hasPurchases());

        long started = prefs().getLong("authTime" + FREE, 0);
        // Moves the trial start back 25 hours (90,000,000 ms), past the one-day limit, so the next
        // grant takes the expired path.
        prefs().edit().putLong("authTime" + FREE, started - 25L * 60 * 60 * 1000).commit();
        app().grantUpgrade(FREE, "x", 2);
        // After expiry the same grant stores source 5 and a purchase tx in place of FREE.
        assertEquals("AVAILABLE/5/Android Upgrade App purchase", stored(FREE));

        // Piracy revokes the grant but keeps source 5 and records "Pirated" as the tx.
        app().markPirated(FREE);
        assertFalse(app().isCodeUpgraded(FREE));
        assertEquals("PURCHASE_REQURED/5/Pirated", stored(FREE));
    }
}
