/*
 * Saves a double array through a preference key and reads it back under a German default locale,
 * then reads a hand-written JSON array that has an integer entry.
 */
package hui.surf.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Locale;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Number lists kept in the preferences as JSON arrays.
 */
class PrefKeyTest {

	@Test
	void aDoubleArrayReadsBackWhateverTheLocaleAndIntegersAreNumbersToo() throws Exception {
		Locale shipped = Locale.getDefault();
		Preferences prefs = Preferences.userRoot().node("akushaper-pref-key-test");
		try {
			// German formatting writes 1234.5 as 1.234,5, so a locale-bound format would not read
			// back the same array.
			Locale.setDefault(Locale.GERMANY);
			PrefKey.RAIL_THICKNESS_POINTS.save(prefs, new double[] { 1234.5, 2.54 });
			assertArrayEquals(new double[] { 1234.5, 2.54 }, PrefKey.RAIL_THICKNESS_POINTS.readDoubleArray(prefs));
			prefs.put(PrefKey.RAIL_THICKNESS_POINTS.getKey(), "[1,2.54]");
			assertArrayEquals(new double[] { 1, 2.54 }, PrefKey.RAIL_THICKNESS_POINTS.readDoubleArray(prefs));
		} finally {
			// Done in finally so that a failed assertion still puts back the locale and removes
			// the test node.
			Locale.setDefault(shipped);
			prefs.removeNode();
		}
	}
}
