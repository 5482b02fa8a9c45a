/*
 * Describes a release. The download link points at the version's anchor, and toString appends the
 * build only when it is set.
 */
package hui.surf.release;

import hui.surf.app.ShaperApp;

public class UpdateInfo {
	public String version;
	public String summary;
	public String build;
	
	public String getDownloadPage() {
		return ShaperApp.settings.buildUrl("/downloads#" + version);
	}
	
	@Override
	public String toString() {
		return "Release " + version + (build == null ? "" : "." + build);
	}
}
