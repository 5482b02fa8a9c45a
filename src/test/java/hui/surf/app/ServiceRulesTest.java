/*
 * The tests replace ShaperApp's static environment and settings fields and put the shipped values
 * back in finally blocks, because other code reads these fields globally. Licence files are built
 * in this class as a JSON body which is Base64-encoded, together with a signature, into an outer
 * JSON object. License.parse reads them back.
 */
package hui.surf.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.license.License;
import hui.surf.license.LicenseResponse;
import hui.surf.license.SystemIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/**
 * The rules under the services: which server each environment talks to, and what a licence must
 * be before it unlocks anything.
 */
class ServiceRulesTest {

	@Test
	void serverAddressesFollowTheEnvironment() {
		Environment shipped = ShaperApp.environment;
		try {
			// Development points every URL at the local machine on ServiceStandIn.DEFAULT_PORT.
			// buildUrl joins a path to the base with a slash.
			ShaperApp.environment = new Environment("Development");
			String local = "http://127.0.0.1:" + ServiceStandIn.DEFAULT_PORT;
			assertEquals(local, new ServerUrls().getBaseUrl());
			assertEquals(local + "/help", new ServerUrls().buildUrl("help"));
			assertEquals(local + "/news_items.xml", new ServerUrls().getNewsUrl());
			ShaperApp.environment = new Environment("production");
			assertEquals("http://www.surfboards.example/upgrade", new ServerUrls().getUpgradeUrl());
			// In production, the news feed comes from a different host than the upgrade page.
			assertEquals("http://news.example/news_items.xml", new ServerUrls().getNewsUrl());
			ShaperApp.environment = new Environment("staging");
			assertEquals("http://www.surfboards.example", new ServerUrls().getBaseUrl());
		} finally {
			ShaperApp.environment = shipped;
		}
	}

	/**
	 * The fingerprint comes from SystemIdentifier, so isOnThisSystem holds. The signature is
	 * arbitrary text, so it can never verify.
	 */
	private static String licenceFile(long expires, String signature) {
		String body = "{\"username\":\"shaper\",\"plan\":\"pro\",\"features\":[\"5\",\"14\"],\"expires\":" + expires
				+ ",\"refresh_by\":4102444800,\"fingerprint\":\"" + SystemIdentifier.getFingerprint() + "\"}";
		Base64.Encoder base64 = Base64.getEncoder();
		return "{\"license\":\"" + base64.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\",\"signature\":\""
				+ base64.encodeToString(signature.getBytes(StandardCharsets.UTF_8)) + "\"}";
	}

	@Test
	void aLicenceUnlocksNothingUnlessItsSignatureVerifies() throws Exception {
		License forged = License.parse(licenceFile(4102444800L, "forged"));
		// Features, expiry and fingerprint all pass, yet the licence is neither signed nor valid.
		assertTrue(forged.hasFeature("5") && forged.isCurrent() && forged.isOnThisSystem());
		assertFalse(forged.isSigned() || forged.isValid());
		// The application-wide checks go through the licence manager. They report no feature and
		// fall back to the guest plan.
		assertFalse(ShaperApp.getLicenseManager().hasFeature("5"));
		assertFalse(ShaperApp.isLicensed(FeatureFlag.BOARD_MANAGER));
		assertEquals(hui.surf.license.Plan.GUEST, ShaperApp.getEffectivePlan());

		License expired = License.parse(licenceFile(1000040000L, "forged"));
		// A past expiry makes isCurrent false, and describeExpiry puts "Expired" before the date.
		assertFalse(expired.isCurrent());
		assertEquals("Expired 2001-09-09", expired.describeExpiry());

		// A licence that is not Base64 fails to parse, and so does a JSON array where an object is
		// expected.
		assertThrows(ParseException.class, () -> License.parse("{\"license\":\"not base64!\",\"signature\":\"\"}"));
		assertThrows(ParseException.class, () -> License.parse("[\"license\"]"));
	}

	@Test
	void logInFailsPlainlyWhenTheLicenceServerCannotBeReached() {
		ServerUrls shipped = ShaperApp.settings;
		// Nothing is expected to listen on port 1, so the connection fails.
		ShaperApp.settings = new ServerUrls() {
			public String getBaseUrl() {
				return "http://127.0.0.1:1";
			}
		};
		try {
			// An unreachable server yields a failed response with a fixed message instead of an
			// exception, and no licence file is written.
			LicenseResponse response = ShaperApp.getLicenseManager().login("shaper", "secret");
			assertFalse(response.success);
			assertEquals("Unable to reach the license server.", response.error);
			assertFalse(ShaperApp.getLicenseManager().licenseFileExists());
		} finally {
			ShaperApp.settings = shipped;
		}
	}
}
