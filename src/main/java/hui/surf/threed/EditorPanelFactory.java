package hui.surf.threed;

import hui.surf.app.ShaperApp;
import hui.surf.editor.ShaperFrame2;

/**
 * EditorPanel factory to build a panel with 3d graphics capability.
 */
public class EditorPanelFactory {

    /**
     * Checks through the system class loader. A class that is missing only from another loader
     * will read as absent.
     */
    private static boolean classExists(String clsName) {
        boolean exists = false;
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        try {
            cl.loadClass(clsName);
            exists = true;
        } catch (ClassNotFoundException exc) {
        }
        return exists;
    }

    public static EditorPanel createJavaFxPanel(ShaperFrame2 frame) {
        // The JavaFX panel of the bay package; named in full, as ThreeDEditorPanel here is the JOGL one.
        EditorPanel panel = new hui.surf.bay.ThreeDEditorPanel(frame);
        return panel;
    }

    public static EditorPanel createJoglPanel(ShaperFrame2 frame) {
        EditorPanel panel = new ThreeDEditorPanel(frame);
        return panel;
    }

    /**
     * Create a specific panel implementation based on what classes are available
     * in the Java path
     */
    public static EditorPanel createPanel(ShaperFrame2 frame) {

        EditorPanel panel = null;
        if (isJoglAvailable()) {
            try {
                panel = createJoglPanel(frame);
                ShaperApp.logInfo("Using JOGL ThreeDEditorPanel");
            } catch (RuntimeException | LinkageError exc) {
                // No GL profile, no display or no natives: the tab falls back instead of vanishing.
                ShaperApp.logSevere("Unable to instantiate JOGL ThreeDEditorPanel: " + exc.getMessage());
                // fall back to the JavaFX panel
                panel = createJavaFxPanel(frame);
            }
        }
        else if (isJavaFxAvailable()) {
            panel = createJavaFxPanel(frame);
            ShaperApp.logInfo("Using JavaFX ThreeDEditorPanel");
        }
        else {
            ShaperApp.logInfo("No ThreeDEditorPanel - No 3d graphics classes found.");
        }
        return panel;
    }


    /** check for the JavaFX classes used by the JavaFX panel */
    private static boolean isJavaFxAvailable() {

        String[] clsNames = new String[] {
                "javafx.scene.shape.MeshView",
        };

        // All of the listed classes must be present, and one absence makes the result false.
        boolean available = true;
        for (String name: clsNames) {
            available &= classExists(name);
        }
        return available;
    }


    /**
     * Checks every JOGL class the JOGL panel relies on.
     */
    private static boolean isJoglAvailable() {

        String clsNames[] = new String[] {
            "com.jogamp.opengl.GL2",
            "com.jogamp.opengl.GLAutoDrawable",
            "com.jogamp.opengl.GLCapabilities",
            "com.jogamp.opengl.GLEventListener",
            "com.jogamp.opengl.GLProfile",
            "com.jogamp.opengl.awt.AWTGLAutoDrawable",
            "com.jogamp.opengl.awt.GLCanvas",
            "com.jogamp.opengl.glu.GLU",
            "com.jogamp.opengl.glu.GLUquadric",
            "com.jogamp.opengl.util.gl2.GLUT"
        };

        boolean available = true;

        for( String cls: clsNames ) {
            available &= classExists( cls );
        }
        return available;
    }

}
