/*
 * Loads native libraries for the running platform and sets the menu shortcut modifier.
 * registerPlatformHandlers picks a list resource name for the detected platform and passes it to
 * loadLibraryList. loadLibraryList reads one library path per line from that class-loader
 * resource, or uses defaultLibraryList when the resource is absent, and hands each path to
 * loadLibrary, which calls System.load. loadResourceLibrary instead extracts a bundled library
 * into ShaperApp.libraryDir once and loads it from there. Failures in every path are logged
 * through ShaperApp.logger rather than thrown.
 */
package hui.surf.app;

import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;

import com.jogamp.opengl.GLProfile;

import org.apache.commons.io.IOUtils;

import platform.detect.os.Platform2;
import platform.detect.os.PlatformHandler;

public class NativeLibraryLoader {
    
    /**
     * A list line that starts with this prefix after trimming is skipped as a comment.
     */
    public static final String COMMENT_PREFIX = "#";

    /**
     * Requests the default GL profile before registering the platform handlers, so the library
     * lists are processed after the profile exists; the assert is only evaluated when assertions
     * are enabled.
     */
    public static void testLoader(final String[] argArray) {
        System.out.println("AkuPlatformLoader test");
        
        GLProfile dd = GLProfile.getDefault();
        assert dd != null;
        
        registerPlatformHandlers();
    }
    
    /**
     * Keeps each trimmed line that is non-empty and does not start with COMMENT_PREFIX, then loads
     * the kept paths in file order. Example: the lines "# gl", "", "  /opt/x/libfoo.so  " yield
     * the single path "/opt/x/libfoo.so".
     */
    private static void loadLibraryList(String resourcePath) {
        
        Vector<String> libraryPaths = new Vector<>();
        
        try {
            final InputStream listStream = ShaperApp.classLoader.getResourceAsStream(resourcePath);
            // A null stream means the resource is missing, so the built-in list is used; for any
            // name other than the two Windows list names that list is empty and nothing is loaded.
            if (listStream != null) {

                ShaperApp.logger.info("Reading dynamic library list from : " + resourcePath);
                
                // Scanner does not throw IOException while reading; a read error simply ends the
                // loop early.
                Scanner scanner = new Scanner(listStream);
                while (scanner.hasNextLine()) {
                    final String line = scanner.nextLine().trim();
                    if (!line.startsWith(COMMENT_PREFIX) && line.length() > 0) {
                        libraryPaths.add(line);
                    }
                }
                scanner.close();
                listStream.close();
            } else {
                ShaperApp.logger.warning("Unable to read dynamic libary list from resource file \"" + resourcePath + "\"");
                libraryPaths = defaultLibraryList(resourcePath);
            }
         } catch (IOException ex) {
                ShaperApp.logger.warning("Unable to open resource file listing required dynamic libraries: " + resourcePath);
         }
        
        // Each path is tried in list order; a failure is logged inside loadLibrary and does not
        // stop the remaining paths.
        for (String libPath : libraryPaths) {
            loadLibrary(libPath);
        }
    }
    
    /**
     * Fallback for a missing list resource: only the exact names windows32.libs and windows64.libs
     * produce entries, eight DLL paths each under windows-i586 or windows-amd64, and any other
     * name logs a warning and returns an empty vector.
     */
    private static Vector<String> defaultLibraryList(String resourcePath) {
        
        Vector<String> libraryPaths = new Vector<>();
        
        if (resourcePath.equals("windows32.libs")) {
            String[] paths = {
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\gluegen-rt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\jogl_cg.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\jogl_desktop.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\jogl_mobile.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\nativewindow_awt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\nativewindow_win32.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\newt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-i586\\soft_oal.dll"
            };
            for (String libraryPath : paths) {
                libraryPaths.add(libraryPath);
            }
        } else if (resourcePath.equals("windows64.libs")) {
            String[] paths = {
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\gluegen-rt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\jogl_cg.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\jogl_desktop.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\jogl_mobile.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\nativewindow_awt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\nativewindow_win32.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\newt.dll",
                "C:\\Program Files (x86)\\Aku Shaper\\windows-amd64\\soft_oal.dll"
            };
            for (String libraryPath : paths) {
                libraryPaths.add(libraryPath);
            }
        } else {
            ShaperApp.logger.warning("Unable to load libraries: Unrecognized dyanmic library list name : \"" + resourcePath + "\"");
        }
        
        return libraryPaths;
    }
    
