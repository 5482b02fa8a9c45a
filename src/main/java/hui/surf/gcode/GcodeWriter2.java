package hui.surf.gcode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GcodeWriter2
{
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    public static final String COMMENT_PREFIX = "; ";
    public static final int DEFAULT_SAMPLES = 100;
    public static final int DEFAULT_STRUT_SAMPLES = 10;
    public static final int DEFAULT_TAIL_SAMPLES = 10;
    public static final int DEFAULT_FEED_RATE = 300;
    public static final double MIN_ANGLE = 0.0;
    public static final double DEFAULT_CUT_DEPTH = 20.0;
    public static final double HALF_WIDTH = 0.5;
    public static final double UNIT_SCALE = 1.0;
    public static final double HALF_STEP = 0.5;
    public static final double DEFAULT_TOLERANCE = 0.02;
    public static final double FINE_TOLERANCE = 0.01;
    public static final double FIVE_DEGREES_RAD = 0.08726638888888888;
    public static final double SMALL_TOLERANCE = 0.005;
    public static final double DEFAULT_LENGTH = 39.45;
    private int samples;
    private int strutSamples;
    private int tailSamples;
    private int feedRate;
    private int stepIndex;
    private String name;
    private Board board;
    private double stockWidth;
    private double stockLength;
    private double railOffset;
    private double stopX;
    private double strutSpacing;
    private double bladeAngle;
    private double sideClearance;
    private double depthStep;

    public GcodeWriter2(final String name, final Board board) {
        this(board);
        this.name = name;
    }

    public GcodeWriter2(final Board board) {
        this.samples = 100;
        this.strutSamples = 10;
        this.tailSamples = 10;
        this.feedRate = 300;
        this.board = board;
    }

    /**
     * Math.acos returns NaN outside [-1, 1]. Here 1.0000001, from rounding, gives 0 instead.
     */
    public static double safeAcos(final double v) {
        if (v > 1.0) {
            return 0.0;
        }
        if (v < -1.0) {
            return 3.141592653589793;
        }
        return Math.acos(v);
    }

    /**
     * Each value is multiplied by 10 and rounded to two decimals. For example, 1.2345 goes to
     * 1234.5, rounds to 1235 and prints as 12.35.
     */
    private static String formatCoords(final double x, final double y, final double z) {
        final StringBuilder sb = new StringBuilder();
        sb.append("X").append(Math.round(x * 1000.0) / 100.0).append(" ");
        sb.append("Y").append(Math.round(y * 1000.0) / 100.0).append(" ");
        sb.append("Z").append(Math.round(z * 1000.0) / 100.0);
        return sb.toString();
    }

    private static void writeCoords(final PrintWriter out, final double x, final double y, final double z) {
        out.println(formatCoords(x, y, z));
    }

    private static void writeCoordArray(final PrintWriter out, final double[] xyz) {
        out.println(formatCoords(xyz[0], xyz[1], xyz[2]));
    }

    private static void writeFeed(final PrintWriter out, final int feedRate) {
        out.println("F" + feedRate);
    }

    private static void writeMCode(final PrintWriter out, final int mCode) {
        out.println("M" + mCode);
    }

    private static void writeComment(final PrintWriter out, final String s) {
        out.print("; ");
        out.println(s);
    }

    private static void writeBlankLine(final PrintWriter out) {
        out.println("");
    }

    /**
     * strut1 and strut2 need at least three elements. Header values are multiplied by 10 to match
     * the coordinate output.
     */
    public static void writeProgram(final File out, final double tailMin, final double tailMax, final double tailStop, final double[] strut1, final double[] strut2, final int feedRate, final double step) throws IOException {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(out)));
            writeComment(pw, "file: " + out);
            writeComment(pw, "tailStop: " + tailStop * 10.0);
            writeComment(pw, "Strut1: " + strut1[0] * 10.0 + ", " + strut1[2] * 10.0);
            writeComment(pw, "Strut2: " + strut2[0] * 10.0 + ", " + strut2[2] * 10.0);
            final double width = tailMax / 2.0;
            // Integer division, so for example 301 gives 150.
            final int strokeFeedRate = feedRate / 2;
            // step must be positive, or the stroke loop never ends.
            final double stepSize = step / 10.0;
            final double upstream = stepSize;
            // M7 turns mist coolant on and G21 selects millimetres.
            pw.println("M7");
            pw.println("G21");
            pw.println("G0 Z" + "0.");
            pw.println("G0 Z0. Y0. Z0.");
            writeFeed(pw, feedRate);
            writeCoords(pw, tailStop, 0.0, 0.0);
            writeBlankLine(pw);
            // Strokes run at x = 0, stepSize, ... while x < tailMin + stepSize, so the last can
            // pass tailMin by up to one step. With tailMin 180 and step 10 there are 181 strokes,
            // 1 apart.
            double x = 0.0;
            // one stroke across the width per step, coolant on during the stroke
            while (x < tailMin + upstream) {
                writeFeed(pw, feedRate);
                writeCoords(pw, x + tailStop, 0.0, 10.0);
                writeFeed(pw, strokeFeedRate);
                writeBlankLine(pw);
                writeMCode(pw, 8);
                writeCoords(pw, x + tailStop, width, 10.0);
                writeMCode(pw, 9);
                writeBlankLine(pw);
                x += stepSize;
            }
            // Returns to Z 0 at the last stroke x before going home.
            writeFeed(pw, feedRate);
            writeCoords(pw, x + tailStop, 0.0, 0.0);
            writeCoords(pw, 0.0, 0.0, 0.0);
            writeBlankLine(pw);
            // M2 ends the program.
            writeMCode(pw, 2);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    public void setEnabled(final boolean enabled) {
    }

    public static void main(final String[] args) throws IOException {
        writeProgram(new File("foo_scan.dnc"), 180.0, 20.0, 120.0, new double[] { 1.0, 2.0, 3.0 }, new double[] { 4.0, 5.0, 6.0 }, 600, 10.0);
    }
}
