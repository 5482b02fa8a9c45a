/*
 * Decides where the application's support folders live on each OS and moves an existing license
 * folder from the home-based default layout into the layout for the current OS. Each layout is a
 * FileList of three folders read by index: base, application (holding the license, README and
 * logs) and library. moveSupportDirectory drives the work: it takes the target layout from
 * locationsForOs and dry-runs its creation with prepareDirectories. If the target has no license
 * and the default folders are readable, it asks the user and calls copyLicenseDir, whose cleanup
 * step removes the old files. An instance built with a FileList uses that list for every OS.
 */
package hui.surf.app;

import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

import hui.surf.util.FileUtils;
import hui.surf.print.ErrorMessages;
import platform.detect.os.Platform2;

public class SupportFolders {

    private static final String confirmLabel = "Confirm";
    private static final String cancelLabel = "Cancel";
    private static final String confirmButtonText = "Confirm";

    public static final String moveErrorTitle = "Error moving support directory";

    public static final String appName = "AkuShaper";
    public static final String osxSupportPath = "Library/Application Support/Aku";
    public static final String appDirName = "AkuShaper";
    public static final String appFolderName = appName;
    public static final String legacyAppName = "AKUshaper";
    public static final String dsStoreFile = ".DS_Store";
    public static final String lockFileSuffix = ".lck";
    public static final String logFileName = "akushaper.log";
    public static final String licenseFileName = "akushaper.license";
    public static final String libDir = "lib";
    public static final String libFolderName = libDir;
    public static final String readmeFileName = "README";
    /**
     * Appended once after all of createFolders' error messages; not final, so other code can
     * replace it.
     */
    public static String mkdirErrorHint = "Ensure folder path elements are writable";
    
    /**
     * Indexes into every location FileList; each layout builder must add the folders in this
     * order.
     */
    private static final int firstDirIndex = 0;  // base folder
    private static final int secondDirIndex = 1; // application folder
    private static final int thirdDirIndex = 2;  // library
    
    /**
     * When non-null, locationsForOs returns this list for every OS code and skips the per-OS
     * builders.
     */
    private FileList overrideLocations = null;
    
    /**
     * Codes returned by detectOs and accepted by locationsForOs. The base isIos returns false, so
     * detectOs yields osIos only from a subclass that overrides it.
     */
    public static final int osUnknown = 0;
    public static final int osOsx = 1;
    public static final int osIos = 2;
    public static final int osWindows = 3;
    public static final int osLinux = 4;
       