    /**
     * Load using absolute path.
     * 
     * @param libraryPath full path to library for loading using System.load()
     */
    private static void loadLibrary(String libraryPath) {
        File lib = new File(libraryPath);
            
        // A missing file is only warned about. getAbsolutePath is used because System.load needs
        // an absolute path; a relative list entry resolves against the working directory.
        if (lib.exists()) {
            try {
                System.load(lib.getAbsolutePath());

                ShaperApp.logger.info("Loaded library: " + lib.getAbsolutePath());

            } catch (UnsatisfiedLinkError e) {
                ShaperApp.logger.log(Level.SEVERE, "Unable to load native library: "
                        + lib.getAbsolutePath(), e);
            }
        } else {
            ShaperApp.logger.warning("Cannot locate dyanmic load library : " + lib);
        }        
    }
    
    /**
     * The target file name is the last element of the resource path; for example
     * "natives/linux/libfoo.so" becomes libraryDir/libfoo.so. A file already there is loaded as it
     * is, without extracting again.
     */
    private static void loadResourceLibrary(final String resourcePath) {
        ShaperApp.logger.fine("Loading resource library : " + resourcePath);
        final File relativePath = new File(resourcePath);
        final File nativeLibraryFile = new File(ShaperApp.libraryDir, relativePath.getName());
        if (!nativeLibraryFile.exists()) {
            // Extract the library from the resources into the library folder
            try {
                final InputStream nativeLibraryStream = ShaperApp.openResource(resourcePath);
                if (nativeLibraryStream != null) {
                    final FileOutputStream nativeLibraryOutputStream = new FileOutputStream(nativeLibraryFile);
                    IOUtils.copy(nativeLibraryStream, nativeLibraryOutputStream);
                    IOUtils.closeQuietly(nativeLibraryStream);
                    IOUtils.closeQuietly(nativeLibraryOutputStream);
                } else {
                    ShaperApp.logger.severe("Unable to open library resource: " + resourcePath);
                }
            } catch (IOException ex) {
                ShaperApp.logger.severe("Unable to copy library: " + resourcePath + " to " + nativeLibraryFile.getAbsolutePath());
            }
        }
        // Tested again instead of using an else, so a file extracted just above is loaded in the
        // same call; if extraction failed, nothing is loaded.
        if (nativeLibraryFile.exists()) {
            try {
                ShaperApp.logger.info("Loading " + nativeLibraryFile.getAbsolutePath());
                System.load(nativeLibraryFile.getAbsolutePath());

            } catch (UnsatisfiedLinkError e) {
                ShaperApp.logger.log(Level.SEVERE, "Unable to load native library: "
                        + nativeLibraryFile.getAbsolutePath(), e);
            }
        }
    }
    
    /**
     * Only sets ShaperApp.menuShortcutMask through setPlatformLevel; no library is loaded here.
     */
    public static void loadPlatformLibraries() {
        setPlatformLevel();
    }
    
    private static void setPlatformLevel() {
        // Menu accelerators use Command on OS X and Control on every other platform.
        ShaperApp.menuShortcutMask = Platform2.isOsx() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
    }
    
    /**
     * Load native libraries at runtime.
     */
    private static void registerPlatformHandlers() {
        
        // Each platform callback maps to its own list resource name and ignores the remainder
        // argument; the unsupported case only logs. The handlers are passed to Platform2.dispatch
        // below.
        PlatformHandler handlers = new PlatformHandler() {

            @Override
            public void onUnsupported(String osName, String arch, String remainder) {
                ShaperApp.logger.severe("System is not supported");
            }

            @Override
            public void onOsx(String remainder) {
                loadLibraryList("mac.libs");
            }

            @Override
            public void onWindows32(String remainder) {
                loadLibraryList("windows32.libs");
            }

            @Override
            public void onWindows64(String remainder) {
                loadLibraryList("windows64.libs");
            }

            @Override
            public void onLinux32(String remainder) {
                loadLibraryList("linux32.libs");
            }

            @Override
            public void onLinux64(String remainder) {
                loadLibraryList("linux64.libs");
            }
    };

    ShaperApp.logger.info("System identified as " + Platform2.describe());

    final String dataModel = System.getProperty("sun.arch.data.model");
    final String architecture = System.getProperty("os.arch");

    Platform2.dispatch(handlers);
    
}

}
