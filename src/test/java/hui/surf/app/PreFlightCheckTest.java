/*
 * Checks PreFlightCheck's report of missing classes, and its JVM test's verdict on the
 * architecture read from the os.arch property.
 */
package hui.surf.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PreFlightCheckTest {

	@Test
	void reportNamesTheMissingClassesOnly() {
		// The report names each missing class as [Missing Class "name"].
		String report = new PreFlightCheck(false).runTests();
		// JOGL is on the class path; the GLEEM and Groovy XML classes are not.
		assertFalse(report.contains("com.jogamp.opengl"), report);
		assertTrue(report.contains("[Missing Class \"ext.gleem.Manip\"]"), report);
		assertTrue(report.contains("[Missing Class \"groovy.util.XmlParser\"]"), report);
	}

	@Test
	void jvmCheckAcceptsArm64() {
		// os.arch is a JVM-wide property, so it is saved here and restored in finally for later
		// tests.
		String arch = System.getProperty("os.arch");
		try {
			// A 64-bit ARM architecture passes the JVM check, and a 32-bit x86 one fails it.
			System.setProperty("os.arch", "aarch64");
			assertTrue(new PreFlightCheck(false).new JvmTest(false).runCheck());
			System.setProperty("os.arch", "x86");
			assertFalse(new PreFlightCheck(false).new JvmTest(false).runCheck());
		} finally {
			System.setProperty("os.arch", arch);
		}
	}
}
