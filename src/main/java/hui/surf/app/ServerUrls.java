package hui.surf.app;

public class ServerUrls
{
	private final String localBaseUrl = "http://127.0.0.1:3000";
	private final String remoteBaseUrl = "http://www.surfboards.example";
	private final String remoteNewsUrl = "http://news.example/news_items.xml";

	public String buildUrl(String resource)
	{
		// The separator is added only when resource lacks a leading slash, so "sessions" and
		// "/sessions" build the same URL.
		String format = resource.startsWith("/") ? "%s%s" : "%s/%s";
		return String.format(format, getBaseUrl(), resource);
	}

	public String getNewSessionUrl()
	{
		return buildUrl("/sessions/new");
	}

	public String getUpgradeUrl()
	{
		return buildUrl("/upgrade");
	}

	/**
	 * The news feed of the menu bar: the development environment reads it from the local server,
	 * every other environment from the news site.
	 */
	public String getNewsUrl()
	{
		return ShaperApp.environment.select(buildUrl("/news_items.xml"), remoteNewsUrl);
	}

	public String getBaseUrl()
    {
    	// The development environment gets the local base URL, and every other environment name
    	// gets the remote one.
    	return ShaperApp.environment.select(localBaseUrl, remoteBaseUrl);
    }
}
