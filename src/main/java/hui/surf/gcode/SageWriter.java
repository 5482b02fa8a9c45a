/*
 * Writes a board as a Sage script. A Slicer built from fixed options supplies the top and bottom
 * path grids and a bicubic surface. writeHullFile then prints import lines, the surface's u and v
 * parameters, x/y/z arrays for the surface and for both path sets, and the bezier anchor and
 * handle arrays of the outline, deck and bottom curves. The format helpers share one NumberFormat
 * and the string fields, and turn rows into bracketed comma lists. export calls writeSageFile,
 * which calls writeHullFile and then sets the status line that getMessage returns; the static
 * writeCsv writes column blocks side by side as CSV.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.interp.BiCubicSurface2;
import hui.surf.machine.CsvOptions;
import hui.surf.util.ArrayOps;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Writes the board surface, its contours and its bezier curves as a Sage script.
 * <p/>
 * <b>Column names are S, an index and an axis letter</b> (S0X; S0Y; S0Z; S1X; ...)
 */
public class SageWriter implements Exporter {

    private Board model;   // board to write out
    /**
     * It is static so that the static writeCsv can use it as its separator.
     */
    private static final String comma = ",";
    private final String quote = "\"";
    private final String closeBracket = "]";
    private final String commentClose = "*/";
    private final String closeParen = ")";
    private final String emptyText = "";
    private String baseName;
    /**
     * The default instance keeps at most three fraction digits, so 1.23456 is written as 1.235.
     * It uses US digits and decimal point, without grouping separators.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance( Locale.US );
    private String tab = "\t";
    private final String indentSpaces = "      ";
    private final String dollar = "$";
    /**
     * Every emitted line ends with the platform separator, so the same board gives different line
     * endings on different systems.
     */
    private final String lineSeparator = System.getProperty("line.separator");
    private String folder = ".";
    private final String openBracket = "[";
    private final String commentOpen = "/*";
    private final String openParen = "(";
    /**
     * Empty until writeSageFile sets it.
     */
    private String statusMessage = "";

    /**
     * Construct a Sage Writer to export a model
     * <p/>
     *
     * @param model    Board containing critical data
     * @param baseName used to name  file output
     * @param folder   directory of output
     */
    public SageWriter( final Board model, final String baseName, final String folder ) {
        this.model = model;
        this.folder = folder;
        this.baseName = baseName;
        // Grouping is turned off so 12345.5 prints as 12345.5 and not 12,345.5; commas then appear
        // only as element separators.
        numberFormat.setGroupingUsed( false );
    }

    /* Get one coordinate component of every grid point */

    private double[][] slice( final double[][][] target, final int component ) {
        // Takes one coordinate component of every grid point, giving an xi by yi matrix. The
        // target must be non-empty and every row must have the same length. For example, a 4x5x3
        // grid with component 1 gives a 4x5 matrix of the Y values.
        final int xi = target.length;
        final int yi = target[ 0 ].length;
        final int zi = target[ 0 ][ 0 ].length;    // coordinate components
        // This is only checked when assertions are enabled; otherwise a component of zi or more
        // fails with ArrayIndexOutOfBoundsException inside the loop.
        assert ( component < zi );
        final double[][] slice = new double[ xi][ yi ];
        for ( int x = 0; x < xi; x++ ) {
            for ( int y = 0; y < yi; y++ ) {
                slice[ x ][ y ] = target[ x ][ y ][ component ];
            }
        }
        return slice;
    }

    /**
     * Makes three names per outer element and reads only the outer length. For example, a surface
     * of length 2 gives S0X,S0Y,S0Z,S1X,S1Y,S1Z, and an empty surface gives an empty array.
     */
    private String[] columnNames( final double[][][] surface ) {
        final int assemblies = surface.length;
        final int nElements = 3 * assemblies;
        final String header = "S";
        final String[] axis = new String[]{"X", "Y", "Z"};
        final String[] colHead = new String[ nElements ];
        int col = 0;
        int axi = 0;
        String nominal;
        for ( int i = 0; i < assemblies; i++ ) {
            nominal = header + i + axis[axi];
            colHead[ col ] = new String( nominal );
            axi++;
            col++;
            nominal = header + i + axis[axi];
            colHead[ col ] = new String( nominal );
            axi++;
            col++;
            nominal = header + i + axis[axi];
            colHead[ col ] = new String( nominal );
            // axi goes back to 0 so that the next index starts again at X.
            axi = 0;
            col++;
        }
        return colHead;
    }

