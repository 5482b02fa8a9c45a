/*
 * Reads a top scan file and a bottom scan file and builds a SliceSet from them: a board outline, a
 * top profile, a bottom profile and cross-section slices. Each scan file holds stations, and each
 * station is scaled into points. buildSections drives the flow. loadProfiles fills the two station
 * lists and sets startX. getBottomProfile levels the bottom curve and stores the thicknesses plus
 * leftY and rightY, which getTopProfile then reads, so the bottom profile must be built before the
 * top one. Slices are cut from matching top and bottom stations, with the rail split off the
 * bottom's last points.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Segment;
import hui.surf.bezier.SliceSet;
import hui.surf.util.ArrayFormatter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class BoardProfile
{
    /**
     * Spacing in x between consecutive stations: readStations gives the k-th station (counting
     * from 0) the x value k times this step, so with the default of 10 the stations sit at 0, 10,
     * 20 and so on.
     */
    private double sampleStep;
    /**
     * Raw scan x values are divided by this, and raw y values by Y_SCALE, to give point
     * coordinates; a raw pair (8200, 12000) becomes (1.0, 10.0).
     */
    private static final double X_SCALE = 8200.0;
    private static final double Y_SCALE = 1200.0;
    public static final Pattern separator;
    private List<Station> topStations;
    private List<Station> bottomStations;
    /**
     * Set by alignStartX to the x of the last top station and passed into both profile segments.
     */
    private double startX;
    private double endX;
    private File bottomFile;
    private File topFile;
    private File outputFile;
    /**
     * The two x positions where the bottom curve is sampled, both to level it and to measure
     * thicknesses against referenceY.
     */
    private double leftX;
    private double rightX;
    private double referenceY;
    private double topThickness;
    private double bottomThickness;
    /**
     * Heights of the levelled bottom curve at leftX and rightX, written by buildBottomProfile and
     * read by getTopProfile.
     */
    private double leftY;
    private double rightY;

    public BoardProfile(final File topFile, final File bottomFile) {
        this.sampleStep = 10.0;
        this.topFile = topFile;
        this.bottomFile = bottomFile;
        this.resetDefaults();
    }

    /**
     * Restores only the reference points; sampleStep and the loaded stations are left as they are.
     */
    public void resetDefaults() {
        this.leftX = 50.0;
        this.rightX = 146.0;
        this.referenceY = 10.041666666666666;
    }

    public void setStartX(final double startX) {
        this.startX = startX;
    }

    /**
     * Needs loaded, non-empty top stations, otherwise get(-1) throws; station x grows with each
     * read, so the last station has the largest x.
     */
    public void alignStartX() {
        final List<Station> stations = this.getTopStations();
        this.setStartX(stations.get(stations.size() - 1).x);
    }

    public double getStartX() {
        return this.startX;
    }

    public void setEndX(final double endX) {
        this.endX = endX;
    }

    public double getEndX() {
        return this.endX;
    }

    public void setTopStations(final List<Station> topStations) {
        this.topStations = topStations;
    }

    public List<Station> getTopStations() {
        return this.topStations;
    }

    public void setBottomStations(final List<Station> bottomStations) {
        this.bottomStations = bottomStations;
    }

    public List<Station> getBottomStations() {
        return this.bottomStations;
    }

    public void setSampleStep(final double sampleStep) {
        this.sampleStep = sampleStep;
    }

    public double getSampleStep() {
        return this.sampleStep;
    }

    /**
     * Builds the bottom curve from the first point of each bottom station, rotates it about
     * (leftX, y at leftX) so the line to (rightX, y at rightX) becomes horizontal, then shifts it
     * so its lowest point between leftX and rightX sits at 0.
     */
    private List<double[]> buildBottomProfile() {
        final List<double[]> bot = this.firstCurve(this.bottomStations);
        ShaperApp.logger.info("bot (from (getProfileAux)");
        for (final double[] d : bot) {
            ShaperApp.logger.info(ArrayFormatter.format(d));
        }
        final double ax = this.leftX;
        final double ay = this.interpolateY(this.leftX, bot);
        final double bx = this.rightX;
        final double by = this.interpolateY(this.rightX, bot);
        // With referenceY 10.0417 and a curve height of 2 at leftX, topThickness becomes 8.0417;
        // bottomThickness is measured the same way at rightX.
        this.setTopThickness(this.referenceY - ay);
        this.setBottomThickness(this.referenceY - by);
        ShaperApp.logger.info("thicknesses: " + this.getTopThickness() + ", " + this.getBottomThickness());
        final double vx = bx - ax;
        final double dy = -(by - ay);
        final double ax2 = ax;
        final double ay2 = this.interpolateY(this.leftX, bot);
        ShaperApp.logger.info("vx = " + vx + ", vy = " + dy + ", ax = " + ax2 + ", ay = " + ay2 + ", angle = " + Math.atan2(dy, vx));
        // level the bottom curve so that the line between the reference points is horizontal
        final AffineTransform trans = AffineTransform.getRotateInstance(vx, dy, ax2, ay2);
        final List<double[]> transBot = new ArrayList<double[]>(bot.size());
        for (final double[] b : bot) {
            final Point2D pt = new Point2D.Double(b[0], b[1]);
            trans.transform(pt, pt);
            transBot.add(new double[] { pt.getX(), pt.getY() });
        }
        ShaperApp.logger.info("after rotation:");
        for (final double[] dd : transBot) {
            ShaperApp.logger.info(ArrayFormatter.format(dd));
        }
        // Only points whose rotated x lies within [leftX, rightX] count toward the minimum; if
        // none do, minY stays 1,000,000 and every y is shifted by that amount.
        double minY = 1000000.0;
        for (final double[] a2 : transBot) {
            if (a2[0] >= this.leftX && a2[0] <= this.rightX) {
                minY = Math.min(minY, a2[1]);
            }
        }
        for (final double[] a3 : transBot) {
            a3[1] -= minY;
        }
        this.leftY = this.interpolateY(this.leftX, transBot);
        this.rightY = this.interpolateY(this.rightX, transBot);
        ShaperApp.logger.info("bot prof data curve: ");
        for (final double[] a2 : transBot) {
            ShaperApp.logger.info(ArrayFormatter.format(a2));
        }
        return transBot;
    }

    /**
     * Each call rebuilds the curve and overwrites both thicknesses and leftY/rightY, which
     * getTopProfile depends on.
     */
    public Segment getBottomProfile() {
        return new Segment(Segment.SegmentType.BOTTOM_PROFILE, this.getStartX(), -1.0, this.buildBottomProfile(), false);
    }

    public void logPoints(final List<double[]> points) {
        for (final double[] a : points) {
            ShaperApp.logger.info(ArrayFormatter.format(a));
        }
    }

    /**
     * Builds the top curve from the first point of each top station, flips it vertically so that
     * at leftX it sits at leftY + topThickness, and then tilts it about that point toward rightY +
     * bottomThickness at rightX.
     */
    public Segment getTopProfile() {
        final List<double[]> top = this.firstCurve(this.topStations);
        final double yRot = this.leftY + this.getTopThickness();
        final double axRot = this.leftX;
        final double ayRot = yRot + this.interpolateY(this.leftX, top);
        for (final double[] a : top) {
            // With leftY 0.5, topThickness 8 and a top height of 3 at leftX, ayRot is 11.5, so y =
            // 3 maps to 8.5 and y = 4 maps to 7.5.
            a[1] = ayRot - a[1];
        }
        ShaperApp.logger.info("after xxxx:");
        this.logPoints(top);
        final double bxRot = this.rightX;
        final double topRight = this.interpolateY(this.rightX, top);
        final double botRight = this.rightY + this.getBottomThickness();
        // This is the height gap at rightX between the target and the flipped curve; a positive
        // gap gives a counterclockwise rotation that raises the right end.
        final double byRot = botRight - topRight;
        final double vxRot = bxRot - axRot;
        final double vyRot = byRot;
        final AffineTransform trans = AffineTransform.getRotateInstance(vxRot, vyRot, axRot, yRot);
        final List<double[]> transTop = new ArrayList<double[]>(top.size());
        for (final double[] b : top) {
            final Point2D pt = new Point2D.Double(b[0], b[1]);
            trans.transform(pt, pt);
            transTop.add(new double[] { pt.getX(), pt.getY() });
        }
        return new Segment(Segment.SegmentType.TOP_PROFILE, this.getStartX(), -1.0, transTop, true);
    }

    public void setTopThickness(final double topThickness) {
        this.topThickness = topThickness;
    }

    public double getTopThickness() {
        return this.topThickness;
    }

    public void setBottomThickness(final double bottomThickness) {
        this.bottomThickness = bottomThickness;
    }

    public double getBottomThickness() {
        return this.bottomThickness;
    }

    /**
     * Expects at least one point, sorted by ascending x. It interpolates on the line from the
     * first later point with x >= the given x back to the point before it. If no point reaches x, pyend
     * stays null and interpolateSegment throws NullPointerException.
     */
    private double interpolateY(final double x, final List<double[]> c) {
        double[] pystart = c.get(0);
        double[] pyend = null;
        // Any x below the second point's x stops at i = 1, so such values are extrapolated from
        // the first two points; for (0,0),(10,5) and x = 4, the result is 0 + 4·5/10 = 2.
        for (int i = 1; i < c.size(); ++i) {
            if (x <= c.get(i)[0]) {
                pystart = c.get(i - 1);
                pyend = c.get(i);
                break;
            }
        }
        double y = this.interpolateSegment(x, pystart, pyend);
        return y;
    }

    /**
     * Straight-line interpolation in double arithmetic; two points with the same x make run zero,
     * so the result is infinite or NaN instead of an exception.
     */
    private double interpolateSegment(final double x, final double[] pystart, final double[] pyend) {
        final double rise = pyend[1] - pystart[1];
        final double along = x - pystart[0];
        final double run = pyend[0] - pystart[0];
        return pystart[1] + along * rise / run;
    }

    /**
     * Reads the top file first, so that startX can be taken from its last station, and then reads
     * the bottom file. I/O errors are logged and printed, which leaves the affected station list
     * as it was. Every path returns null; callers use the lists this method sets.
     */
    public SliceSet loadProfiles() {
        BufferedReader fin = null;
        try {
            fin = new BufferedReader(new FileReader(this.topFile));
            this.setTopStations(this.readStations(true, fin));
            this.alignStartX();
            if (fin != null) {
                fin.close();
            }
            // Cleared so that the finally block, which closes whatever fin holds, does not close
            // the top reader a second time if opening the bottom file throws.
            fin = null;
            fin = new BufferedReader(new FileReader(this.bottomFile));
            this.setBottomStations(this.readStations(false, fin));
        } catch (FileNotFoundException ex) {
            ShaperApp.logError(ex);
            ex.printStackTrace();
        } catch (IOException ex2) {
            ShaperApp.logError(ex2);
            ex2.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ex3) {
                ShaperApp.logError(ex3);
                ex3.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Trims the text and splits it on runs of commas and spaces, so "1, 2  3" gives {1, 2, 3}. A
     * blank line splits to one empty token, and parseDouble then throws NumberFormatException.
     */
    public double[] parseDoubles(final String data) {
        final String[] strs = BoardProfile.separator.split(data.trim());
        final double[] results = new double[strs.length];
        for (int i = 0; i < strs.length; ++i) {
            results[i] = Double.parseDouble(strs[i]);
        }
        return results;
    }

    private List<Station> readStations(final boolean top, final BufferedReader in) throws IOException {
        final List<Station> stations = new ArrayList<Station>();
        // stationX still advances when readStation returns null, so a skipped station leaves a
        // gap; with a step of 10 and the second station dropped, the kept stations sit at 0 and
        // 20.
        for (double stationX = 0.0; in.ready(); stationX += this.getSampleStep()) {
            final Station station = this.readStation(stationX, top, in);
            if (station != null) {
                stations.add(station);
            }
        }
        return stations;
    }

    // each station is a line of x values followed by a line of y values
    private Station readStation(final double stationX, final boolean top, final BufferedReader in) throws IOException {
        // Returns null at end of stream or when the first y value is already out of range.
        // Otherwise it keeps points up to the first out-of-range y, and it needs at least that
        // many x values.
        String point = in.readLine();
        if (point == null) {
            return null;
        }
        final double[] xData = this.parseDoubles(point);
        point = in.readLine();
        if (point == null) {
            return null;
        }
        final double[] yData = this.parseDoubles(point);
        final int nPoints = firstOutOfRange(yData);
        if (nPoints == 0) {
            return null;
        }
        final List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i < nPoints; ++i) {
            points.add(new double[] { xData[i] / X_SCALE, yData[i] / Y_SCALE });
        }
        return new Station(stationX, points, top);
    }

    /**
     * Returns the index of the first y outside [5000, 30000], or the array length if there is
     * none; {6000, 7000, 40000, 8000} gives 2, so the later 8000 is dropped too.
     */
    private static int firstOutOfRange(final double[] yData) {
        for (int i = 0; i < yData.length; ++i) {
            final double y = yData[i];
            if (y > 30000.0 || y < 5000.0) {
                return i;
            }
        }
        return yData.length;
    }

    public static String[] splitFields(final String string) {
        return BoardProfile.separator.split(string.trim());
    }

    /**
     * Adds the offset to the y of every point of every station, changing the stored arrays in
     * place.
     */
    public void offsetStations(final List<Station> stations, final double offset) {
        for (final Station s : stations) {
            s.shiftY(offset);
        }
    }

    /**
     * Returns the stored array with the smallest y, not a copy. An empty list, or one where every
     * y is at least 1,000,000, yields a fresh {0, 0}.
     */
    public double[] findLowestPoint(final List<double[]> stations) {
        double result = 1000000.0;
        double[] point = new double[2];
        for (final double[] s : stations) {
            if (s[1] < result) {
                result = s[1];
                point = s;
            }
        }
        return point;
    }

    /**
     * Pairs each station's x with the y of its first point; readStation only builds stations with
     * at least one point.
     */
    private List<double[]> firstCurve(final List<Station> stations) {
        final List<double[]> result = new ArrayList<double[]>(stations.size());
        for (final Station s : stations) {
            result.add(new double[] { s.x, s.points.get(0)[1] });
        }
        return result;
    }

    private Segment getOutline() {
        return this.buildOutline(this.getTopStations());
    }

    /**
     * Pairs each station's x with the x coordinate, not the y, of its last point.
     */
    private List<double[]> lastCurve(final List<Station> stations) {
        final List<double[]> result = new ArrayList<double[]>(stations.size());
        for (final Station s : stations) {
            result.add(new double[] { s.x, s.points.get(s.points.size() - 1)[0] });
        }
        return result;
    }

    /**
     * The second Segment argument is the x of the last pair, which is the last station's x; an
     * empty station list makes get(-1) throw.
     */
    public Segment buildOutline(final List<Station> stations) {
        final List<double[]> lastCurve = this.lastCurve(stations);
        return new Segment(Segment.SegmentType.OUTLINE, lastCurve.get(lastCurve.size() - 1)[0], lastCurve);
    }

    /**
     * Top points are flipped as sliceStart + y0 - y, so the first top point lands at sliceStart;
     * with y0 = 2 and sliceStart = 8, y = 3 becomes 7. Bottom points are shifted so that the first
     * one sits at 0.
     */
    public SliceSet.SliceResult buildSlice(final int i, final double height, final double sliceStart) {
        final Station topStation = this.getTopStations().get(i);
        final Station bottomStation = this.getBottomStations().get(i);
        final double x = topStation.getX();
        ShaperApp.logger.info("index: " + i + ", x: " + x);
        final double y0 = topStation.getPoints().get(0)[1];
        final List<double[]> transTop = new ArrayList<double[]>(topStation.getPoints().size());
        for (final double[] p : topStation.getPoints()) {
            transTop.add(new double[] { p[0], sliceStart + y0 - p[1] });
        }
        final double baseY = bottomStation.getPoints().get(0)[1];
        final List<double[]> transBot = new ArrayList<double[]>(bottomStation.getPoints().size());
        for (final double[] sliceValue : bottomStation.getPoints()) {
            transBot.add(new double[] { sliceValue[0], sliceValue[1] - baseY });
        }
        ShaperApp.logger.info("transTop: ");
        for (final double[] dd : transTop) {
            ShaperApp.logger.info(ArrayFormatter.format(dd));
        }
        // After reversal, transTop.get(0) is the top station's last point, which splitRail
        // attaches to the end of the rail.
        Collections.reverse(transTop);
        ShaperApp.logger.info("transBot 777: ");
        double[] current = null;
        double[] oneBack = null;
        double[] twoBack = null;
        for (final double[] dd2 : transBot) {
            if (oneBack != null) {
                final double slope3 = (dd2[1] - oneBack[1]) / (dd2[0] - oneBack[0]);
            }
            if (twoBack != null) {
                final double slope2 = (dd2[1] - twoBack[1]) / (dd2[0] - twoBack[0]);
            }
            twoBack = oneBack;
            oneBack = current;
        }
        // From the fifth point on, each line logs the slope across the four preceding intervals;
        // points with equal x give an infinite or NaN slope.
        for (int j = 0; j < transBot.size(); ++j) {
            final double[] v = transBot.get(j);
            System.out.print(ArrayFormatter.format(v));
            if (j < 4) {
                ShaperApp.logger.info("");
            } else {
                final double[] vend = transBot.get(j - 4);
                final double slope3b = (v[1] - vend[1]) / (v[0] - vend[0]);
                ShaperApp.logger.info("  slope4: " + slope3b);
            }
        }
        final List<double[]> railFragment = this.splitRail(transBot, transTop);
        final Segment top2 = new Segment(Segment.SegmentType.SLICE_TOP, height, transTop);
        final Segment bottom = new Segment(Segment.SegmentType.SLICE_BOTTOM, height, transBot);
        final Segment rail = new Segment(Segment.SegmentType.SLICE_RAIL, height, railFragment);
        return new SliceSet.SliceResult(x, height, bottom, rail, top2);
    }

    // moves the last points of the bottom curve into the rail, keeping the start point in the bottom
    private List<double[]> splitRail(final List<double[]> bot, final List<double[]> top) {
        final List<double[]> rail = new ArrayList<double[]>();
        final int startIndex = this.railStartIndex(bot);
        for (int i = startIndex; i < bot.size(); ++i) {
            rail.add(bot.get(i));
        }
        // n is always 5 here, so exactly four trailing points are removed from bot.
        for (int n = bot.size() - startIndex, j = 0; j < n - 1; ++j) {
            bot.remove(bot.size() - 1);
        }
        rail.add(top.get(0));
        return rail;
    }

    /**
     * The rail always starts five points from the end of the bottom curve.
     */
    private int railStartIndex(final List<double[]> bot) {
        return bot.size() - 5;
    }

    /**
     * Reloads both files and builds the bottom profile before the top one, because the top depends
     * on values stored by the bottom. It needs at least 10 bottom stations for the logged get(9).
     * Only the middle station is turned into a slice.
     */
    public SliceSet buildSections() {
        this.loadProfiles();
        final Segment bp = this.getBottomProfile();
        ShaperApp.logger.info("bp: " + bp);
        final Segment tp = this.getTopProfile();
        ShaperApp.logger.info("tp: " + tp);
        final Segment out = this.getOutline();
        ShaperApp.logger.info("out: " + out);
        ShaperApp.logger.info("mid bot slice: " + this.getBottomStations().get(9));
        final List<SliceSet.SliceResult> slices = new ArrayList<SliceSet.SliceResult>(3);
        final int leftIndex = 1;
        final double thick = tp.getPoints().get(leftIndex)[1] - bp.getPoints().get(leftIndex)[1];
        final List<double[]> botPoints = this.getBottomStations().get(leftIndex).getPoints();
        final List<double[]> topPoints = this.getTopStations().get(leftIndex).getPoints();
        double topof = Math.max(botPoints.get(botPoints.size() - 1)[1], topPoints.get(topPoints.size() - 1)[1]);
        // Profile points line up with stations by index because firstCurve emits one point per
        // station in order; 21 stations give midIndex 10.
        final int midIndex = this.getBottomStations().size() / 2;
        final double midThick = tp.getPoints().get(midIndex)[1] - bp.getPoints().get(midIndex)[1];
        final List<double[]> midBotPoints = this.getBottomStations().get(midIndex).getPoints();
        final List<double[]> midTopPoints = this.getTopStations().get(midIndex).getPoints();
        topof = Math.max(midBotPoints.get(midBotPoints.size() - 1)[1], midTopPoints.get(midTopPoints.size() - 1)[1]);
        // The slice height is the larger last-point y of the two middle stations, and the top flip
        // starts at the profile thickness midThick.
        slices.add(this.buildSlice(midIndex, topof, midThick));
        final int rightIndex = this.getBottomStations().size() - 2;
        final double thick2 = tp.getPoints().get(rightIndex)[1] - bp.getPoints().get(rightIndex)[1];
        final List<double[]> botPoints2 = this.getBottomStations().get(rightIndex).getPoints();
        final List<double[]> topPoints2 = this.getTopStations().get(rightIndex).getPoints();
        topof = Math.max(botPoints2.get(botPoints2.size() - 1)[1], topPoints2.get(topPoints2.size() - 1)[1]);
        return new SliceSet(out, tp, bp, slices);
    }

    /**
     * Goes through buildSections, so the scan files are read again each time.
     */
    public Board toBoard() {
        return DxfLoader.buildModel(this.buildSections());
    }

    public static void main(final String[] args) throws IOException {
        final File topFile = new File("/home/shaper/Surfx/Scanning/sampletopscan.txt");
        final File bottomFile = new File("/home/shaper/Surfx/Scanning/samplebotscan.txt");
        final BoardProfile profile = new BoardProfile(topFile, bottomFile);
        profile.loadProfiles();
        BoardFile.writeBoard2(profile.toBoard(), new File("/home/shaper/Surf/Boards/sampleboard.brd"));
    }

    static {
        // Splits on any run of commas and spaces.
        separator = Pattern.compile("[, ]+");
    }

    /**
     * One scan line: its x position, its scaled points and whether it came from the top file; the
     * list is stored as given and returned by getPoints.
     */
    public static class Station
    {
        private boolean top;
        private double x;
        private List<double[]> points;

        public Station(final double x, final List<double[]> points, final boolean top) {
            this.x = x;
            this.points = points;
            this.top = top;
        }

        /**
         * Adds the offset to each point's y in place, so every holder of these arrays sees the
         * change.
         */
        public void shiftY(final double offset) {
            for (final double[] a : this.points) {
                a[1] += offset;
            }
        }

        public boolean isTop() {
            return this.top;
        }

        public double getX() {
            return this.x;
        }

        public List<double[]> getPoints() {
            return this.points;
        }

        @Override
        public String toString() {
            final StringBuffer result = new StringBuffer("x: ");
            result.append(this.x);
            result.append(", top: ");
            result.append(this.top);
            result.append(" ");
            for (final double[] a : this.points) {
                result.append("(");
                result.append(a[0]);
                result.append(", ");
                result.append(a[1]);
                result.append("), ");
            }
            // Removes the ", " that follows the last point.
            final int len = result.length();
            result.delete(len - 2, len);
            return result.toString();
        }
    }
}
