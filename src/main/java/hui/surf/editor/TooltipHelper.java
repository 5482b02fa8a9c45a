/*
 * Builds tooltip content for editor controls from a fixed set of keys and installs it on Swing
 * components. A caller passes a TooltipKey to setTooltip, which takes the single shared helper,
 * asks textFor for HTML text and imageFor for a class-path image path, and hands both to
 * setTooltipText. Either lookup returns null when the key has no entry of that kind. When the
 * image resource is found it replaces the text entirely, so a key with both, such as
 * MPP_ANGEL_WING_MAX_X, shows only its picture; a missing image is logged and the text is used
 * instead.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.forms.components.LabeledTextField;

import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Create the text for the various tool tips.
 */
public class TooltipHelper {

    /**
     * HTML_START.  If this tag starts the tooltip string, content will be treated
     * as HTML, otherwise the newline characters will be ignored.
     */
    private final static String HTML_START = "<html>";
    /** @see #HTML_START */
    private final static String HTML_END = "</html>";
    /** @see #HTML_START */
    private final static String STRONG_START = "<strong>";
    /** @see #HTML_START */
    private final static String STRONG_END = "</strong>";
    /** @see #HTML_START */
    private final static String B_START = "<b>";
    /** @see #HTML_START */
    private final static String B_END = "</b>";

    /**
     * Created lazily on the first getInstance call; the private constructor leaves getInstance as
     * the only way to obtain a helper, so every caller shares this one object.
     */
    private static TooltipHelper instance;

    public static TooltipHelper getInstance() {
        if (instance == null) {
            instance = new TooltipHelper();
        }
        return instance;
    }

    /**
     * Combines the two lookups for one key. For MPP_HARD_RAIL, textFor gives null and imageFor
     * gives a path, so the tooltip becomes the image alone or, if the resource cannot be found,
     * null, which turns the component's tooltip off in Swing.
     */
    public static void setTooltip(JComponent component, TooltipHelper.TooltipKey key) {
        TooltipHelper helper = TooltipHelper.getInstance();
        String text = helper.textFor(key);
        helper.setTooltipText(component, helper.imageFor(key), text);
    }

    private TooltipHelper() {
    }

    /**
     * Returns a class-path resource path, or null when the key has no picture; the three rail
     * angle keys share one image. An empty builder stands for no match, which is why the length
     * check at the end maps it to null.
     */
    public String imageFor(TooltipKey key) {
        StringBuilder builder = new StringBuilder();
        if (key == TooltipKey.MPP_TOP_RAIL_ANGLE) {
            builder.append("images/TopBotRailStart_small.png");
        } else if (key == TooltipKey.MPP_BOT_RAIL_ANGLE) {
            builder.append("images/TopBotRailStart_small.png");
        } else if (key == TooltipKey.MPP_RAIL_START_ANGLE) {
            builder.append("images/TopBotRailStart_small.png");
        } else if (key == TooltipKey.MPP_HARD_RAIL) {
            builder.append("images/hardRailToolTip.png");
        }  else if (key == TooltipKey.MPP_ANGEL_WING_MAX_X){
            builder.append("images/wingsHelpPopup_sm.png");
        }


        String s = builder.toString();
        return s.length() > 0 ? s : null;
    }