    private CsvOptions createOptions( final String fileName, final Board model ) {
        boolean outerFirst = false;
        boolean doLeads = false;
        boolean twoSides = false;
        boolean doOptimize = true;
        boolean doReverse = true;
        final OutputFormat outputFormat = OutputFormat.NULL_FILE; // NOT a File
        // Uses fixed settings: no lead-in, one side, optimize and reverse on, NULL_FILE as input
        // type, and the machine taken from the board.
        return new CsvOptions().setFileName( fileName ).withBackMachine( model )
                .setOutlinesFirst( outerFirst ).setUseLeadIn( doLeads ).setTwoSided( twoSides )
                .setOptimizePath( doOptimize ).setInputType( outputFormat )
                .setReverseCut( doReverse );
    }

    /**
     * Builds one row with three values per path: the given station position, then elements 2 and 3
     * of that path's point at arrayRow. For example, path_y[0]=10 and point {a,b,c,d} give 10,c,d.
     * Each point needs at least four elements, and path_y needs at least surf.length entries.
     */
    private double[] buildPathRow(
            final int arrayRow, final double[] path_y, final double[][][] surf ) {

        final int pathCount = surf.length;

        final int outCol = 3;
        final double[] columns = new double[ outCol * pathCount ];

        int outCount = 0;
        for ( int i = 0; i < pathCount; i++ ) {
            final double[] pathX = new double[]{path_y[ i ]};

            final double[] path = surf[ i ][ arrayRow ];
            final double[] ptyz = new double[]{0, 0, 0};
            System.arraycopy( path, 2, ptyz, 1, 2 ); // yz
            System.arraycopy( pathX, 0, ptyz, 0, 1 ); // x
            System.arraycopy( ptyz, 0, columns, outCount, outCol );
            outCount += outCol;
        }
        return columns;
    }

    // one row per path: station position followed by two coordinates of each station point
    private double[][] buildPoints(final Board model, final Slicer slicer)
            throws ContourException {

        final List<Slice> stations = model.getSlices();
        final int maxsta_y = stations.size();

        final double[] stationY = new double[ maxsta_y ];
        for ( int st_y = 0; st_y < maxsta_y; st_y++ ) {
            // Each slice gives one station position, taken from its getX2.
            stationY[ st_y ] = stations.get( st_y ).getX2();
        }
        // Index 0 holds the upper path set and index 1 the lower path set.
        final List<double[][][]> pathPairs = slicer.computePaths( this.model );
        final double[][][] upperSet = pathPairs.get( 0 );
        final double[][][] lowerSet = pathPairs.get( 1 );

        final int pathLen = upperSet[ 0 ].length + lowerSet[ 1 ].length;
        final double[][] pathYZt = new double[ pathLen ][];

        for ( int lst = 0; lst < upperSet[ 0 ].length; lst++ ) {
            final double[] pathRow_yz = buildPathRow( lst, stationY, upperSet );
            pathYZt[ lst ] = pathRow_yz;
        }

        // Lower rows are filled backwards. With 4 upper rows and 7 in all, rows 4, 5 and 6 take
        // lower rows 2, 1 and 0.
        for ( int lst = upperSet[ 0 ].length; lst < pathYZt.length; lst++ ) {
            final double[] pathRow_yz = buildPathRow( pathYZt.length - lst - 1, stationY, lowerSet );
            pathYZt[ lst ] = pathRow_yz;
        }
        return pathYZt;
    }

