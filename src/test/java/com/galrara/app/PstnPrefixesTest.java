/*
 * Robolectric checks of PstnPrefixes' static pair: savePstnPrefixes replaces the whole stored set,
 * and matchesPstnPrefix then accepts a number that begins with a saved prefix, so "+447700900123"
 * passes while "+44" is saved and fails once only "+1" is.
 */
package com.galrara.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which numbers may be called: the saved PSTN prefixes. */
@RunWith(RobolectricTestRunner.class)
public class PstnPrefixesTest {

    @Test
    public void savedPrefixesDecideWhichNumbersMatch() {
        PstnPrefixes.savePstnPrefixes(new HashSet<>(Arrays.asList("+39", "+44")));
        assertTrue(PstnPrefixes.matchesPstnPrefix("+447700900123"));
        assertFalse(PstnPrefixes.matchesPstnPrefix("+12025550123"));
        // a new list replaces the old one
        PstnPrefixes.savePstnPrefixes(new HashSet<>(Arrays.asList("+1")));
        assertTrue(PstnPrefixes.matchesPstnPrefix("+12025550123"));
        assertFalse(PstnPrefixes.matchesPstnPrefix("+447700900123"));
    }

    @Test
    public void noPrefixesLetEveryNumberThrough() {
        // An empty set accepts every number rather than refusing them all.
        PstnPrefixes.savePstnPrefixes(new HashSet<String>());
        assertTrue(PstnPrefixes.matchesPstnPrefix("+12025550123"));
    }
}
