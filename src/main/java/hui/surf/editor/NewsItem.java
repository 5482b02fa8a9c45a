package hui.surf.editor;

import hui.surf.app.ShaperApp;

/**
 * One entry of the news feed shown on the menu bar: its title, and the id the feed gives it.
 */
public class NewsItem {

	/** The headline shown on the news button. */
	public String title;

	/** The feed's id of the entry. */
	public String id;

	public NewsItem(String title, String id) {
		this.title = title;
		this.id = id;
	}

	/**
	 * The page of this entry: the feed "…/news_items.xml" lists what "…/news_items/<id>" shows.
	 */
	public String getUrl() {
		// The pattern is anchored at the end, so a news URL not ending in ".xml" comes back
		// unchanged, without the id.
		return ShaperApp.settings.getNewsUrl().replaceFirst("\\.xml$", "/" + id);
	}
}
