package hui.surf.license;

/**
 * Subscription plans. The plan is informational: the features come from the license itself.
 */
public enum Plan {
	GUEST("Guest"),
	PRO("Pro"),
	HEAVYWEIGHT("Heavyweight"),
	FACTORY("Factory"),
	PREMIUM_FACTORY("Premium Factory");

	private final String label;

	private Plan(String label) {
		this.label = label;
	}

	/**
	 * Matches a plan name or label, ignoring case, spaces and underscores, so "pro", "PRO" and
	 * "Premium Factory" all resolve. An unknown or null label gives GUEST.
	 */
	public static Plan parseLabel(String text) {
		if (text != null) {
			String wanted = normalize(text);
			for (Plan plan : values()) {
				// Both the constant name and the label are tried, so "PREMIUM_FACTORY" and
				// "premium factory" give the same plan.
				if (normalize(plan.name()).equals(wanted) || normalize(plan.label).equals(wanted)) {
					return plan;
				}
			}
		}
		// A misspelt label falls back to GUEST silently rather than failing.
		return GUEST;
	}

	private static String normalize(String text) {
		return text.replaceAll("[\\s_]", "").toLowerCase();
	}

	@Override
	public String toString() {
		return label;
	}
}
