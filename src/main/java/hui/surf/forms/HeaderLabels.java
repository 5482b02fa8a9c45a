/*
 * Builds form headings and plain labels, where a heading is a colored label followed by a
 * horizontal separator on the same row of a parent panel.
 */
package hui.surf.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** Static labels & headers. */
public class HeaderLabels {
    final static Color HEADER_COLOR = new Color(0, 70, 213);

    /**
     * The constraint strings go to the parent's layout manager, so the parent must use a layout
     * that understands them.
     */
    public static void addHeader(JPanel parent, String title) {
        JLabel header = headerLabel(title);
        header.setForeground(HEADER_COLOR);

        parent.add(header, "gapbottom 1, span, split 2");
        parent.add(new JSeparator(), "gapleft rel, growx");
    }

    /**
     * The fixed value reaches label as its alignment argument, not as a font size.
     */
    public static JLabel headerLabel(String title) {
        final int size = 10;
        return label(title, size);
    }

    // The int is passed to JLabel as its horizontal alignment
    public static JLabel label(String title, int horizontalAlignment) {
        JLabel l = new JLabel(title, horizontalAlignment);
        return l;
    }

}
