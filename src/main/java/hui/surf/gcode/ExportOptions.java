package hui.surf.gcode;

import java.util.Properties;

public class ExportOptions {

    /**
     * Constructs ExportOptions with a path, a board and a boolean value.
     */
    public ExportOptions( final String path, final Board model, final boolean bool ) {
        // The second flag is passed as false.
        this( path, model, bool, false );
    }

    /**
     * Constructs ExportOptions with a path, a board and boolean values.
     */
    public ExportOptions(
            final String path, final Board model, final boolean bool1, final boolean bool2 ) {

    }

    /**
     * Constructs ExportOptions with a path, a board and boolean values.
     */
    public ExportOptions(
            final String path, final Board model, final boolean bool1, final boolean bool2,
            final boolean bool3 ) {

    }

    /**
     * Constructs ExportOptions with a path, a board and boolean values.
     */
    public ExportOptions(
            final String path, final Board model, final boolean bool1, final boolean bool2,
            final boolean bool3, final boolean bool4 ) {
    }

    /**
     * Constructs ExportOptions with a path, a board and boolean values.
     */
    public ExportOptions(
            final String path, final Board model, final boolean bool1, final boolean bool2,
            final boolean bool3, final boolean bool4, final boolean bool5 ) {
    }

    /**
     * Always returns null, so callers must handle a missing result.
     */
    public static String findResource( final Properties properties, final ClassLoader classLoader ) {
        return null;
    }

    /**
     * Always returns 0.
     */
    public static int getMode() {
        return 0;
    }

    public static String getHomeDir() {
        return null;
    }

    public static String getDefaultPath() {
        return null;
    }

    public void setEnabled( boolean b ) {
    }

    public void setVisible( boolean b ) {
    }
}
