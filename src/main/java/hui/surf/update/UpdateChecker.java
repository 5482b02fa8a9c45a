package hui.surf.update;

import hui.surf.app.ShaperApp;
import hui.surf.editor.VersionInfo;
import hui.surf.license.License;
import hui.surf.release.UpdateInfo;
import hui.surf.util.JsonUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Singleton-style checker that fetches the latest release info and notifies observers when the
 * server reports a newer version.
 */
public class UpdateChecker extends Observable
{
    private static UpdateChecker instance;
    private UpdateInfo latest;    // latest update information reported by the server

    /**
     * Lazily creates the shared instance; the check is not synchronized, so two threads calling at
     * once could each create one.
     */
    public static UpdateChecker getInstance()
    {
        if(instance == null)
            instance = new UpdateChecker();
        return instance;
    }

    public UpdateChecker()
    {
        super();
    }

    /**
     * Fetches update info for this platform and user, stores it in latest, and notifies observers
     * only when it is newer than the running version.
     */
    public UpdateInfo checkForUpdate() throws IOException, ParseException
    {
        License license = ShaperApp.getLicenseManager().getCurrentLicense();
        String version = ShaperApp.version;
        // With no license the username parameter is sent empty.
        String username = (license == null) ? "" : license.getUsername();
        // Neither value is URL-encoded, so a username with spaces or ampersands changes the query.
        String path = String.format("/update?version=%s&username=%s", version, username);
        String url = ShaperApp.settings.buildUrl(path);
        JSONObject obj = JsonUtils.parseObject(url);  // may throw ParseException if json is malformed
        // If parsing yields null, latest keeps its previous value and that is returned.
        if(obj != null)
        {
            latest = new UpdateInfo();
            latest.version = (String) obj.get("version");
            latest.summary = (String) obj.get("summary");
            latest.build = (String) obj.get("build");
            if(isUpdateAvailable())
            {
                // setChanged must come first, otherwise notifyObservers does nothing.
                setChanged();
                notifyObservers(latest);
            }
        }
        return latest;
    }

    public UpdateInfo getLatest()
    {
        return latest;
    }

    /**
     * Compares the first three numeric parts of both versions; for example, 2.1.5 becomes 2001005.
     */
    public boolean isUpdateAvailable()
    {
        if(latest==null || latest.version==null)
            return false;
        // The split pattern is a character class, so it splits on '.', '|' and '-'.
        String[] current = ShaperApp.version.split("[\\.|-]");
        String[] update = latest.version.split("[\\.|-]");
        // Versions with fewer than three parts are never reported as updates.
        if(current.length < 3 || update.length < 3)
            return false;
        // Each part must stay below 1000 for the weighting to keep order, and a non-numeric part
        // throws NumberFormatException.
        int major = 1000 * 1000, minor = 1000, patch = 1;
        int currentValue = Integer.parseInt(current[0])*major + Integer.parseInt(current[1])*minor +
            Integer.parseInt(current[2])*patch;
        int updateValue = Integer.parseInt(update[0])*major + Integer.parseInt(update[1])*minor +
            Integer.parseInt(update[2])*patch;
        boolean newer = updateValue > currentValue;

        // In addition to three-part version number comparison, we also compare build numbers if
        // the three-part version numbers match and the update list the build number.
        if(!newer && (updateValue == currentValue) && (latest.build != null))
            newer = Integer.parseInt(VersionInfo.getBuildNumber()) < Integer.parseInt(latest.build);

        // The build number is compared only when the three-part values are equal and the server
        // sent a build.
        if(newer)
            ShaperApp.logInfo("Update Available from Current Version: " + " " + VersionInfo.getFullVersionWithDate() + " to Update Version: " + latest);
        else
            ShaperApp.logInfo("No Update Available . Current Version: " + " " +  VersionInfo.getFullVersionWithDate() + " Update Version: " + latest);
        return newer;
    }

    /**
     * Requires a prior successful check, because latest is dereferenced without a null test.
     */
    public void openDownloadPage()
    {
        String url = latest.getDownloadPage();
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch(Exception e)
        {
            ShaperApp.logExceptionWithMessage(e, "Unable to open url in browser: " + url);
        }
    }

    /**
     * Each call starts a new Timer thread, and the first check runs immediately. The thread is a
     * daemon, so it never keeps the program running after the main window is gone.
     */
    public void scheduleChecks()
    {
        // Schedule update checks to run every 12 hours
        Timer timer = new Timer("update-check", true);
        // 12 hours in milliseconds is 43,200,000, which fits in an int.
        long period = 1000*60*60*12;   // every 12 hours
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // Exceptions are caught here because an uncaught one would cancel the Timer and
                // stop later checks.
                try { UpdateChecker.this.checkForUpdate(); }
                catch(Exception e)
                {
                    ShaperApp.logger.warning("Unable to check for updates: " + e.getLocalizedMessage());
                }
            }
        }, 0, period);
    }

    /**
     * Runs one check, as the scheduled checks do, and prints what the server reported.
     */
    public static void main(String[] _args) throws IOException, ParseException
    {
        UpdateChecker checker = UpdateChecker.getInstance();
        System.out.println(checker.checkForUpdate() + (checker.isUpdateAvailable() ? ": update available" : ": up to date"));
    }

}
