package hui.surf.license;

import hui.surf.app.ShaperApp;
import hui.surf.print.ErrorMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Makes the listeners that stand in front of features the current plan does not license.
 */
public class LicenseActionFactory {

	/**
	 * Static factory only; no instances.
	 */
	private LicenseActionFactory() {
	}

	/**
	 * Creates a listener that tells the user the feature needs an upgrade of the given plan, in the
	 * upgrade dialog, instead of running the feature.
	 *
	 * @param plan the user's current plan
	 * @param featureName the feature as the user knows it, e.g. "3D File Export"
	 */
	public static ActionListener createPlanListener(final Plan plan, final String featureName) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The message is built on each click, not when the listener is created.
				String message = ErrorMessages.getErrorMessageFor(ErrorMessages.UPGRADE_REQUIRED, featureName);
				// A null plan leaves the message without the plan suffix.
				if (plan != null) {
					message += " (your plan: " + plan + ")";
				}
				ShaperApp.showErrorMessage(message);
			}
		};
	}
}
