/*
 * Scans a DNC G-code file for moves that touch an axis-aligned box and builds a text report of
 * them. It works in two ways. Made from a file to write, it acts as a DNC writer, and on close it
 * reads its own output back and logs the report, as a warning when any move hits the box behind
 * the tail. Made from a path and two corners, as main does, it only reads, and the caller builds
 * the report. Reading splits each non-comment line into lettered words, and buildReport walks
 * them, assembling points and testing each step between consecutive points.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.Vector;

/**
 * This class implements a dead simple Bounding Box checker. A DNC file is scanned for
 * potential intersection with a user defined bounding box.
 * <p>
 * Made from a file alone, it is a DNC writer that checks the file it wrote when it is closed:
 * a move that ends behind the tail of the board (x below 0), where the tail stop stands, is
 * reported in the log.
 */
public class BoxIntersectionChecker extends DncWriter {

    /**
     * These index every coordinate array here; only these three axes are ever tested or printed.
     */
    public static final int X_AXIS = 0;
    public static final int Y_AXIS = 1;
    public static final int Z_AXIS = 2;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Splits command-line corners and joins coordinates in the report, e.g. (1.0,2.0,3.0).
     */
    private static String separator  = ",";
    private static final String OPEN_PAREN  = "(";
    private static final String CLOSE_PAREN  = ")";

    /**
     * These are the corners of the test box; per axis either one may hold the smaller value, since
     * isInsideBox orders them.
     */
    private  double[] boxMin;
    private double[] boxMax;
    /**
     * This is the length of the point arrays in buildReport; it stays 3 unless the reading
     * constructor takes it from the corners.
     */
    private int dimensions = 3;

    private File file;

    /**
     * Lettered words in file order; null until close or the reading constructor fills it.
     */
    private Vector<GCodeLine> instructions;

    /**
     * The box behind the tail that a written file is checked against.
     */
    public static final double[] BEHIND_TAIL_MIN = { -10000.0, -10000.0, -10000.0 };
    /**
     * A point is behind the tail when x is at most -0.001 and y and z lie within plus or minus
     * 10000; for example X-0.5 Y10 Z2 is inside, X0 is not.
     */
    public static final double[] BEHIND_TAIL_MAX = { -0.001, 10000.0, 10000.0 };

    /**
     * Creates the DNC writer on the file (the DNC extension is appended if missing), whose
     * output is checked against the box behind the tail when it is closed.
     */
    public BoxIntersectionChecker(File outputFile) throws IOException {
        super(outputFile);
        String fileName = outputFile.getAbsolutePath();
        // The name to read back is built the same way, so a path without the DNC extension gets
        // EXTENSION_DNC appended.
        file = fileName.endsWith(EXTENSION_DNC) ? outputFile : new File(fileName + EXTENSION_DNC);
        // Copies, so this instance's corners are separate arrays from the public constants.
        boxMin = BEHIND_TAIL_MIN.clone();
        boxMax = BEHIND_TAIL_MAX.clone();
    }

    /**
     * Closes the file, then reads it back and logs the moves that end in the box.
     */
    @Override
    public void close() {
        // The writer is closed first so everything written is in the file before it is read back.
        super.close();
        // A fresh list is needed because this constructor leaves it null and readInstructions only
        // appends.
        instructions = new Vector<>();
        readInstructions();
        String report = buildReport(instructions);
        // The summary says Number of Intersections: 0 only when nothing was hit, so a clean file
        // logs at fine level and any hit logs a warning.
        if (report.contains("Number of Intersections: 0" + LINE_SEPARATOR)) {
            ShaperApp.logger.fine(report);
        } else {
            ShaperApp.logger.warning(report);
        }
    }

    /**
     * Command line entry: file path followed by the two box corners.
     *
     * @param args
     */
    public static void main(String[] args)  {
        // Validate commandline

        if (args.length < 3) {
            // Fewer than three arguments prints usage and ends the process with status 1.
            printUsage();
            System.exit(1);
        }

        // Process arguments

        String filePath = args[0];

        double[] min;
        double[] max;

        // Each corner is one argument of comma-separated numbers, e.g. "0,0,0"; bad numbers raise
        // IllegalArgumentException.
        min = parseCoordinates(separator, args[1]);
        max = parseCoordinates(separator, args[2]);

        // The constructor reads the whole file, so the instructions are ready for the report.
        BoxIntersectionChecker test = new BoxIntersectionChecker(filePath, min, max);

        String report  = test.buildReport(test.getInstructions());

        System.out.println(report);

    }