    /**
     * Each branch wraps its text in HTML_START and HTML_END so Swing renders the line breaks and
     * entities; keys with no branch here, such as the rail keys, leave the builder empty and yield
     * null. MPP_EDIT and MPP_DOUBLE_CUT_STRINGER share one text, as do the top and bottom stringer
     * extra Z keys.
     */
    public String textFor(TooltipKey key) {
        StringBuilder builder = new StringBuilder();
        if (key == TooltipKey.MPP_EDIT || key == TooltipKey.MPP_DOUBLE_CUT_STRINGER) {
            builder.append(HTML_START);
            builder.append("This will do 2 passes on the stringer. If 0's are left in the edit boxes, the cutter will do 2 <br>");
            builder.append("passes on the stringer of the same exact cut, essentially pointless, so you'll want to add<br>");
            builder.append("values in the Edit Fields. The second cut is always on the board. The first cut is adjusted<br>");
            builder.append("by the values in the Edit Fields.<br><br>");
            builder.append(STRONG_START);
            builder.append("A negative value for &Delta;Y");
            builder.append(STRONG_END);
            builder.append(" will move the first stringer cut to your ");
            builder.append(STRONG_START);
            builder.append("left");
            builder.append(STRONG_END);
            builder.append(" when you are<br>looking at the machine. ");
            builder.append(STRONG_START);
            builder.append("A positive value for &Delta;Y");
            builder.append(STRONG_END);
            builder.append(" will move it to your ");
            builder.append(STRONG_START);
            builder.append("right");
            builder.append(STRONG_END);
            builder.append(".");
            builder.append(" <br><br>");
            builder.append(STRONG_START);
            builder.append("A positive value for &Delta;Z");
            builder.append(STRONG_END);
            builder.append(" will move the cutter ");
            builder.append(STRONG_START);
            builder.append("up");
            builder.append(STRONG_END);
            builder.append(" by that amount on the first stringer cut.<br>");
            builder.append(STRONG_START);
            builder.append("A negative value for &Delta;Z");
            builder.append(STRONG_END);
            builder.append(" will move it ");
            builder.append(STRONG_START);
            builder.append("down");
            builder.append(STRONG_END);
            builder.append(".<br><br>");
            builder.append("This is used for boards that sit deep in the blank or EPS that can burn if cut too deep or<br>");
            builder.append("anything else you'd like. For example, to prevent burning on a deep top EPS cut, you <br>");
            builder.append("might set &Delta;Z to 5 mm, which will put the cutter 5 mm above the board on the first pass<br>");
            builder.append("and on the second pass the cutter will cut exactly where the board is sitting. This<br>");
            builder.append("should leave a smoother finish and potentially less burning, than one deep cut.");
            builder.append(HTML_END);
        } else if (key == TooltipKey.MPP_TOP_STRINGER_EXTRA_Z || key == TooltipKey.MPP_BOT_STRINGER_EXTRA_Z) {
            builder.append(HTML_START);
            builder.append("This makes a ");
            builder.append(B_START);
            builder.append("deeper stringer cut.");
            builder.append(B_END);
            builder.append("<br><br>");
            // Text inside HTML_START is parsed as HTML, so line breaks must be written as <br> and
            // symbols as entities such as &Delta;.
            builder.append("For example, enter .5 to shave or cut the stringer down 1/2 mm.<br><br>");
            builder.append("This is commonly used to have the stringer flush with the board after finish shaping.<br><br>");
            builder.append("If, for some reason you want to leave the stringer higher, enter a negative number, like -.5 in the text box");
            builder.append(HTML_END);
        } else if (key == TooltipKey.MPP_NOSE_ANGEL_WINGS){
            builder.append(HTML_START);
            builder.append("Angel Wings only on the nose");
            builder.append(HTML_END);
        }  else if (key == TooltipKey.MPP_TAIL_ANGEL_WINGS){
            builder.append(HTML_START);
            builder.append("Angel Wings only on the tail");
            builder.append(HTML_END);
        } else if (key == TooltipKey.MPP_ANGEL_WING_MAX_X){
            builder.append(HTML_START);
            builder.append("X of Angel Wing closest to the nose (in Board Space).");
            builder.append(HTML_END);
        } else if (key == TooltipKey.MSS_CLEAR_PREFERENCES){
            builder.append(HTML_START);
            builder.append("Clear ");
            builder.append(B_START);
            builder.append("ALL");
            builder.append(B_END);
            builder.append(" values if BladeCraft preferences");
            builder.append(HTML_END);
        }  else if (key == TooltipKey.MSS_IMPORT_PREFERENCES){
            builder.append(HTML_START);
            builder.append("Replace BladeCraft preferences with values read from a text file.");
            builder.append(HTML_END);
        } else if (key == TooltipKey.MSS_EXPORT_PREFERENCES) {
            builder.append(HTML_START);
            builder.append("Write values of BladeCraft preferences to a text file.");
            builder.append(HTML_END);
        }

        String s = builder.toString();
        return s.length() > 0 ? s : null;
    }

    /**
     * Installs the tooltip on the field's label rather than on the field itself, so it appears
     * when the pointer rests on the label.
     */
    public void setTooltipText(LabeledTextField field, String imagePath, String text) {
        JLabel label = field.getLabel();
        setTooltipText(label, imagePath, text);
    }

    /**
     * Set a tooltip. If text starts with <html/> the text is interpreted as HTML, otherwise new lines will be ignored.
     * If an image is found, the tooltip shows only the image.
     *
     * @param component the component
     * @param imagePath the icon.  This is an image resource in the class path.
     * @param text the text to use
     */
    public void setTooltipText(JComponent component, String imagePath, String text) {

        // Starts from the text so that a null or unresolvable image path leaves the text as the
        // tooltip, and a null text with no image clears it.
        String tip = text;
        if (imagePath != null) {
            ClassLoader cl = getClass().getClassLoader();
            URL url = cl.getResource(imagePath);
            if (url != null) {
                // The resolved URL's string form becomes the img source, so the picture is loaded
                // from wherever the class loader found it; any text passed in is discarded for
                // this component.
                tip = "<html><body><img src='" + url + "'></body></html>";
            } else {
                // Logs and falls back to the text rather than failing, so a missing image still
                // leaves a usable tooltip whenever the key also has text.
                ShaperApp.logWarning("Missing tooltip image: " + imagePath);
            }
        }

        component.setToolTipText(tip);
    }

    /**
     * Each key is compared by identity in textFor and imageFor; a key with no branch in either
     * method ends up with a null tooltip.
     */
    public static enum TooltipKey {
        MPP_DOUBLE_CUT_STRINGER,
        MPP_TOP_STRINGER_EXTRA_Z,
        MPP_BOT_STRINGER_EXTRA_Z,
        MPP_EDIT,
        MPP_NOSE_ANGEL_WINGS,
        MPP_TAIL_ANGEL_WINGS,
        MPP_ANGEL_WING_MAX_X,
        MSS_CLEAR_PREFERENCES,
        MSS_IMPORT_PREFERENCES,
        MSS_EXPORT_PREFERENCES,

        MPP_TOP_RAIL_ANGLE,
        MPP_BOT_RAIL_ANGLE,
        MPP_RAIL_START_ANGLE,
        MPP_HARD_RAIL;


        /**
         * Returns a separate copy of the constants, so a caller may reorder or overwrite its array
         * without affecting what other callers receive.
         */
        public static TooltipKey[] copyValues() {
            return values().clone();
        }

        /**
         * Looks up a constant by its exact declared name, such as MPP_EDIT; an unknown name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static TooltipKey fromName(String name) {
            return Enum.valueOf(TooltipKey.class, name);
        }

    }

}