    /**
     * Returns six parallel arrays in this order: anchor x, anchor y, first handle x and y, second
     * handle x and y. formatControlPoints labels each array by its position.
     */
    private double[][] extractCoordinates( final Curve displayNub ) {
        final List<CubicBezier> coords = displayNub.getPoints();
        int count = coords.size();
        // with fewer than three segments, insert a degenerate one at the midpoint of the first two
        if ( count < 3 ) {
            // At least two segments are needed, because get(1) is read. For example, anchors (0,0)
            // and (10,4) give (5,2), which is used for all three points of the new segment.
            CubicBezier c0 = coords.get( 0 );
            CubicBezier c1 = coords.get( 1 );
            double x = ( c1.getAnchor().getX() - c0.getAnchor().getX() ) / 2.0 + c0.getAnchor().getX();
            double y = ( c1.getAnchor().getY() - c0.getAnchor().getY() ) / 2.0 + c0.getAnchor().getY();

            Point2D.Double mid = new Point2D.Double( x, y );
            c0 = new CubicBezier( mid, mid, mid );

            // The segment is inserted at index 1, between the first two, in the list returned by
            // getPoints, so two segments become three.
            coords.add( 1, c0 );
            count = coords.size();
        }

        double[] b_xs = new double[ count ];
        double[] b_ys = new double[ count ];

        double[] ctrl_1_xs = new double[ count ];
        double[] ctrl_1_ys = new double[ count ];

        double[] ctrl_2_xs = new double[ count ];
        double[] ctrl_2_ys = new double[ count ];

        for ( int i = 0; i < b_xs.length; i++ ) {
            CubicBezier curve = coords.get( i );
            b_xs[ i ] = curve.getAnchor().getX();
            b_ys[ i ] = curve.getAnchor().getY();

            ctrl_1_xs[ i ] = curve.getFirstHandle().getX();
            ctrl_1_ys[ i ] = curve.getFirstHandle().getY();

            ctrl_2_xs[ i ] = curve.getSecondHandle().getX();
            ctrl_2_ys[ i ] = curve.getSecondHandle().getY();
        }
        return new double[][]{b_xs, b_ys, ctrl_1_xs, ctrl_1_ys, ctrl_2_xs, ctrl_2_ys};
    }

    /**
     * Status of interaction with file
     *
     * @return service message to be used for user report
     */
    @Override
    public String getMessage() {
        return statusMessage;
    }

    private String formatControlPoints(
            final String keyType, final NumberFormat numberFormat, final double[][] nub ) {

        // This shadows the quote field with the empty text, so the emitted lines carry no
        // quotation marks.
        final String quote = this.emptyText;
        final int controlCount = nub.length;
        final StringBuilder buf = new StringBuilder();
        {
            buf.append( quote );
            // Each check guards one array, so a shorter nub emits only its leading lines.
            // extractCoordinates always supplies six, giving lines from outline_xs = [..] through
            // outline_ctrl_2_ys = [..].
            if ( controlCount > 0 ) {

                final String xa = formatVector( numberFormat, nub[ 0 ] );
                final String labeled_xa = keyType + "_xs = " + xa;
                buf.append( labeled_xa );
                buf.append( quote );
                buf.append( lineSeparator );
            }
            if ( controlCount > 1 ) {
                final String ya = formatVector( numberFormat, nub[ 1 ] );
                final String labeled_ya = keyType + "_ys = " + ya;
                buf.append( labeled_ya );
                buf.append( quote );
                buf.append( lineSeparator );
            }
            if ( controlCount > 2 ) {
                final String ct1xa = formatVector( numberFormat, nub[ 2 ] );
                final String labeled_ct1xa = keyType + "_ctrl_1_xs = " + ct1xa;
                buf.append( labeled_ct1xa );
                buf.append( quote );
                buf.append( lineSeparator );
            }
            if ( controlCount > 3 ) {
                final String ctrl1ya = formatVector( numberFormat, nub[ 3 ] );
                final String labeled_ct1ya = keyType + "_ctrl_1_ys = " + ctrl1ya;
                buf.append( labeled_ct1ya );
                buf.append( quote );
                buf.append( lineSeparator );
            }
            if ( controlCount > 4 ) {
                final String ct2xa = formatVector( numberFormat, nub[ 4 ] );
                final String labeled_ct2xa = keyType + "_ctrl_2_xs = " + ct2xa;
                buf.append( labeled_ct2xa );
                buf.append( quote );
                buf.append( lineSeparator );
            }
            if ( controlCount > 5 ) {
                final String ct2ya = formatVector( numberFormat, nub[ 5 ] );
                final String labeled_ct2ya = keyType + "_ctrl_2_ys = " + ct2ya;
                buf.append( labeled_ct2ya );
                buf.append( quote );
                buf.append( lineSeparator );
            }

        }
        return buf.toString();
    }

