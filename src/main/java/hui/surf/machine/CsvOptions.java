package hui.surf.machine;

import hui.surf.gcode.Board;
import hui.surf.gcode.OutputFormat;
import hui.surf.util.Side;

/**
 * Mutable option set. Most setters return this so calls can be chained. Defaults are a single
 * origin point, outlines first, corner smoothing and path optimizing on, and an offset of -0.1.
 */
public class CsvOptions {

    private Board frontMachine;
    private Board backMachine;
    private double[][] points = new double[][]{{0, 0, 0}};
    private boolean enabled = false;
    private boolean mirrored = false;
    private String fileName;
    private OutputFormat inputType = OutputFormat.GCODE_FILE;
    private boolean ordered = false;
    private boolean closed = false;
    private double cutDepth = 0.0;
    private double feedRate = 0.0;
    private double plungeRate = 0.0;
    private boolean outlinesFirst = true;
    private boolean reverseCut = false;
    private boolean useLeadIn = false;
    private boolean useLeadOut = false;
    private boolean smoothCorners = true;
    private boolean optimizePath = true;
    /**
     * Starts null, and then isTop and isBottom both return false until setSide is called.
     */
    private Side side;
    private boolean twoSided = false;
    private double offset = -0.1;
    /**
     * Raw CSV rows (x, cutter y, cutter z, surface y, surface z) instead of machine code.
     */
    private boolean generateCsv = false;
    private boolean includeX = true;
    private boolean includeQuadrants = true;
    private boolean useTab = false;
    private boolean decimalInches = false;
    private double tabThickness = 0.0;
    /**
     * False writes plotter code for the older machines instead of G-code.
     */
    private boolean newBlade = true;
    private boolean nose = true;
    private boolean tail = true;
    private boolean flipAssist = false;
    private boolean finCuts = false;
    private double strut1Offset = 0.0;
    private double strut2Offset = 0.0;
    private boolean smoothing = false;
    /**
     * Rows of {start x, end x, speed}, or null.
     */
    private double[][] angelWing = null;
    private boolean hardRail = false;

    public CsvOptions setFrontMachine(Board frontboard) {
        this.frontMachine = frontboard;

        return this;
    }

    /**
     * Chainable wrapper for setBackMachine, which returns void.
     */
    public CsvOptions withBackMachine(Board reverseBoard) {
        this.setBackMachine(reverseBoard);

        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CsvOptions setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }

