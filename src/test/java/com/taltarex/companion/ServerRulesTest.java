/*
 * Robolectric tests that run the sync service against a local stub sync server, then check which
 * requests reached it and what state the app kept. Before each test the server is started and its
 * address is published through the server.url system property. After each test the server is
 * stopped. Helpers filter the received /Sync requests by op, build sync intents for an account,
 * and store a serialized run as a server plan. The tests cover credentials after an unauthorized
 * reply, highwater-based updates, repeating a failed first download, copying an account's runs,
 * and which stored purchases are accepted.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.google.gson.GsonBuilder;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.companion.sync.SyncService;
import com.taltarex.stubserver.SyncServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    @Before
    public void startServer() throws Exception {
        System.setProperty("server.url", SyncServer.start());
    }

    @After
    public void stopServer() {
        SyncServer.stop();
        // Clearing the property keeps one test's server address from carrying over into the next
        // test.
        System.clearProperty("server.url");
    }

    /**
     * Collects the requests to /Sync whose op parameter equals op, in the order received() yields
     * them; the list is empty when none match.
     */
    static List<SyncServer.Received> ops(String op) {
        List<SyncServer.Received> list = new ArrayList<SyncServer.Received>();
        for (SyncServer.Received r : SyncServer.received("/Sync")) {
            if (op.equals(r.params.get("op"))) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Builds an explicit SyncService intent that names the account in its account extra.
     */
    static Intent syncOf(String account) {
        return new Intent(Host.app(), SyncService.class).putExtra("account", account);
    }

    /**
     * Serializes a run with Dates written through UnixDateAdapter, then stores the JSON as a plan
     * the server will serve for this account.
     */
    static void storeRun(String account, long when) {
        SyncServer.storePlan(account, new GsonBuilder().registerTypeAdapter(Date.class, new UnixDateAdapter())
                .create().toJson(ServerTest.run(when, 2000)));
    }

    @Test
    public void unauthorizedReplyClearsTheStoredCredentials() throws Exception {
        SyncHelper helper = new SyncHelper(Host.app());
        helper.setAccount("C9");
        // The stub server does not recognise this token, so the sync's GET_UPDATE request is
        // unauthorized.
        helper.getAccountPrefs("C9").edit().putString("RunUser", "U9").putString("RunToken", "unknown").commit();

        Intent done = ServerTest.runSync(syncOf("C9"));

        assertFalse(done.getBooleanExtra("result", true));
        // A null account shows the server matched the token to no user.
        assertNull(ops("GET_UPDATE").get(0).account);
        assertFalse(helper.getAccountPrefs("C9").contains("RunToken"));
        assertFalse(helper.getAccountPrefs("C9").contains("RunUser"));
    }

    @Test
    public void updateAsksOnlySinceTheSavedHighwaterAfterAFullFirstDownload() throws Exception {
        Intent start = ServerTest.signIn();
        String account = ServerTest.account();
        // A nonzero highwater is seeded before the first sync, yet the first update is expected to
        // ask without since.
        new SyncHelper(Host.app()).getAccountPrefs(account).edit().putLong("serverHighwater", 5).commit();
        storeRun(account, 1000000L);
        ServerTest.runSync(start);
        // The highwater of the first stored plan must come back as the since value of the second
        // update.
        long firstHighwater = SyncServer.plans(account).get(0).get("highwater").getAsLong();
        storeRun(account, 2000000L);
        ServerTest.runSync(syncOf(account));

        assertNull(ops("GET_UPDATE").get(0).params.get("since"));
        assertEquals("" + firstHighwater, ops("GET_UPDATE").get(1).params.get("since"));
        assertEquals(2, ops("GET_PLAN").size());
        assertEquals(SyncServer.plans(account).get(1).get("key").getAsString(), ops("GET_PLAN").get(1).params.get("id"));
        // After the second sync, the saved highwater must equal the second plan's highwater.
        assertEquals(SyncServer.plans(account).get(1).get("highwater").getAsLong(),
                new SyncHelper(Host.app()).getAccountPrefs(account).getLong("serverHighwater", 0));
    }

    @Test
    public void fullDownloadAfterUpgradeIsRepeatedWhenTheFirstSyncFails() throws Exception {
        Intent start = ServerTest.signIn();
        String account = ServerTest.account();
        new SyncHelper(Host.app()).getAccountPrefs(account).edit().putLong("serverHighwater", 5).commit();
        String url = System.getProperty("server.url");
        // With no stub server at this address, the first sync fails, as the next assertion checks.
        System.setProperty("server.url", "http://127.0.0.1:1");
        assertFalse(ServerTest.runSync(start).getBooleanExtra("result", true));
        System.setProperty("server.url", url);
        ServerTest.runSync(syncOf(account));

        // The failed sync left the full download pending, so the later update still omits since.
        assertNull(ops("GET_UPDATE").get(0).params.get("since"));
    }

    @Test
    public void copyingAnAccountWhileNoneIsCurrentMovesItsRuns() {
        SyncHelper helper = new SyncHelper(Host.app());
        RunDatabase db = new RunDatabase(Host.app());
        db.saveCompletion(ServerTest.run(1000000L, 2000));
        helper.setAccount("C7");
        // The saved run is assigned to C7 while C7 is current, and then no account is current.
        db.assignCompletionsToUser();
        helper.setAccount(null);

        helper.copyAccount("C7", "C8");

        // Querying with since -1, C8 must own at least one run.
        assertTrue(db.loadCompletionsForUserSince("C8", -1).iterator().hasNext());
        assertNull(helper.getCurrentAccount());
    }

    @Test
    public void purchaseFromTheServerIsAcceptedOnlyWhenLicensed() throws Exception {
        Intent start = ServerTest.signIn();
        String account = ServerTest.account();
        // The upgrade purchase carries an auth value that must not grant authorisation, while the
        // freelink purchase must be stored.
        SyncServer.storePurchase(account, "{\"productCode\":\"com.taltarex.companion.upgradecode\","
                + "\"auth\":\"bm90IGEga2V5\",\"source\":2,\"transactionId\":\"T-1\"}");
        SyncServer.storePurchase(account, "{\"productCode\":\"com.taltarex.companion.freelink\","
                + "\"auth\":\"any\",\"source\":2,\"transactionId\":\"T-2\"}");

        ServerTest.runSync(start);

        RunDatabase db = new RunDatabase(Host.app());
        assertFalse(db.hasAuthorisation(Host.app(), "com.taltarex.companion.upgradecode"));
        LockedDatabase session = db.openReadableSession();
        try (Cursor row = session.rawQuery("SELECT authorisation, tx FROM authorisations WHERE authcode = ?",
                new String[]{"com.taltarex.companion.freelink"})) {
            assertTrue(row.moveToFirst());
            assertEquals("AVAILABLE", row.getString(0));
            assertEquals("T-2", row.getString(1));
        } finally {
            session.close();
        }
        // Purchases read from the server must not be sent back as PURCHASE requests.
        assertTrue(ops("PURCHASE").isEmpty());
    }
}