    /*
     * Utility methods
     */
    private static double[] parseCoordinates(String sep, String src) {
        // Splits on the separator and parses every field, e.g. "1, 2.5, -3" gives {1.0, 2.5, -3.0}
        // because parseDouble ignores surrounding spaces.
        String[] fields;
        double[] vals;
        double data;
        int len;
        Object obj = null;
        try {
            fields = src.split(sep);
            len = fields.length;
            // split drops trailing empty fields, so a string of separators alone, such as ",,",
            // yields no fields and is rejected here; an empty string yields one empty field and
            // fails in parseDouble instead.
            if (len == 0) {
                throw new IllegalArgumentException("Ill formed coordinate string: " + src);
            }
            vals = new double[len];
            for (int i = 0; i < len; i++) {
                data = Double.parseDouble(fields[i]);
                vals[i] = data;
            }
        }
        catch (NumberFormatException e) {
            // Number errors come back as IllegalArgumentException, the same type as the empty
            // case.
            throw new IllegalArgumentException("Ill formed coordinate : " + e.getMessage());
        }
        return vals;
    }


    public static void printUsage() {
        StringBuilder sbf = new StringBuilder("Usage:  ");
        sbf.append(" dnc-file-path ");

        sbf.append(" \"bbox-x1, bbox-y1, bbox-z1\" ");
        sbf.append(" \"bbox-x2, bbox-y2, bbox-z2\" ");
        System.out.println(sbf.toString());
    }

    /**
     * The read-only checker needs corners of equal length; a missing or unreadable file ends the
     * process with status 1.
     */
    public BoxIntersectionChecker(String path, double[]min, double[] max) {
        // Reading a file writes nothing.
        super(OutputStream.nullOutputStream());
        dimensions = min.length;
        int dim2 = max.length;

        if (dim2 != dimensions) {
            throw new IllegalArgumentException("Mismatched dimensions in bounding box " +
                    " dim 1 = " + dimensions  + " dim2 = " + dim2 );
        }

        boxMin = new double[dimensions];
        boxMax = new double[dimensions];

        file = new File(path);
        instructions = new Vector<>(); // Vector<GCodeLine>

        // Copies exactly three values per corner, so each corner needs at least three; any further
        // slots stay zero.
        System.arraycopy(min, 0, boxMin, 0, 3);
        System.arraycopy(max, 0, boxMax, 0, 3);

        if (!file.exists()) {
            System.err.println("File Not Found : "  + file);
            System.exit(1);
        }
        if (!file.canRead()) {
            System.err.println("Cant read file : "  + file);
            System.exit(1);
        }
        readInstructions();
    }