    /**
     * The array is returned as stored, not copied, so a change made by the caller changes these
     * options.
     */
    public double[][] getPoints() {
        return points;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through getPoints.
     */
    public CsvOptions setPoints(double[][] points) {
        this.points = points;

        return this;
    }

    public CsvOptions setMirrored(boolean mirrored) {
        this.mirrored = mirrored;

        return this;
    }

    /**
     * Writes the same field as setSourceFileName, so whichever is called last wins.
     */
    public CsvOptions setFileName(String filename) {
        this.fileName = filename;

        return this;
    }

    public CsvOptions setInputType(OutputFormat type) {
        this.inputType = type;

        return this;
    }

    public CsvOptions setOrdered(boolean ordered) {
        this.ordered = ordered;

        return this;
    }

    public CsvOptions setClosed(boolean closed) {
        this.closed = closed;

        return this;
    }

    public CsvOptions setFeedRate(double feedRate) {
        this.feedRate = feedRate;

        return this;
    }

    public CsvOptions setPlungeRate(double plungeRate) {
        this.plungeRate = plungeRate;

        return this;
    }

    public CsvOptions setOutlinesFirst(boolean outlinesFirst) {
        this.outlinesFirst = outlinesFirst;

        return this;
    }

    public boolean isClosed() {
        return closed;
    }

    public Board getFrontMachine() {
        return frontMachine;
    }

    /**
     * Same value as getBackMachine.
     */
    public Board getReverseMachine() {
        return getBackMachine();
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public double getCutDepth() {
        return cutDepth;
    }

    public String getFileName() {
        return fileName;
    }

    public OutputFormat getInputType() {
        return inputType;
    }

    public boolean isOrdered() {
        return ordered;
    }

    /**
     * Same flag as isClosed, so setClosed controls both.
     */
    public boolean isContinuous() {
        return closed;
    }

    public double getFeedRate() {
        return feedRate;
    }

    public double getPlungeRate() {
        return plungeRate;
    }

    public boolean isOutlinesFirst() {
        return outlinesFirst;
    }

    public boolean isReverseCut() {
        return reverseCut;
    }

    public boolean isUseLeadIn() {
        return useLeadIn;
    }

    public boolean isUseLeadOut() {
        return useLeadOut;
    }

    public boolean isSmoothCorners() {
        return smoothCorners;
    }

    public boolean isOptimizePath() {
        return optimizePath;
    }

    public Side getSide() {
        return side;
    }

    public boolean isTwoSided() {
        return twoSided;
    }

    public Board getBackMachine() {
        return backMachine;
    }

    public CsvOptions setReverseCut(boolean reverseCut) {
        this.reverseCut = reverseCut;

        return this;
    }

    /**
     * False while side is still null, just like isTop.
     */
    public boolean isBottom() {
        return side == Side.BOTTOM;
    }

    public boolean isTop() {
        return side == Side.TOP;
    }

    public CsvOptions setUseLeadIn(boolean useLeadIn) {
        this.useLeadIn = useLeadIn;

        return this;
    }

    public CsvOptions setUseLeadOut(boolean useLeadOut) {
        this.useLeadOut = useLeadOut;

        return this;
    }

    public CsvOptions setSmoothCorners(boolean smoothCorners) {
        this.smoothCorners = smoothCorners;

        return this;
    }

    public CsvOptions setOptimizePath(boolean optimizePath) {
        this.optimizePath = optimizePath;

        return this;
    }

    public CsvOptions setCutDepth(double cutDepth) {
        this.cutDepth = cutDepth;

        return this;
    }

    /**
     * ToolpathReader.run calls this with the job file's absolute path, replacing any name set
     * through setFileName.
     */
    public CsvOptions setSourceFileName(String filename) {
        this.fileName = filename;

        return this;
    }

    public CsvOptions setOffset(double offset) {
        this.offset = offset;

        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so use withBackMachine in a chain.
     */
    public void setBackMachine(Board backMachine) {
        this.backMachine = backMachine;
    }

    public CsvOptions setSide(Side side) {
        this.side = side;

        return this;
    }

    public CsvOptions setTwoSided(boolean isTwoSided) {
        this.twoSided = isTwoSided;

        return this;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * @return the file name without its extension, the base of the _top and _bot files
     */
    public String getBaseName() {
        String name = fileName;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot > slash + 1) {
            name = name.substring(0, dot);
        }
        return name;
    }

    public boolean isGenerateCsv() {
        return generateCsv;
    }

    public CsvOptions setGenerateCsv(boolean generateCsv) {
        this.generateCsv = generateCsv;

        return this;
    }

    /**
     * @return true if CSV rows start with the x of the point
     */
    public boolean isIncludeX() {
        return includeX;
    }

    public CsvOptions setIncludeX(boolean includeX) {
        this.includeX = includeX;

        return this;
    }

    /**
     * @return true if CSV output has the passes of both halves of the board, false for one half
     */
    public boolean isIncludeQuadrants() {
        return includeQuadrants;
    }

    public CsvOptions setIncludeQuadrants(boolean includeQuadrants) {
        this.includeQuadrants = includeQuadrants;

        return this;
    }

    /**
     * @return true if CSV values are separated by tabs instead of commas
     */
    public boolean isUseTab() {
        return useTab;
    }

    public CsvOptions setUseTab(boolean useTab) {
        this.useTab = useTab;

        return this;
    }

    /**
     * @return true if CSV values are in decimal inches instead of centimetres
     */
    public boolean isDecimalInches() {
        return decimalInches;
    }

    public CsvOptions setDecimalInches(boolean decimalInches) {
        this.decimalInches = decimalInches;

        return this;
    }

    /**
     * @return how much the bottom cuts are lowered, for the holding tab
     */
    public double getTabThickness() {
        return tabThickness;
    }

    public CsvOptions setTabThickness(double tabThickness) {
        this.tabThickness = tabThickness;

        return this;
    }

    public boolean isNewBlade() {
        return newBlade;
    }

    public CsvOptions withNewBlade(boolean newBlade) {
        this.newBlade = newBlade;

        return this;
    }

    /**
     * @return true if the passes past the angel wing angle may run to the nose
     */
    public boolean isNose() {
        return nose;
    }

    public CsvOptions withNose(boolean nose) {
        this.nose = nose;

        return this;
    }

    /**
     * @return true if the passes past the angel wing angle may run to the tail
     */
    public boolean isTail() {
        return tail;
    }

    public CsvOptions withTail(boolean tail) {
        this.tail = tail;

        return this;
    }

    public boolean isFlipAssist() {
        return flipAssist;
    }

    public CsvOptions withFlipAssist(boolean flipAssist) {
        this.flipAssist = flipAssist;

        return this;
    }

    /**
     * @return true if the fin boxes are cut
     */
    public boolean hasFins() {
        return finCuts;
    }

    public CsvOptions withFinCuts(boolean finCuts) {
        this.finCuts = finCuts;

        return this;
    }

    /**
     * @return the y adjustment of the flip assist cuts at strut 1
     */
    public double getStrut1Offset() {
        return strut1Offset;
    }

    public CsvOptions withStrut1Offset(double offset) {
        this.strut1Offset = offset;

        return this;
    }

    /**
     * @return the y adjustment of the flip assist cuts at strut 2
     */
    public double getStrut2Offset() {
        return strut2Offset;
    }

    public CsvOptions withStrut2Offset(double offset) {
        this.strut2Offset = offset;

        return this;
    }

    /**
     * @return true if each pass starts level with the end of the one before
     */
    public boolean isSmoothing() {
        return smoothing;
    }

    public CsvOptions withSmoothing(boolean smoothing) {
        this.smoothing = smoothing;

        return this;
    }

    /**
     * The array is returned as stored, not copied.
     * 
     * @return rows of {start x, end x, speed} where the passes slow down, or null
     */
    public double[][] getAngelWing() {
        return angelWing;
    }

    public CsvOptions withAngelWing(double[][] regions) {
        this.angelWing = regions;

        return this;
    }

    /**
     * @return true if the bottom rail is cut hard up to the nose slice
     */
    public boolean isHardRail() {
        return hardRail;
    }

    public CsvOptions withHardRail(boolean hardRail) {
        this.hardRail = hardRail;

        return this;
    }

}
