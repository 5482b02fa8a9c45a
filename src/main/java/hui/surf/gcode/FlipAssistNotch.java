package hui.surf.gcode;

/**
 * The four flip-assist alignment cuts of a board, kept together as one step of the cut list:
 * the right and left cuts at the tail, then the right and left cuts at the nose.
 */
public class FlipAssistNotch implements CutStep {

	protected Machine machine;

	/** X of the tail notch */
	protected double tailX;

	/** X of the nose notch */
	protected double noseX;

	protected FlipAssistCut tailRhs, tailLhs, noseRhs, noseLhs;

	/**
	 * The four cuts are kept as given. The two X values are used only for the label.
	 */
	public FlipAssistNotch(Machine machine, double tailX, double noseX, FlipAssistCut tailRhs, FlipAssistCut tailLhs,
			FlipAssistCut noseRhs, FlipAssistCut noseLhs) {
		this.machine = machine;
		this.tailX = tailX;
		this.noseX = noseX;
		this.tailRhs = tailRhs;
		this.tailLhs = tailLhs;
		this.noseRhs = noseRhs;
		this.noseLhs = noseLhs;
	}

	/**
	 * Writes the tail cuts, then the nose cuts.
	 */
	@Override
	public void writeGcode(final GCodeWriter writer) {
		// The label goes out before any of the four cuts. Each cut writes its own moves, and this
		// step only fixes their order.
		machine.emitNamedIfEnabled(writer, "Flip Assist notches at X = " + tailX + " and X = " + noseX);
		tailRhs.writeGcode(writer);
		tailLhs.writeGcode(writer);
		noseRhs.writeGcode(writer);
		noseLhs.writeGcode(writer);
	}
}
