package hui.surf.resources;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.gcode.Board;
import hui.surf.license.License;
import hui.surf.machine.MachineFactory;
import hui.surf.machine.ToolpathReader;
import hui.surf.util.Side;

import java.io.IOException;

/**
 * What the installed license makes available to the cutting side: the machine, the output style
 * of the cutting files, and the toolpaths the 3D views draw.
 */
public class ResourceRegistry {

	private static ResourceRegistry instance;

	public static synchronized ResourceRegistry getInstance() {
		if (instance == null) {
			instance = new ResourceRegistry();
		}
		return instance;
	}

	private ResourceRegistry() {
	}

	/**
	 * True if the license covers a cutting machine.
	 */
	public boolean isMachineEnabled() {
		// The machine factory's connected state decides this; no license is read here.
		return MachineFactory.getInstance().isConnected();
	}

	/**
	 * Plotter (PLT) code is for the older machines.
	 */
	public boolean isPltEnabled() {
		MachineFactory factory = MachineFactory.getInstance();
		return factory.isOldMachine() || factory.isAdvancedOldMachine();
	}

	/**
	 * Cutting files without comments and optional M-codes, a developer setting of the enabler file.
	 */
	public boolean isMinimalOutput() {
		// False when the flag is not set.
		return ShaperApp.getFlag("MINIMAL_OUTPUT", false);
	}

	/**
	 * True for a current, valid license.
	 */
	public boolean isRegistered() {
		License license = ShaperApp.getLicenseManager().getCurrentLicense();
		// getCurrentLicense already checks the subscription; isValid adds the refresh and system
		// check, as hasFeature does.
		return license != null && license.isValid();
	}

	/**
	 * The cut lines of one side of the board, written by a cut job.
	 */
	public ToolpathReader getCutLines(Board board, Side side) throws ContourException, IOException {
		// Each call goes to MachineFactory for the job. Nothing is cached here, and both methods
		// pass the factory's exceptions through.
		return MachineFactory.getInstance().createCutJob(board, side);
	}

	/**
	 * The toolpath of one side of the board.
	 */
	public ToolpathReader getToolpath(Board board, Side side) throws ContourException, IOException {
		return MachineFactory.getInstance().createJob(board, side);
	}
}
