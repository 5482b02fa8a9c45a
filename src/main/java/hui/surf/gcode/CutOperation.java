package hui.surf.gcode;

import java.text.NumberFormat;

/**
 * One vertical cut at a fixed X position, with the moves that reach it and clear the board again.
 */
public class CutOperation implements CutStep {

	/**
	 * Subtracted from the given clear height, so the clear Z sits one unit below the value passed
	 * in.
	 */
	protected static final double UNIT = 1;

	// board being cut
	protected Board surface;

	// feed rate of the cut
	protected int cutFeed = 0;

	// cutter radius
	protected double cutterRadius = 0;

	// X = slice placement
	protected double xPosition = 0;

	// Z of the cut
	protected double topZ = 0;

	// added to the Y start position
	protected double overlap = 0.5;

	// Y start offset
	protected double offset = 0;

	protected final String INDENT = "    ";

	// comment code to describe cut
	protected String name = null;

	// cutter Z that clears the board
	protected double clearZ = 0f;

	// feed rate used to reach the start of the cut
	protected int prepFeed = 0;

	// feed rate for the other moves
	protected int rapidFeed = 0;

	// Y coordinate of the cut
	protected double yPosition;
	//	used to display distances
	protected NumberFormat numberFormat;
	protected Machine machine;
	protected boolean forward = true;

	public CutOperation( String name, Machine machine, double cutterRadius, Board surface, int cutFeed, int prepFeed, int rapidFeed, double xPosition,
			double surfaceDepth, double clearZ, double yStart, boolean forward,
			double overlap) {

		this.name = name;
		this.machine = machine;
		this.cutterRadius = cutterRadius;
		this.surface = surface;
		this.cutFeed = cutFeed;
		this.prepFeed = prepFeed;
		this.rapidFeed = rapidFeed;
		this.xPosition = xPosition;

		topZ = surfaceDepth;
		this.clearZ = clearZ - UNIT;
		offset = yStart;

		this.forward = forward;

		this.overlap = overlap;

		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits( 3);

		// The Y start is the offset, plus the cutter radius, plus the overlap. For example, 2 +
		// 0.5 + 0.5 = 3, or -3 when the cut runs in reverse.
		yPosition = offset + cutterRadius + overlap;

		if ( !forward) {
			yPosition *= -1;
		}
	}

	/**
	 * @return user label for this cut
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Writes the moves and comments of this cut.
	 * 
	 *   @param writer receives the instructions
	 */
	@Override
	public void writeGcode( GCodeWriter writer) {

		// This is read before any move, so the first lift keeps the last X and Y.
		double[] p = machine.getLastPoint();

		if ( name != null) {
			machine.emitNamedIfEnabled( writer, name);
		}

		StringBuilder sb = new StringBuilder();
		sb.append( INDENT + "X = " + xPosition);
		sb.append( " Cutter radius = " + numberFormat.format( cutterRadius));
		sb.append( " Last Cutter postion = " + writer.formatPoint( p));
		machine.emitNamedIfEnabled( writer, sb.toString());
		// clearZ shown times 10, in mm
		machine.emitNamedIfEnabled( writer, INDENT + "Machine Z of cutter center to clear board (home) =" + numberFormat.format( clearZ * 10.0) + " mm.");
		machine.emitNamedIfEnabled( writer, "Lift up above board");

		// The order of moves is: lift to clear Z in place, move across at clear Z, drop to
		// clearance above topZ, cut down to topZ, then lift back to clear Z. Changing the order
		// could make the cutter travel through the board.
		machine.emitModeCode( writer, rapidFeed);
		machine.emitPoint( writer, p[ 0], p[ 1], clearZ);
		
		machine.emitNamedIfEnabled( writer, "Quickly move to spot above start of cut, then down to just above foam.");

		machine.emitModeCode( writer, prepFeed);
		machine.emitPoint( writer, xPosition, yPosition, clearZ);

		double clearance = surface.getClearance();
		machine.emitNamedIfEnabled( writer, "Move vertically down to just above the cut.");
		machine.emitModeCode( writer, rapidFeed);
		// The fast drop stops one clearance short of topZ; only the last part is cut at cutFeed.
		machine.emitPoint( writer, xPosition, yPosition, topZ - clearance);

		machine.emitNamedIfEnabled( writer, "Cut vertically down ");
		machine.emitModeCode( writer, cutFeed);
		machine.emitPoint( writer, xPosition, yPosition, topZ);

		machine.emitNamedIfEnabled( writer, "Move above board to prepare for next cut.");
		machine.emitModeCode( writer, rapidFeed);
		machine.emitPoint( writer, xPosition, yPosition, clearZ);
	}
}
