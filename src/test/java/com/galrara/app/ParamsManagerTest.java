/*
 * Exercises ParamsManager's two-step sync against the stub server. setUp reads the server's
 * current hash directly from the client-config endpoint and builds a plain Activity to host the
 * loader. Each test seeds the provisioning preferences with a stored hash and an override of
 * max_sms_waiting_time, then runs sync. A stale hash must replace both the hash and the stored
 * entries, with the list asked for using the stored number as uid. A matching hash must leave the
 * stored entries alone.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.galrara.StubServerRun;
import com.galrara.utils.Shared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The client-config sync against the stub server: hash first, the full list only when it changed. */
@RunWith(RobolectricTestRunner.class)
public class ParamsManagerTest {
    private String serverHash;
    private SharedPreferences provisioning;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServerRun.start();
        String answer = StubServerRun.get("/webapi?action=client-config&gethash=true");
        // This takes the text between the tags, and 6 is the length of "<hash>": for
        // "<hash>ab12</hash>" it gives "ab12".
        serverHash = answer.substring(answer.indexOf("<hash>") + 6, answer.indexOf("</hash>"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provisioning = activity.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE);
    }

    /** Runs the sync as RegisterActivity1 does and waits until its loader is dismissed. */
    private ParamsManager sync() throws Exception {
        ParamsManager params = new ParamsManager(activity.getApplicationContext(), activity);
        params.updateParamsIfNeeded();
        // Fragment commits are applied later, so without this the lookup by tag could come back
        // null.
        activity.getFragmentManager().executePendingTransactions();
        Fragment loader = activity.getFragmentManager().findFragmentByTag("Loader");
        // The loader leaving the activity marks the sync as finished.
        StubServerRun.idleUntil(() -> !loader.isAdded(), 10000);
        return params;
    }

    @Test
    public void newHashStoresTheServersEntriesOverTheOldOnes() throws Exception {
        String number = StubServerRun.newNumber();
        activity.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE).edit()
                .putString(Shared.PrefKey.FULL_NUMBER.getValue(), number).commit();
        // "old" cannot equal the server's hash, so the full list must be fetched.
        provisioning.edit().putString(Shared.PrefKey.PARAMS_DATA_HASH__PREF.getValue(), "old")
                .putString("max_sms_waiting_time", "5").commit();
        ParamsManager params = sync();
        assertEquals(serverHash, provisioning.getString(Shared.PrefKey.PARAMS_DATA_HASH__PREF.getValue(), ""));
        // The seeded 5 no longer wins once the server's entries are stored.
        assertEquals(Integer.valueOf(120), params.getParamAsInteger(R.string.max_sms_waiting_time));
        // the full list is asked for with the stored number as uid
        assertTrue(StubServerRun.get("/stub/requests?action=client-config").contains("uid=" + number));
    }

    @Test
    public void sameHashKeepsTheStoredEntries() throws Exception {
        provisioning.edit().putString(Shared.PrefKey.PARAMS_DATA_HASH__PREF.getValue(), serverHash)
                .putString("max_sms_waiting_time", "5").commit();
        // the stored override wins over the resource's 120
        assertEquals(Integer.valueOf(5), sync().getParamAsInteger(R.string.max_sms_waiting_time));
    }
}
