/*
 * Holds fixed label strings: start and end pairs for hull cuts, non-hull cuts and moves, single
 * words for nose, tail, deck, rail and stringer, and spacing pieces.
 */
package hui.surf.gcode;

/** text strings used to make the various comments
*/
public class CutLabels {
	public static final String START_HULL_CUT = "Start_Hull_Cut";
	public static final String END_HULL_CUT = "End_Hull_Cut";
	public static final String START_NON_HULL_CUT = "Start_Non_Hull_Cut";
	public static final String END_NON_HULL_CUT = "End_Non_Hull_Cut";
	public static final String START_MOVE = "Start_Move";
	public static final String END_MOVE = "End_Move";
	public static final String NOSE = "Nose";
	public static final String TAIL = "Tail";
	public static final String DECK = "Deck";
	public static final String RAIL = "Rail";
	public static final String STRINGER = "Stringer";
	public static final String FILE_COMMENT = "File_Comment";
	public static final String CUT = "Cut";
	public static final String SPACE = " ";
	/**
	 * Unlike SPACE, this marker has a space on both sides, so it can sit between two words without
	 * extra padding.
	 */
	public static final String DOUBLE_MARKER = " Double ";
}