    private String formatCoordinateArrays(
            final String keyType,
            final NumberFormat numberFormat,
            final double[][][] hull ) {

        final StringBuilder buf = new StringBuilder();

        // Components 0, 1 and 2 of every grid point become keyType_xs, keyType_ys and keyType_zs,
        // each followed by a line separator.
        final String xt = formatArray( keyType + "_xs", numberFormat, hull, 0 );
        buf.append( xt );
        buf.append( lineSeparator );

        final String yt = formatArray( keyType + "_ys", numberFormat, hull, 1 );
        buf.append( yt );
        buf.append( lineSeparator );

        final String zt = formatArray( keyType + "_zs", numberFormat, hull, 2 );
        buf.append( zt );
        buf.append( lineSeparator );
        buf.append( emptyText );
        return buf.toString();
    }

    /**
     * Writes the label, then each row of one component as a nested list. For example, two rows
     * give hull_xs =       [[1,2], then       [3,4] on the next line, then ] alone on a third
     * line. Rows after the first are indented.
     */
    private String formatArray(
            final String label, final NumberFormat numberFormat, final double[][][] hull, int dim ) {
        final StringBuilder buf = new StringBuilder();

        buf.append( label );
        buf.append( " = " );
        buf.append( indentSpaces );
        buf.append( openBracket );
        final double[][] pt_xs = slice( hull, dim );
        final int arraySize = pt_xs.length;

        for ( int i = 0; i < arraySize; i++ ) {
            buf.append( formatVector( numberFormat, pt_xs[ i ] ) );
            if ( i < arraySize - 1 ) {
                buf.append( comma );
            }
            buf.append( lineSeparator );
            if ( i < arraySize - 1 ) {
                buf.append( indentSpaces );
            }
        }
        buf.append( closeBracket );
        buf.append( emptyText );
        return buf.toString();
    }

    /**
     * Works like formatArray, but wraps the nested list in matrix ( ... ), with the opening
     * bracket on its own indented line and a closing parenthesis after the final bracket.
     */
    private String formatMatrix(
            final String label, final NumberFormat numberFormat, final double[][][] hull, int dim ) {
        final StringBuilder buf = new StringBuilder();

        buf.append( label );
        buf.append( " = matrix " );
        buf.append( openParen );
        buf.append( lineSeparator );
        buf.append( indentSpaces );
        buf.append( openBracket );
        final double[][] pt_xs = slice( hull, dim );
        final int arraySize = pt_xs.length;

        for ( int i = 0; i < arraySize; i++ ) {
            buf.append( formatVector( numberFormat, pt_xs[ i ] ) );
            if ( i < arraySize - 1 ) {
                buf.append( comma );
            }
            buf.append( lineSeparator );
            if ( i < arraySize - 1 ) {
                buf.append( indentSpaces );
            }
        }
        buf.append( closeBracket );
        buf.append( closeParen );
        buf.append( emptyText );
        return buf.toString();
    }

    /**
     * Writes the Sage file into the folder.
     *
     * @return true indicates good export
     */
    @Override
    public boolean export() {

        // writeSageFile adds the .sage extension, so baseName is given without it.
        return writeSageFile( folder + "/" + baseName, model );
    }

    /**
     * Gives, for example, [1.5,2,3.333] with no spaces; an empty vector gives [].
     */
    private String formatVector( final NumberFormat numberFormat, final double[] vector ) {

        final StringBuffer buf = new StringBuffer();
        final int cols = vector.length;

        buf.append( openBracket );
        for ( int i = 0; i < cols; i++ ) {
            buf.append( numberFormat.format( vector[ i ] ) );
            if ( i < cols - 1 ) {
                buf.append( comma );
            }
        }
        buf.append( closeBracket );
        return buf.toString();
    }