    /**
     * Reads the words of the file into the instructions.
     */
    private void readInstructions() {
        // Line numbers count every line from 1, blank and comment lines included, so reported
        // numbers match the file.
        try {
            int lineNumber = 0;
            Scanner br = new Scanner(file);
            GCodeLine instruction;
            while (br.hasNextLine()) {
                String line = br.nextLine().trim();
                ++lineNumber;
                // A line whose first non-blank character is the comment sign is skipped whole;
                // other lines are split on whitespace into words.
                if (!isComment(line)) {
                    Scanner lscan = new Scanner(line);
                    while (lscan.hasNext()) {
                        instruction = parseInstruction(lscan.next(),lineNumber);
                        // Words containing none of the known letters give null and are dropped.
                        if (instruction != null) {
                            instructions.add(instruction);
                        }
                    }
                    lscan.close();
                }
            }
            br.close();
        }
        catch (FileNotFoundException e) {
            // A missing file surfaces as IllegalArgumentException with the original message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }


    public String buildReport(Vector<GCodeLine> instructions) {
        StringBuilder sbf = new StringBuilder("Bounding Box Intersection test" + LINE_SEPARATOR);

        sbf.append("Test Box: " + formatCoordinates(boxMin) + " ... " + formatCoordinates(boxMax) + LINE_SEPARATOR);
        int instructCount = instructions.size();
        // This line ends with no separator; the summary inserted at start supplies one.
        sbf.append("Found " + instructCount + " G-Code instructions in file : " + file.getName());
        GCodeLine instruction;
        double[] last = null;
        double[] newCoord =  new double[dimensions];
        double[] min = new double[dimensions];
        double[] max = new double[dimensions];
        // Extreme starting values make the first compared point replace them; if no step is tested
        // they are printed as they are.
        fill(min, Double.MAX_VALUE);
        fill(max, -Double.MAX_VALUE);
        String outcome;
        int lineNumber;
        GCodeWord code;
        int intersections = 0;
        boolean xFlag = false;
        // Intersection lines are appended after this offset, and the summary is inserted here
        // later so it reads before them.
        int start = sbf.length();

        for (int i = 0; i < instructCount; ++i) {
            instruction = instructions.get(i);
            code = instruction.getWord();
            if (isAxisWord(code)) {
                if (code == GCodeWord.X) {
                    if (!xFlag) {
                        xFlag = true;   // New instruction
                    }
                    setCoordinate(X_AXIS, instruction.getText(), newCoord);
                }
                else  if (code == GCodeWord.Y) {
                    setCoordinate(Y_AXIS, instruction.getText(), newCoord);
                }
                else if (code == GCodeWord.Z) {
                    setCoordinate(Z_AXIS, instruction.getText(), newCoord);
                    if (last == null) {
                       last = new double[dimensions];
                        System.arraycopy(newCoord, 0, last, 0, dimensions);
                    }
                    else {  // Linesegment to test
                        outcome = checkIntersection(last, newCoord);
                        if (outcome != null) {
                            lineNumber = instruction.getLineNumber();
                            ++intersections;
                            sbf.append("Line :" + lineNumber + " " + outcome + LINE_SEPARATOR);
                        }
                        // Save the new point
                        xFlag = false;
                        System.arraycopy(newCoord, 0, last, 0, dimensions);
                        // The coordinate range grows only from points that end a tested step.
                        min = minOf(min, newCoord);
                        max = maxOf(max, newCoord);
                    }
                }
            }
        }
        String inf = "G-Code Coord. Box: = " + formatCoordinates(min) + " ... " + formatCoordinates(max);

        sbf.insert(start,LINE_SEPARATOR + inf + LINE_SEPARATOR + "Number of Intersections: " + intersections  + LINE_SEPARATOR);
        return sbf.toString();
    }

    public Vector<GCodeLine> getInstructions() {
        return instructions;
    }

    /*
    Checks if a line starts with a comment character
     */
    private boolean isComment(String text) {
        // Only the start of the line is checked; a ';' later in a line is handled as a word by
        // parseInstruction.
        return text.startsWith(GCodeWord.COMMENT.getCode());
    }

    private boolean isAxisWord(GCodeWord word) {
        boolean test = false;
        if ((word == GCodeWord.X) || (word == GCodeWord.Y) || (word == GCodeWord.Z)) {
            test = true;
        }
        return test;

    }

    /**
     * Checks if a point falls in side the box by doing a > <  on each axis
     * @param test
     */
    private boolean isInsideBox(double [] test) {
        // Bounds are inclusive on each axis, so a point on a face counts as inside.
        boolean result = false;
        // The two corners may be given in either order
        double xmin = Math.min(boxMin[X_AXIS], boxMax[X_AXIS]);
        double xmax = Math.max(boxMin[X_AXIS], boxMax[X_AXIS]);
        double ymin = Math.min(boxMin[Y_AXIS], boxMax[Y_AXIS]);
        double ymax = Math.max(boxMin[Y_AXIS], boxMax[Y_AXIS]);
        double zmin = Math.min(boxMin[Z_AXIS], boxMax[Z_AXIS]);
        double zmax = Math.max(boxMin[Z_AXIS], boxMax[Z_AXIS]);

        if ((test[X_AXIS] >= xmin) && (test[X_AXIS] <= xmax)) {
            if ((test[Y_AXIS] >= ymin) && (test[Y_AXIS] <= ymax)) {
                if ((test[Z_AXIS] >= zmin) && (test[Z_AXIS] <= zmax)) {
                   result = true;
                }
            }
        }
       return result;
    }

    /*
    Parse Instruction for Gcode word
     */
    private GCodeLine parseInstruction(String data, int lineNumber) {
        // Takes the first constant, in declaration order, whose sign appears anywhere in the word,
        // and keeps the text after it. For example, X12.5 gives X with text 12.5, and X5;note
        // gives COMMENT with text note because COMMENT is tried first. Each sign is one character,
        // hence pos + 1.
        GCodeLine instruction = null;
        int pos;
        GCodeWord[] vals = GCodeWord.copyValues();
        for (GCodeWord word: vals) {
            pos = data.indexOf(word.getCode());

            if (pos > -1) {
                String text = data.substring(pos + 1);
                instruction = new GCodeLine(lineNumber, text, word);
                break;
            }
        }
        return instruction;
    }

    private void setCoordinate(int idx, double value, double[] target) {
        target[idx] = value;
    }

    private void setCoordinate(int idx, String value, double[] target) {
        // Text that is not a number, such as the empty text of a bare X, throws
        // NumberFormatException out of buildReport.
        double data = Double.parseDouble(value);
        setCoordinate(idx, data, target);
    }

    /**
     * Tests only the two end points; either one inside the box reports the step.
     */
    private String checkIntersection(double[] cur, double[] next) {
        boolean test = isInsideBox(cur);
        if (!test) {
            test = isInsideBox(next);
        }
        String result = null;
       if (test) {
           result = "Intersection @  " + formatCoordinates(cur) + " -  " + formatCoordinates(next);
         }
        return result;
    }

    private String formatCoordinates(double[] pt) {
        // Prints the first three axes only.
        return OPEN_PAREN + pt[X_AXIS] + separator + pt[Y_AXIS] + separator  + pt[Z_AXIS] + CLOSE_PAREN;
    }


    /**
     * Builds a new array of per-axis minima and leaves both inputs unchanged.
     */
    private double[] minOf(double[] now,  double[] next) {
        int len = now.length;
        double[] temp = new double[len];
        for (int i = 0; i  < len; i++) {
            temp[i] = (now[i] < next[i]) ? now[i] : next[i];
        }
        return temp;
    }

    /**
     * Builds a new array of per-axis maxima and leaves both inputs unchanged.
     */
    private double[] maxOf(double[] now,  double[] next) {
        int len = now.length;
        double[] temp = new double[len];
        for (int i = 0; i  < len; i++) {
            temp[i] = (now[i] > next[i]) ? now[i] : next[i];
        }
        return temp;
    }

    private void fill(double[] target, double data) {
        int len = target.length;
        for (int i = 0; i  < len; i++) {
            target[i] = data;
        }
    }

    /**
     * Holds one lettered word: the letter, the text after it and its 1-based source line.
     */
    private class GCodeLine  {
        private String text;
        private int lineNumber;
        private GCodeWord word;

        private GCodeLine(int line, String text, GCodeWord code) {
            this.text  = text;
            this.word = code;
            lineNumber = line;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public String getText() {
            return text;
        }


        @Override
        public String toString() {
            return word.getCode() + text + " : " + lineNumber;
        }

        public GCodeWord getWord() {
            return word;
        }
    }

    /**
     * The declaration order sets which sign parseInstruction tries first.
     */
    private enum GCodeWord  {


        COMMENT(";"),
        F("F"),
        G("G"),
        M("M"),
        X("X"),
        Y("Y"),
        Z("Z");

       private String code;

        public static GCodeWord[] copyValues() {
            return  GCodeWord.values().clone();
        }

        /**
         * valueOf throws IllegalArgumentException for a name that is not a constant.
         */
        public static GCodeWord fromName(String name) {
            return Enum.valueOf(GCodeWord.class, name);
        }


        GCodeWord(String text) {
            code = text;
        }

        public String getCode() {
            return code;
        }
    }

}
