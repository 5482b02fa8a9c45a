package hui.surf.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlanTest {

	@Test
	void enablerAndLicenseLabelsResolveToPlans() {
		// "_PLAN_ pro" in the enabler file, and plan labels as licenses carry them
		assertEquals(Plan.PRO, Plan.parseLabel("pro"));
		assertEquals(Plan.PREMIUM_FACTORY, Plan.parseLabel("Premium Factory"));
		assertEquals(Plan.PREMIUM_FACTORY, Plan.parseLabel("PREMIUM_FACTORY"));
		// Matching ignores case and takes a space for the underscore. Unknown labels and null give
		// GUEST rather than an error.
		assertEquals(Plan.GUEST, Plan.parseLabel("platinum"));
		assertEquals(Plan.GUEST, Plan.parseLabel(null));
	}
}
