/*
 * Exports a board's cutter-center paths as two DNC files, one for the top of the hull and one for
 * the bottom. export joins folder and file name into a base path. writeHullFiles builds fixed
 * options, gets a Slicer from WriterFactory, and splits the slicer's single path list into a top
 * group and a bottom group using the board's cut counts. Each group goes to its own writer chosen
 * by openOutput: setup first, then an optional licensed header, then every path wrapped in
 * numbered start and end markers. A direction flag shared by both loops reverses every other path
 * in place, and the outcome is kept in resultMessage for getMessage.
 */
package hui.surf.gcode;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.machine.CsvOptions;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DncHullWriter implements Exporter {

    private Board model;
    private String fileName;
    private String folder = "."; // current default
    /**
     * Empty until export runs; after that it holds the success or error text that getMessage
     * returns.
     */
    private String resultMessage = "";

    public DncHullWriter( final Board model, final String fileName, final String folder ) {
        this.model = model;
        this.folder = folder;
        this.fileName = fileName;
    }

    @Override
    public boolean export() {
        // writeHullFiles adds the suffixes _hull_top.dnc and _hull_bot.dnc to this base path, so
        // folder a and name b give a/b_hull_top.dnc and a/b_hull_bot.dnc.
        final String fullName = folder + "/" + fileName;
        boolean successOk = true;

        try {
            successOk = writeHullFiles( fullName, model );
        } catch ( ContourException ce ) {
            successOk = false;
            resultMessage = "Unable to create output: " + fullName + " Bad Contours: " +
                    ce.getLocalizedMessage();
        }
        return successOk;
    }

    /**
     * Status of interaction with file
     *
     * @return service message to be used for user report
     */
    @Override
    public String getMessage() {
        return resultMessage;
    }


    private boolean writeHullFiles( final String fileNameBase, final Board model )
            throws ContourException {

        final CsvOptions config = createOptions( fileNameBase, model );
        final OutputFormat fileType = config.getInputType();
        boolean allEmitOk = true;
        try {
            // The sink that WriterFactory builds for these options must be a Slicer, because it is
            // cast and then used for the paths, the setup and the headers.
            final CodeSink sink = WriterFactory.create( config );
            final ShapeType shapeType = ShapeType.byName( model.getControllerName() );
            final Slicer slicer = (Slicer) sink;
            final List<List<double[]>> allComponentPathsList =
                    slicer.getPaths( PathComponent.CUTTER_CENTER_POINTS ).getPaths();
            // With 10 slices and 3 rails, the top has 14 paths at indices 0 to 13, and the bottom
            // paths start at index 14. The list must hold at least topPathCount + bottomPathCount paths.
            final int topPathCount = model.getTopCuts() + model.getTopShoulderCuts() + 1; // top paths
            final int bottomPathCount = model.getBottomCuts() + model.getBotRailCuts() + 1; // bottom paths
            // This one licence flag decides whether the header is written, in both files.
            final boolean writeEnabled = ShaperApp.isLicensed( FeatureFlag.DNC_COMMENTS );

            boolean doLeads = true;
            // alternates the direction of consecutive paths
            int rev = 1;
            // ---------------
            final File topExportFile = new File( fileNameBase + "_hull_top.dnc" );
            final GCodeWriter topGCodeWriter = openOutput( fileType, topExportFile );
            // The top file is set up with doLeads true; the bottom file below is set up with
            // false.
            slicer.writeSetup( topGCodeWriter, topExportFile, doLeads, this.model, shapeType );
            //header
            if ( writeEnabled ) {
                String header = slicer.buildHeader( topExportFile, doLeads, this.model );
                topGCodeWriter.writeHeader( header );
            }
            // The path points are written after this endProgram call, so the writer's program end
            // comes before any Start_Path marker.
            topGCodeWriter.endProgram();
            // path comments count from 0 for top
            for ( int iPath = 0; iPath < topPathCount; iPath++ ) {
                final List<double[]> path = allComponentPathsList.get( iPath + 0 );
                if ( rev == 0 ) {
                    // This reverses the list object held in allComponentPathsList in place.
                    // Because rev is not reset between files, 14 top paths (an even count) leave
                    // the first bottom path unreversed, while 15 would reverse it.
                    Collections.reverse( path );
                }
                writePath( topGCodeWriter, iPath, writeEnabled, path );
                rev = rev == 0 ? 1 : 0;
            }
            topGCodeWriter.close();
            //
            doLeads = false;
            // ---------------
            final File bottomExportFile = new File( fileNameBase + "_hull_bot.dnc" );
            final GCodeWriter botGCodeWriter = openOutput( fileType, bottomExportFile );
            slicer.writeSetup( botGCodeWriter, bottomExportFile, doLeads, this.model, shapeType );
            //header
            if ( writeEnabled ) {
                final String header = slicer.buildHeader( bottomExportFile, doLeads, this.model );
                botGCodeWriter.writeHeader( header );
            }
            botGCodeWriter.endProgram();

            // bottom paths are written in reverse order
            final List<List<double[]>> bottomOutlinePaths = new ArrayList<List<double[]>>( bottomPathCount );
            for ( int iPath = 0; iPath < bottomPathCount; iPath++ ) {
                // Bottom paths are read from after the top block. For example, with 14 top and 5
                // bottom paths this copies indices 14 to 18, and the reverse below makes index 18
                // the first one written.
                final List<double[]> path = allComponentPathsList.get( iPath + topPathCount );
                bottomOutlinePaths.add( path );
            }
            Collections.reverse( bottomOutlinePaths );

            for ( int iPath = 0; iPath < bottomPathCount; iPath++ ) {
                final List<double[]> path = bottomOutlinePaths.get( iPath );
                if ( rev == 0 ) {
                    Collections.reverse( path );
                }
                // Marker numbers follow write order after the top count, so in that example the
                // path from index 18 is labelled #14 and the one from index 14 is labelled #18.
                writePath( botGCodeWriter, topPathCount + iPath, writeEnabled, path );
                rev = rev == 0 ? 1 : 0;
            }
            botGCodeWriter.close();
            resultMessage = "Wrote 2 Hull dnc files to " + folder;
        } catch ( IOException eio ) {
            String errMsg = eio.getMessage();
            resultMessage = "Error Writing 2 Hull dnc files to " + folder + ". " + errMsg;
            allEmitOk = false;
        }
        return allEmitOk;
    }

    /**
     * Writes one path between start and end markers.
     */
    private void writePath(
            GCodeWriter writer, final int pathNumber, final boolean writeEnabled,
            final List<double[]> path ) {

        // Markers are written through writeHeader and every point through rapidTo; an empty path
        // still gets both markers.
        writer.writeHeader( "Start_Path #" + pathNumber );
        final int pathSize = path.size();
        for ( int p = 0; p < pathSize; p++ ) {
            final double[] xyz = path.get( p );
            writer.rapidTo( xyz );
        } // points

        writer.writeHeader( "End_Path #" + pathNumber );
    }

    private GCodeWriter openOutput( final OutputFormat fileType, final File gOutFile )
            throws IOException {
        final GCodeWriter gCodeWriter;

        // The format only matters when SELECT_CUTTING_FILE_OUTPUT is licensed. CSV_FILE then gives
        // a CsvBoardWriter, and GCODE_FILE gives a BoxIntersectionChecker if the registry reports
        // registration or a DncWriter if not. Every other case gets a DncWriter.
        if ( ShaperApp.isLicensed( FeatureFlag.SELECT_CUTTING_FILE_OUTPUT ) ) {
            if ( fileType.equals( OutputFormat.CSV_FILE ) ) {
                gCodeWriter = new CsvBoardWriter( gOutFile );
            } else if ( fileType.equals( OutputFormat.GCODE_FILE ) ) {

                if ( ShaperApp.registry.isRegistered() ) {
                    gCodeWriter = new BoxIntersectionChecker( gOutFile );
                } else {
                    gCodeWriter = new DncWriter( gOutFile );
                }
            } else {
                gCodeWriter = new DncWriter( gOutFile );
            }
        } else {
            gCodeWriter = new DncWriter( gOutFile );
        }
        return gCodeWriter;
    }

    private CsvOptions createOptions( final String fileName, final Board model ) {
        boolean outerFirst = false;
        boolean doLeads = false;
        boolean twoSides = false;
        boolean doOptimize = true;
        boolean doReverse = true;
        final OutputFormat outputFormat = OutputFormat.NULL_FILE; // NOT a File

        // The settings are fixed: outlines not first, no lead-in, one side, optimized and reversed
        // cuts, the machine taken from the board, and NULL_FILE as the input type that
        // writeHullFiles later passes to openOutput.
        return new CsvOptions().setFileName( fileName ).withBackMachine( model )
                .setOutlinesFirst( outerFirst ).setUseLeadIn( doLeads ).setTwoSided( twoSides )
                .setOptimizePath( doOptimize ).setInputType( outputFormat )
                .setReverseCut( doReverse );
    }

}
