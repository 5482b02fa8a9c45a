package hui.surf.gcode;

import java.beans.PropertyChangeSupport;

/** Supports property changes for listeners interested in Board metrics */
public class BoardChangeSupport extends PropertyChangeSupport {

	/**
	 * Property names fired through PropertyChangeSupport. Listeners compare the event property
	 * name against these constants, so the strings must stay stable.
	 */
	public final static String BOARD_MODIFIED    = "boardModified";
	public final static String BOARD_LENGTH_MODIFIED = "boardLengthModified";
	public final static String NEW_BOARD_SET     = "newBoardSet";
	public final static String NEW_BLANK_SET     = "newBlankSet";
	public final static String GHOST_BOARD_CHANGED     = "ghostBoardChanged";
	public final static String IMAGE_BOARD_CHANGED     = "imageBoardChanged";
	public final static String NOSE_DIRECTION_CHANGED = "noseDirectionChanged";
	
	/**
	 * Constructs a BoardChangeSupport object.
	 *
	 * @param sourceBean The bean to be given as the source for any events.
	 */
	public BoardChangeSupport(Object sourceBean){
		super(sourceBean);
	}
}