    private boolean writeSageFile( final String exportFileName, final Board model ) {
        boolean emitOk = true;
        final String fileName = exportFileName + ".sage";
        final CsvOptions config = createOptions( fileName, model );
        try {
            // The Slicer is built straight from the options. Index 0 of its computePaths result
            // becomes outlineT and index 1 becomes outlineB.
            final Slicer s = new Slicer( config );

            double[][][] outlineT = s.computePaths( model ).get( 0 );
            double[][][] outlineB = s.computePaths( model ).get( 1 );

            final String[] columns = columnNames( outlineT );

            final BiCubicSurface2 splineA = s.getSurface();

            // toTriples gives the surface grid, which is written out as hull_xs, hull_ys and
            // hull_zs; the u and v parameter values go on separate lines.
            final double[][][] surface = splineA.toTriples();

            final double[] nu = splineA.getUValues();
            final double[] nv = splineA.getVValues();

            final Curve outlineNub = model.getOutline();
            final Curve topNub = model.getDeck();
            final Curve botNub = model.getBottom();

            emitOk = writeHullFile( fileName, "hull", numberFormat, columns, nu, nv, surface,
                    outlineT, outlineB, outlineNub, topNub, botNub );

            // A false result from writeHullFile is logged as severe; contour errors are logged as
            // warnings in the catch below.
            if ( !emitOk ) {
                ShaperApp.logSevere( new Object[]{
                        "Unable to write to file \"" + fileName + "\""} );
            }
        } catch ( ContourException ce ) {
            ShaperApp.logger.warning( ce.getMessage() );
            emitOk = false;
        }
        final File exportFile = new File( fileName );
        statusMessage = "Wrote Mesh file \"" + exportFile.getName() + "\" into folder " + folder;
        return emitOk;
    }

    /**
     * Works like formatVector but uses parentheses, for example (1,2,3).
     */
    private String formatTuple( final NumberFormat numberFormat, final double[] vector ) {

        final StringBuffer buf = new StringBuffer();
        final int cols = vector.length;

        buf.append( openParen );
        for ( int i = 0; i < cols; i++ ) {
            buf.append( numberFormat.format( vector[ i ] ) );
            if ( i < cols - 1 ) {
                buf.append( comma );
            }
        }
        buf.append( closeParen );
        return buf.toString();
    }

    /**
     * Writes a header row of columnNames. Then, for each row index, it writes the matching row of
     * every double[][] block side by side, all comma separated.
     */
    static boolean writeCsv(
            final String exportFileName,
            final NumberFormat numberFormat,
            final String[] columnNames,
            final double[][]... columns ) {

        final String separator = comma;
        final File exportFile = new File( exportFileName );
        boolean emitOk = true;

        // The delete matters for the check below. File.canWrite is false for a missing file, so
        // the writing branch runs only when the file is absent. If the file still exists and is
        // writable, nothing is written and false is returned.
        if ( exportFile.exists() ) {
            exportFile.delete();
        }
        // ArrayOps.maxRowCount over the blocks sets the number of rows; blocks with fewer rows are
        // padded at the bottom.
        final int nRow = ArrayOps.maxRowCount( columns );

        if ( !exportFile.canWrite() ) {
            try {
                final PrintStream emitter = new PrintStream( exportFile );
                final StringBuilder comment = new StringBuilder();
                final int colCount = columnNames.length;
                for ( int colHead = 0; colHead < colCount; colHead++ ) {
                    comment.append( columnNames[ colHead ] );
                    if ( colHead < colCount - 1 ) {
                        comment.append( separator );
                    }
                }
                emitter.println( comment.toString() );
                final int pathCount = columns.length;

                for ( int srow = 0; srow < nRow; srow++ ) {
                    for ( int pth = 0; pth < pathCount; pth++ ) {
                        final double[][] surf = columns[ pth ];
                        if ( pth > 0 ) {
                            emitter.print( separator );
                        }
                        // empty cells for a short column, one per column
                        if ( srow > surf.length - 1 ) {
                            // Adds one separator fewer than the width of the block's first row.
                            // For example, a block of width 3 that has run out of rows adds two
                            // commas, which together with the block separator give three empty
                            // cells. An empty block adds nothing beyond that separator.
                            final int cols = surf.length > 0 ? surf[ 0 ].length : 0;
                            for ( int k = 1; k < cols; k++ ) {
                                emitter.print( separator );
                            }
                        } else {
                            // Rows may differ in length; each row is written with its own values.
                            final int lenS = surf[ srow ].length;
                            for ( int v = 0; v < lenS; v++ ) {
                                final String pt = numberFormat.format( surf[ srow ][ v ] );
                                emitter.print( pt );
                                if ( v < lenS - 1 ) {
                                    emitter.print( separator );
                                }
                            }
                        }
                    }
                    // new line after each row
                    emitter.println();
                }
                emitter.close();
            } catch ( FileNotFoundException fnfe ) {
                ShaperApp.logger.severe( fnfe.getMessage() );
                emitOk = false;
            }
        } else {
            emitOk = false;
        }
        return emitOk;
    }

