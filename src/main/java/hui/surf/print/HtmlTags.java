/*
 * Shared HTML tag strings for composing markup text; the line break is written in self-closing
 * form.
 */
package hui.surf.print;

public class HtmlTags {

	public static final String BR_TAG = "<br/>";
	public static final String HTML_CLOSE_TAG = "</html>";
	public static final String P_CLOSE_TAG = "</p>";
	public static final String P_OPEN_TAG = "<p>";
	public static final String HTML_OPEN_TAG = "<html>";
	public static final String STRONG_CLOSE_TAG = "</strong>";
	public static final String STRONG_OPEN_TAG = "<strong>";

}
