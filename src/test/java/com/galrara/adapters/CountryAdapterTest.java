/*
 * Filters the country adapter, which is built from the shipped CountryCodes array. Filtering runs
 * asynchronously, so each check polls until the new results are published.
 */
package com.galrara.adapters;

import com.galrara.StubServerRun;
import com.galrara.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The country picker's search, over the shipped country list. */
@RunWith(RobolectricTestRunner.class)
public class CountryAdapterTest {

    @Test
    public void searchMatchesNameOrCodeAndAnEmptyQueryShowsAll() throws Exception {
        String[] codes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.CountryCodes);
        CountryAdapter adapter = new CountryAdapter(RuntimeEnvironment.getApplication(), R.layout.item_country_list, codes);
        assertEquals(codes.length, adapter.getCount());

        // The upper-case query still finds exactly one entry by its name, which shows the match
        // ignores case.
        adapter.getFilter().filter("KINGDOM");
        StubServerRun.idleUntil(() -> adapter.getCount() < codes.length, 5000);
        assertEquals(1, adapter.getCount());
        assertEquals("United Kingdom(+44)", adapter.getCountry(0));

        // A dialling code written with its plus sign matches through the (+NN) part of the display
        // text.
        adapter.getFilter().filter("+39");
        StubServerRun.idleUntil(() -> adapter.getCount() == 1 && adapter.getCountry(0).contains("(+39)"), 5000);

        // An empty query brings back every code.
        adapter.getFilter().filter("");
        StubServerRun.idleUntil(() -> adapter.getCount() == codes.length, 5000);
    }
}