    public static void testMoveDialog(String[] argArray) {
        // Shows the move confirmation dialog with sample folders.
        File fromDirectory = new File("From/Dir");
        File toDirectory = new File("To/Dir");
        Object[] options = {confirmLabel, cancelLabel};
 
        String title = "Confirm Move of the AkuShaper support folder";
        String text = ErrorMessages.getLicenseCleanupMessage(ErrorMessages.LICENSE_CLEANUP, 
            fromDirectory.toString(), toDirectory.toString());
        
        int result = JOptionPane.showOptionDialog(null, text ,
                confirmLabel, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        
        // With DEFAULT_OPTION and custom options, showOptionDialog returns the index of the chosen
        // button, so Confirm at index 0 equals YES_OPTION (0). Cancel gives 1, and closing the
        // dialog gives CLOSED_OPTION (-1).
        boolean decision = (result == JOptionPane.YES_OPTION);
        
        System.out.println("Move = " + decision);
    }
    
    /**
     * Create generic object with no overrides.
     */
    public SupportFolders() {
    }
    
    /**
     * Create instance to test with specified OS overrides. Writes to and reads
     * from fixed locations.
     */
    public SupportFolders(final FileList locations) {
        overrideLocations = locations;
    }
    
    /**
     * Stops at the first folder that is missing or unreadable; an empty list counts as readable.
     */
    public boolean filesReadable(FileList files) {
        boolean result = true;
        
        final int n = files.size();
        for (int ii = 0; ii < n; ++ii) {
            final File f = files.get(ii);
            if (!f.exists() || !f.canRead()) {
                result = false;
                break;
            }
        }
        
        return result;
    }

    /**
     * Dry run of folder creation: each folder is checked with FileUtils.describeWriteProblem,
     * stopping at the first problem, and each missing folder is made with mkdirs only to prove it
     * can exist, then deleted again. Returns the problem text, or null when there is none.
     */
    public String prepareDirectories(FileList dirs) {
        StringBuffer buf = new StringBuffer();
        
        Vector<File> markedDirs = new Vector<File>();
        
        final int n = dirs.size();
        for (int ii = 0; ii < n; ++ii) {
            final File f = dirs.get(ii);
            String fail = FileUtils.describeWriteProblem(f);
            if (fail != null) {
                buf.append(fail);
                break;
            } else if (!f.exists()) {
                f.mkdirs(); // as test
                // Inserted at the front so deletion runs deepest first. For a missing [base, app,
                // lib], lib is deleted before app and app before base, because File.delete only
                // removes empty folders.
                markedDirs.add(0, f);
            }
        }
        
        for (File dd : markedDirs) {
            dd.delete();
        }
        
        return buf.length() > 0 ? buf.toString() : null;
    }
    
    /**
     * Ensure folders exist.
     *  
     * @param dirs directory list to create
     * 
     * @return error message string or null if OK
     */
    public String createFolders(FileList dirs) {
        
        StringBuffer buf = new StringBuffer();
        
        final int n = dirs.size();
        for (int ii = 0; ii < n; ++ii) {
            final  File f = dirs.get(ii);
            // exists() is checked first because mkdirs returns false for a folder that already
            // exists; every failing folder is reported, not just the first.
            if (!f.exists() && !f.mkdirs()) {
                buf.append("Error creating folder \"" + f + "\"");
            }
        }
        
        // Length before the hint is added, so the hint is appended only when some folder failed.
        final int nerr = buf.length();
        if (nerr > 0) {
            buf.append(mkdirErrorHint);
        }
        
        return nerr > 0 ? buf.toString() : null;
    }
    
    public File resolveFirstDir(FileList dirs) {
        return FileUtils.asFile( dirs.get(firstDirIndex) );
    }
    
    public File resolveSecondDir(FileList dirs) {
        return FileUtils.asFile( dirs.get(secondDirIndex) );
    }
    
    /**
     * The list must hold at least three entries, or get throws IndexOutOfBoundsException.
     */
    public File resolveThirdDir(FileList dirs) {
        return FileUtils.asFile( dirs.get(thirdDirIndex) );
    }
    
     /**
      * The license, like the README, sits directly in the application folder, entry 1 of the
      * layout.
      */
     public File licenseFile(FileList dirs) {
        
        final File dir = resolveSecondDir(dirs);
        return new File(dir, licenseFileName);
    }
     
    public File readmeFile(FileList dirs) {
        final File dir = resolveSecondDir(dirs);
        return new File(dir, readmeFileName);
    }
     
    /**
     * 
     * @return true if the license file exists
     */
    public boolean licenseExists(FileList dirs) {
        return licenseFile(dirs).exists();
    }
    
    public boolean isIos() {
        return false;
    }
    public boolean isLinux() {
        return Platform2.isLinux();
    }
    public boolean isOsx() {
        return Platform2.isOsx();
    }
    public boolean isWindows() {
        return Platform2.isWindows();
    }

    /**
     * Home-based layout [user.home, user.home/appName, user.home/appName/lib]. The lib entry is
     * derived from entry 1, so the application folder must be added before it.
     */
    public FileList defaultLocations() {
        FileList locationDirs = new FileList();
        
        final String userDirPath = System.getProperty("user.home");
        
        final File rootDir = new File(userDirPath);
        locationDirs.add(rootDir);
        
        final File applicationDir = new File(userDirPath, appName); // AkuShaper
        locationDirs.add(applicationDir);

        final File applicationLibDir = new File(resolveSecondDir(locationDirs), libFolderName); // AkuShaper/lib
        locationDirs.add(applicationLibDir);
            
        return locationDirs;
    }
    
    /**
     * Tests OS X, then iOS, Windows and Linux, and returns the code of the first match, or
     * osUnknown (0) when none match; each branch also prints its result.
     */
    public int detectOs() {
        int result = 0;
        if (isOsx()) {
            result = osOsx;
            System.out.println("Operating System is OSX.");
        } else if (isIos()) {
            System.out.println("Operating System is IOS.");
            result = osIos;
        } else if (isWindows()) {
            System.out.println("Operating System is Windows.");
            result = osWindows;
        } else if (isLinux()) {
            System.out.println("Operating System is Linux.");
            result = osLinux;
        } else {
            System.out.println("Operating System is UNKNOWN.");
        }
        return result;
    }
    
    /**
     * Without an override, osIos maps to null, and Linux and unknown codes get the home layout,
     * which is the same layout moveSupportDirectory copies from.
     */
    public FileList locationsForOs(int os) {
        FileList result = null;
        
        if (overrideLocations != null) {
            result = overrideLocations;
        } else {
        
            switch (os) {
                case SupportFolders.osOsx: result = osxLocations();         break;
                case SupportFolders.osIos:                                  break;
                case SupportFolders.osWindows: result = windowsLocations(); break;
                case SupportFolders.osLinux: result = defaultLocations();   break;
                default: result = defaultLocations(); break;
            }
        }
        
        return result;
    }

    /**
     * Returns a new default layout; fallbackLocations does the same.
     */
    public FileList homeLocations() {
        return defaultLocations();
    }

    public FileList fallbackLocations() {
        return defaultLocations();
    }
    
    /**
     * Layout under user.home/osxSupportPath whose application folder uses legacyAppName, a
     * spelling that differs from appName, with lib below it.
     */
    public FileList osxLocations() {
        FileList locationDirs = new FileList();
        
        final String userDirPath = System.getProperty("user.home");
        
        final File rootDir = new File(userDirPath);
        
        final File sourceDir = new File(rootDir, osxSupportPath);
        locationDirs.add(sourceDir);
        
        final File applicationDir = new File(sourceDir, legacyAppName); // AKUshaper
        locationDirs.add(applicationDir);
        
        final File applicationLibDir = new File(resolveSecondDir(locationDirs), libFolderName); // Aku/AKUshaper/lib
        locationDirs.add(applicationLibDir);
            
        return locationDirs;
    }

    public FileList windowsLocations() {
        FileList locationDirs = new FileList();
        
        final String userDirPath = System.getProperty("user.home");
        
        final File rootDir = new File(userDirPath);
      
        // On Windows, entries 0 and 1 are one folder, user.home/appName, which is also the default
        // layout's application folder. A license already there therefore makes
        // moveSupportDirectory skip the move.
        final File sourceDir = new File(rootDir, appName); // AkuShaper
        locationDirs.add(sourceDir);
        locationDirs.add(sourceDir);  // also serves as application folder
        
        final File applicationLibDir = new File(resolveSecondDir(locationDirs), libFolderName); // AkuShaper/lib
        locationDirs.add(applicationLibDir);
        
        return locationDirs;
    }
    
    /**
     * Copies the license folder of <code>fromLocations</code> into that of <code>toLocations</code>.
     * 
     * @return true if the license folder was copied
     */
    private boolean copyLicenseDir(final FileList toLocations, 
            final FileList fromLocations, final boolean cleanup) {
        
        final File keyLicenseDir = resolveSecondDir(fromLocations);
        File destLicenseDir = resolveSecondDir(toLocations);
        boolean result = false;
        
        final File applicationDir = resolveFirstDir(toLocations);
        boolean newApplicationDirCreated = false;
        
        // applicationDir is entry 0 of the target list; newApplicationDirCreated records whether
        // this call made it, so a failed copy removes only what it created.
        if (!applicationDir.exists()) {
            newApplicationDirCreated = applicationDir.mkdirs();
        }
        
        // Files ending with the lock suffix or named .DS_Store are left out of the copy.
        final String[] excludedSuffixes = {lockFileSuffix, dsStoreFile};
        if (applicationDir.exists()) {
            final boolean overwrite = false;
            
            System.out.println("Copying AkuShaper license directory: " + 
                keyLicenseDir + " to " + destLicenseDir);
            
            result = FileUtils.copyDirectoryFiltered(keyLicenseDir, destLicenseDir,
                excludedSuffixes, overwrite, false);

            if (!result) {
                if (newApplicationDirCreated) {
                    // A base folder that existed before this call is kept even when the copy
                    // fails.
                    FileUtils.deleteRecursively(applicationDir);
                }
            } else {
                if (cleanup) {
                    // Old files are removed only after a successful copy, so a failed copy never
                    // costs the original license.
                    cleanupOldLicenses(fromLocations);
                }
            }
        }
        
        return result;
    }
    
    public void showError(final String title, final String text) {

        JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Removes the old lib folder, license file, README and every file whose name starts with
     * logFileName, which also matches rotated names with a suffix. The application folder is then
     * deleted only if nothing else is left in it.
     */
    private void cleanupOldLicenses(FileList fromLocations) {
        File keyLicenseDir = resolveSecondDir(fromLocations);
        
        final boolean destroyLicenseDir = true;
        
        if (destroyLicenseDir) {
            FileUtils.deleteRecursively(resolveThirdDir(fromLocations)); // lib
            licenseFile(fromLocations).delete(); // license
            readmeFile(fromLocations).delete(); // README
            
            final File[] logs = keyLicenseDir.listFiles();
            for (File ll : logs) {
                if (ll.getName().startsWith(logFileName)) {
                    ll.delete(); // log files
                }
            }
            
            // Clean out residual Mac Ds_Store
            
            File[] remaining = keyLicenseDir.listFiles();
            
            // On OS X a lone .DS_Store would keep the folder from being empty, so it is deleted
            // and the listing taken again before the empty check.
            if (isOsx() && ((remaining.length == 1)) && 
                    remaining[0].getName().equals(dsStoreFile)) {
                remaining[0].delete();
                remaining = keyLicenseDir.listFiles();
            }
            
            if (remaining.length == 0) {
                keyLicenseDir.delete();
            }
        }
    }
    
    public boolean confirmDelete(File keyLicenseDir) {
        final String text = "Delete AkuShaper license and logs from directory " + keyLicenseDir + " ?";
        final String title = "Confirm Deletion of the old AkuShaper licenses";
        
        int retcode = JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION);
        // YES_NO_OPTION returns YES_OPTION (0) for Yes, which equals OK_OPTION, so only Yes gives
        // true; No (1) or closing the dialog (-1) gives false.
        return retcode == JOptionPane.OK_OPTION;
    }
    
    public boolean confirmMove(File keyLicenseDir, File destLicenseDir) {
        
        Object[] options = {confirmLabel, cancelLabel};
        
        final String text = ErrorMessages.getLicenseCleanupMessage(ErrorMessages.LICENSE_CLEANUP, 
            keyLicenseDir.toString(), destLicenseDir.toString());
        
        int result = JOptionPane.showOptionDialog(null, text ,
                confirmButtonText, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        
        // Only the first option, confirmLabel at index 0, matches YES_OPTION; confirmButtonText
        // serves as the dialog title.
        return result == JOptionPane.YES_OPTION;
    }
    
    /**
     * Moves the license folder from the default locations to those of the given OS.
     * @param os operating system code
     * @return directory move status
     */
    public boolean moveSupportDirectory(final int os) {
        
        final boolean deleteAfterCopy = true;
        // Starts true, so the call reports success when no move is needed, for instance when the
        // target already holds a license.
        boolean result = true;
        
        final FileList keyLicenseLocation = locationsForOs(os); // target folders for this OS
        
        final FileList destLicenseLocation = defaultLocations();  // current default folders
        
        // The target is checked for writability before anything is copied; a problem is shown in
        // an error dialog and the call returns false.
        String fail = prepareDirectories(keyLicenseLocation);
        
        if (fail != null) {
            showError(moveErrorTitle, fail);
            result = false;
        } else { 
            // A move is offered only when the target has no license file and all three default
            // folders exist and are readable; otherwise result stays true.
            if (!licenseExists(keyLicenseLocation) && filesReadable(destLicenseLocation)) {
                // Ask before moving the license folder
                if (confirmMove(resolveSecondDir(destLicenseLocation), resolveSecondDir(keyLicenseLocation))) {
                    // Target goes first and source second, matching copyLicenseDir(toLocations,
                    // fromLocations); deleteAfterCopy makes it clean the source after a successful
                    // copy.
                    result = copyLicenseDir(keyLicenseLocation, destLicenseLocation, deleteAfterCopy);
                    System.out.println("Completed moving AkuShaper license directory: Status = " + result);
                } else {
                    result = false;
                }
            }
        }
        
        return result;
    }
    
}
