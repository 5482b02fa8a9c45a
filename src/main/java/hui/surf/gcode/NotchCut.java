package hui.surf.gcode;

import java.text.NumberFormat;

/**
 * Alignment notch cut.
 */
public class NotchCut implements CutStep {

    private Board model;
    private double clearance = 0;   // required distance from the board rail
    private double halfWidth = 0;   // half board width, at least clearance + MIN_CLEARANCE_GAP

    private double cutterRadius = 0;
    private double cutDepth = 0;    // Z of the cut

    private boolean inward = true;    // false mirrors the cut to negative Y

    private double overlap = 0.5;   // added to both cut distances
    private double xPosition = 0;  // machine X of the cut
    private double homeZ = 0.000;  // Z to clear the board
    private Machine machine;

    private final String indent = "    ";
    private NumberFormat format = NumberFormat.getNumberInstance();

    private double outY;        // starting Y of the cut
    double inY;                 // ending Y of the cut
    private static final double HOME_DROP = 6.0; // subtracted from the given home Z
    private static final double MIN_CLEARANCE_GAP = 5.0; // minimum half width beyond the clearance

    /**
     * Alignment notch cut
     *
     * @param machine       machine the cut is written for
     * @param cutRadius     cutter radius
     * @param model         board
     * @param xstart        machine X of the cut
     * @param depth         Z of the cut
     * @param homeZ         Z to clear the board, before HOME_DROP is subtracted
     * @param clearance     required distance from the board rail
     * @param inward        false mirrors the cut to negative Y
     * @param overlap       added to both cut distances
     */
    public NotchCut(
            Machine machine, final double cutRadius, final Board model, final double xstart,
            final double depth, final double homeZ, final double clearance, final boolean inward,
            final double overlap ) {

        this.machine = machine;
        this.cutterRadius = cutRadius;

        this.model = model;
        this.xPosition = xstart;
        this.cutDepth = depth;
        // The cut uses the given home Z minus 6.0, so 10 becomes 4.
        this.homeZ = homeZ - HOME_DROP;
        this.clearance = clearance;
        this.inward = inward;
        this.overlap = overlap;
        format.setMaximumFractionDigits( 3 );

        int heightZ = 2;
        // Half of 8 is 4. With clearance 2, the floor is 2 + 5 = 7, so halfWidth becomes 7.
        halfWidth = model.getWidth() / 2.0;
        double edgeCut = clearance + MIN_CLEARANCE_GAP;

        if ( halfWidth < edgeCut ) {
            halfWidth = edgeCut;
        }
        // With halfWidth 7, radius 0.5 and overlap 0.5, the cut runs from Y 8 to Y 3 (clearance
        // 2). If not inward, it runs from -8 to -3.
        outY = halfWidth + cutRadius + overlap; // starting y of the cut
        inY = clearance + cutRadius + overlap;  // ending y of the cut

        if ( !inward ) {
            outY = -1.0 * outY;
            inY = -1.0 * inY;
        }
    }

    @Override
    public void writeGcode( final GCodeWriter gc ) {
        // The start point is taken before anything is emitted, and its X and Y are used for the
        // first lift.
        double[] startHome = machine.getLastPoint();
        machine.emitNamedIfEnabled( gc, "Aligment Notch Cut" );
        StringBuilder sb = new StringBuilder( indent + "X = " + xPosition );
        sb.append( " Cutter radius = " + format.format( cutterRadius ) );
        sb.append( " Last Cutter postion = " + gc.formatPoint( startHome ) );

        machine.emitNamedIfEnabled( gc, sb.toString() );
        machine.emitNamedIfEnabled( gc, indent +
                "Machine Z of cutter center to clear board (home) =" + format.format( homeZ ) + " cm." );
        machine.emitModeCode( gc, machine.totalLength );
        machine.emitNamedIfEnabled( gc, "Lift up above board" );
        // The lift happens at the current X and Y before any sideways move, so the cutter reaches
        // the cut start only at home Z.
        machine.emitPoint( gc, startHome[ 0 ], startHome[ 1 ], homeZ );                       // up above the board

        machine.emitNamedIfEnabled( gc, "Move to spot above start of cut" );
        machine.emitPoint( gc, xPosition, outY, homeZ );
        machine.emitNamedIfEnabled( gc, "Move vertically down to cut start" );
        machine.emitPoint( gc, xPosition, outY, cutDepth );

        machine.emitNamedIfEnabled( gc, "Slowly move inward towards board rail" );
        // Only the inward cut runs under the sliceCount mode code. The totalLength mode is
        // restored before the lift.
        machine.emitModeCode( gc, machine.sliceCount);
        machine.emitPoint( gc, xPosition, inY, cutDepth );                                    // cut into board
        machine.emitNamedIfEnabled( gc, "Move above board to prepare for next cut." );
        machine.emitModeCode( gc, machine.totalLength );
        machine.emitPoint( gc, xPosition, inY, homeZ );
    }
}
