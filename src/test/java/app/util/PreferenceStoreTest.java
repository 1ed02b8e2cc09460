/*
 * Tests PreferenceStore's typed getters over values written as strings: ints, longs and booleans
 * written with String.valueOf read back as their types, and a value that does not parse or a
 * missing key gives the caller's default.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void typedValuesAreSavedAsStringsAndParsedBack() {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        store.putString("appUsageCounter", String.valueOf(7));
        // 1234567890123 is beyond the int range, so it can only be read back through getLong.
        store.putString("lastRewardTime", String.valueOf(1234567890123L));
        store.putString("soundEnabled", String.valueOf(true));

        assertEquals(7, store.getInt("appUsageCounter", 0));
        assertEquals(1234567890123L, store.getLong("lastRewardTime", 0));
        assertTrue(store.getBoolean("soundEnabled", false));
        // The int is still readable as its string "7".
        assertEquals("7", store.getString("appUsageCounter", ""));
    }

    @Test
    public void missingOrUnreadableValuesGiveTheDefault() {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // Overwriting the key with text that is not a number makes getInt return the default 3
        // instead of throwing.
        store.putString("appUsageCounter", "not a number");

        assertEquals(3, store.getInt("appUsageCounter", 3));
        assertEquals(5L, store.getLong("never written", 5L));
        assertFalse(store.getBoolean("never written", false));
    }
}
