/*
 * Resets the ad cache to a new singleton, loads it through the stub server's wrapper chain, and
 * checks that the loaded ad is reported fresh.
 */
package com.galrara.ad;

import com.galrara.StubServerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.galrara.StubServerRun.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 22: the ad cache prefetches one ad from the ad server, served while it is fresh (19 minutes). */
@RunWith(RobolectricTestRunner.class)
public class AdPrefetchTest {
    @Test
    public void prefetchedAdFollowsTheWrapperAndIsFresh() throws Exception {
        StubServerRun.start();
        // The private static instance is cleared by reflection so that each run gets a new cache,
        // and no ad left by an earlier test can make it fresh at once.
        Field instance = AdCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdCache cache = AdCache.getInstance();
        // nothing loaded yet: not fresh
        assertFalse(cache.isFresh());
        cache.clear();
        // As MainActivity does on every resume while the cache is empty.
        idleUntil(() -> {
            if (cache.getLoadedAd() == null) {
                // load is called again only while no ad has arrived, so a pending or failed load
                // is retried on the next poll, for up to 15 seconds.
                cache.load();
            }
            return cache.getLoadedAd() != null;
        }, 15000);
        VastAd ad = cache.getLoadedAd();
        assertNotNull(ad.getTrackingEvents());
        // The stub's tracking log must show the inline request for this ad's id, which shows that
        // the wrapper was followed to its inline document.
        assertTrue(StubServerRun.get("/stub/tracking").contains("/ad/inline?ad=" + ad.getAdId()));

        assertTrue(cache.isFresh());
    }
}
