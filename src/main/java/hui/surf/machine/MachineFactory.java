package hui.surf.machine;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.gcode.Board;
import hui.surf.license.License;
import hui.surf.util.Side;

import java.io.File;
import java.io.IOException;

/**
 * A single shared instance, created on the first call to getInstance.
 */
public class MachineFactory {
    private static MachineFactory instance;

    private MachineFactory() {
    }

    public static MachineFactory getInstance() {
        if (instance == null) {
            instance = new MachineFactory();
        }
        return instance;
    }

    /**
     * Reads the current license on every call instead of caching it. No license counts as
     * NONMACHINE.
     */
    public LicenseType getMachineType() {
        License license = ShaperApp.getLicenseManager().getLicense();
        if (license == null) {
            return LicenseType.NONMACHINE;
        } else {
            return license.getMachineType();
        }
    }

    /**
     * Any licensed machine type counts as connected, whether old, new or advanced old.
     */
    public boolean isConnected() {
        return getMachineType()
                != LicenseType.NONMACHINE;
    }

    public boolean isNewMachine() {
        return getMachineType() == LicenseType.NEW_MACHINE;
    }

    public boolean isOldMachine() {
        return getMachineType() == LicenseType.OLD_MACHINE;
    }

    public boolean isAdvancedOldMachine() {
        return getMachineType() == LicenseType.ADVANCED_OLD_MACHINE;
    }

    /**
     * The G-code of one side of the board, as the machine runs it.
     */
    public ToolpathReader createJob(Board frontBoard, Side side) throws ContourException,
            IOException {

        // File.createTempFile puts the file in the default temporary directory and needs a prefix
        // of at least three characters. The DNC extension keeps the writer from adding its own.
        File file = File.createTempFile("aku", ".dnc");

        CsvOptions settings = createSettings(side);
        settings.withBackMachine(frontBoard);
        // Only this job turns lead-out on. createCutJob keeps whatever newCsvOptions set.
        settings.setUseLeadOut(true);
        return runJob(file, settings);
    }

    /**
     * The cut lines of one side of the board: raw rows of x, cutter y and z, surface y and z.
     */
    public ToolpathReader createCutJob(Board Board, Side side) throws ContourException, IOException {
        File file = File.createTempFile("akushapercutfile", ".dnc");

        CsvOptions settings = createSettings(side);
        settings.withBackMachine(Board);
        settings.setGenerateCsv(true);

        // create Job
        return runJob(file, settings);
    }

    /**
     * The job runs before it is returned, so the caller gets a reader whose output is already
     * written.
     */
    public ToolpathReader runJob(File file, CsvOptions settings)
            throws ContourException,
            IOException {

        ToolpathReader job = new ToolpathReader(file, settings);
        job.run();
        return job;
    }

    /**
     * Starts from the frame's newCsvOptions and overrides only the side.
     */
    public CsvOptions createSettings(Side side) {
        CsvOptions settings = ShaperApp.frame.newCsvOptions();
        settings.setSide(side);
        return settings;
    }

}