    /**
     * Python import lines plus commented load hints, with no trailing line separator, because
     * println adds one.
     */
    private String sageHeader() {

        StringBuilder header = new StringBuilder();
        header.append( "import numpy as np" );
        header.append( lineSeparator );
        header.append( "import matplotlib.pyplot as plt" );
        header.append( lineSeparator );
        header.append( "import scipy.interpolate as si" );
        header.append( lineSeparator );
        header.append( "from sage.plot.bezier_path import BezierPath as bp" );
        header.append( lineSeparator );
        header.append( "from sage.gsl.all import spline" );
        header.append( lineSeparator );
        header.append( "# load_attach_path(\"/Users/example/dir\" " );
        header.append( lineSeparator );
        header.append( "# reset_load_attach_path() " );
        header.append( lineSeparator );
        header.append( "# load(\"file.sage\") " );

        return header.toString();
    }

    private boolean writeHullFile(
            final String exportFileName, final String hullName, final NumberFormat numberFormat,
            final String[] columnNames, final double[] nu, final double[] nv, final double[][][] hull,
            final double[][][] upperSet, final double[][][] lowerSet, final Curve outlineNub,
            final Curve topNub, final Curve bottomNub ) {

        final String separator = comma;
        final File exportFile = new File( exportFileName );
        boolean emitOk = true;

        if ( exportFile.exists() ) {
            exportFile.delete();
        }

        // This uses the same delete-then-canWrite pattern as writeCsv: output is written only when
        // the file does not exist after the delete.
        if ( !exportFile.canWrite() ) {
            try {
                final PrintStream emitter = new PrintStream( exportFile );

                final String head = sageHeader();
                emitter.println( head );

                StringBuilder buf = new StringBuilder();
                buf.append( "column_names : " + hullName + " (" );
                buf.append( openBracket );
                final int colCount = columnNames.length;
                for ( int i = 0; i < colCount; i++ ) {
                    buf.append( quote + columnNames[ i ] + quote );
                    if ( i < colCount - 1 ) {
                        buf.append( separator );
                    }
                }
                buf.append( closeBracket );
                buf.append( closeParen );
                buf.append( emptyText );

                // The u and v lines end with their own separator and are then printed with
                // println, which leaves a blank line after each.
                StringBuilder nuLine = new StringBuilder();
                nuLine.append( "u = " );
                nuLine.append( indentSpaces );
                String nuGrid = formatVector( numberFormat, nu );
                nuLine.append( nuGrid );
                nuLine.append( emptyText );
                nuLine.append( lineSeparator );
                emitter.println( nuLine.toString() );

                StringBuilder nvLine = new StringBuilder();
                nvLine.append( "v = " );
                nvLine.append( indentSpaces );
                String vGrid = formatVector( numberFormat, nv );
                nvLine.append( vGrid );
                nvLine.append( emptyText );
                nvLine.append( lineSeparator );
                emitter.println( nvLine.toString() );

                // Writes the surface arrays first, then the top and bottom path arrays under the
                // top and bottom prefixes.
                final String hullVal = formatCoordinateArrays( "hull", numberFormat, hull );
                emitter.println( hullVal.toString() );

                final String outerVal = formatCoordinateArrays( "top", numberFormat, upperSet );
                emitter.println( outerVal.toString() );

                final String innerVal = formatCoordinateArrays( "bottom", numberFormat, lowerSet );
                emitter.println( innerVal.toString() );

                // extractCoordinates pads each curve to at least three segments before its anchor
                // and handle arrays are printed. The deck curve uses the top prefix and the bottom
                // curve the bottom prefix.
                double[][] outer_nub = extractCoordinates( outlineNub );
                final String nubVal = formatControlPoints( "outline", numberFormat, outer_nub );
                emitter.println( nubVal );

                double[][] top_nub = extractCoordinates( topNub );
                final String topVal = formatControlPoints( "top", numberFormat, top_nub );
                emitter.println( topVal );

                double[][] bot_nub = extractCoordinates( bottomNub );
                final String botVal = formatControlPoints( "bottom", numberFormat, bot_nub );
                emitter.println( botVal );

                emitter.close();

            } catch ( FileNotFoundException fnfe ) {
                ShaperApp.logger.severe( fnfe.getMessage() );
                emitOk = false;
            }
        } else {
            emitOk = false;
        }
        return emitOk;
    }
}
