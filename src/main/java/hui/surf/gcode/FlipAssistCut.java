package hui.surf.gcode;

/**
 * Represents a cut that makes a notch, specifically a vertical cut, for a Flip Assist
 * tab to poke into.  The notch can optionally be widened in X.
 */
public class FlipAssistCut extends CutOperation {
    /**
     * Distance in X by which the notch is widened after the vertical cut.
     * Zero means no widening.
     */
    protected double widen = 0.0;



    public FlipAssistCut(String name, Machine machine, double cutterRadius,
                         Board surface, int cutFeed, int prepFeed,
                         int rapidFeed, double xPosition, double surfaceDepth,
                         double clearZ, double yStart, boolean forward,
                         double overlap,
                         double widen
            ) {
        super(name, machine, cutterRadius, surface, cutFeed, prepFeed, rapidFeed, xPosition,
              surfaceDepth, clearZ, yStart, forward, overlap);
        // A widen of 0 leaves a plain vertical notch. A negative value widens toward lower X.
        this.widen = widen;
    }


    @Override
    public void writeGcode(final GCodeWriter writer) {

        double[] last = machine.getLastPoint();

        // Name the operation if it is named, as well as include coordinates
        String linePrefix = "Flip Assist Notch Cut ";
        if(name != null) {
            linePrefix += name;
        }
        machine.emitNamedIfEnabled(writer, linePrefix);

        StringBuilder endpoints = new StringBuilder();
        endpoints.append("    X = " + xPosition);
        endpoints.append(" Cutter radius = " + numberFormat.format(cutterRadius));
        endpoints.append(" Last Cutter postion = " + writer.formatPoint(last));
        machine.emitNamedIfEnabled(writer, endpoints.toString());
        machine.emitNamedIfEnabled(writer, "    Machine Z of cutter center to clear board (home) =" + numberFormat.format(clearZ * 10.0) +
                               " mm."
        );

        // Move up until we are clear of the wood
        machine.emitNamedIfEnabled(writer, "Lift up above board");
        machine.emitModeCode(writer, rapidFeed);
        // Lifting at the current XY before any lateral move keeps the rapid traverse clear of the
        // blank.
        machine.emitPoint(  writer, last[0], last[1],
                            clearZ);
        // Move in X to starting location for cutter
        machine.emitNamedIfEnabled(writer,
                                        "Quickly move to spot above start of cut, then down to just above foam.");
        machine.emitModeCode(writer, prepFeed);
        machine.emitPoint( writer, xPosition, yPosition, clearZ);

        // Move down to just above region being cut
        double smallZ = surface.getClearance();
        machine.emitNamedIfEnabled(writer, "Move vertically down to just above the cut.");
        machine.emitModeCode(writer, rapidFeed);
        // Rapid travel stops smallZ short of topZ, so that last stretch is taken at cutting feed.
        machine.emitPoint( writer, xPosition, yPosition,
                            this.topZ - smallZ
        );

        machine.emitNamedIfEnabled(writer, "Cut vertically down ");
        machine.emitModeCode(writer, cutFeed);
        machine.emitPoint( writer, xPosition, yPosition, this.topZ);

        if (widen != 0.0) {
            // Lengths are multiplied by 10 for the "mm" messages, so values here are in tenths of
            // that unit.
            machine.emitNamedIfEnabled(writer, "Widen Flip Assist notch in X by " + numberFormat.format(widen * 10.0) + " mm.");
            // The field itself is advanced, so the final lift happens over the widened end and the
            // new X stays in this object after the call.
            xPosition += widen;
            machine.emitPoint( writer, xPosition, yPosition, this.topZ);
        }

        // Move up to clearance position
        machine.emitNamedIfEnabled(writer, "Move above board to prepare for next cut.");
        machine.emitModeCode(writer, rapidFeed);
        machine.emitPoint(  writer, xPosition, yPosition,
                            clearZ);
    }
}
