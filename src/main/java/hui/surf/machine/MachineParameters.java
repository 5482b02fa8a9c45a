/*
 * Holds machine defaults as constants, plus per-instance numeric and boolean settings keyed by
 * ParameterId. The constructor seeds some keys. After that, each getter returns only what was
 * stored earlier through the matching setter. Setters overwrite any earlier value, and the two
 * maps never share entries.
 */
package hui.surf.machine;

import hui.surf.app.PrefKey;

import java.util.HashMap;

public class MachineParameters {

    private LicenseType machineType = LicenseType.NEW_MACHINE;
    public static final double DEFAULT_SAFE_HEIGHT = 32.0;
    public static final double DEFAULT_FEED_RATE = 900.0;
    public static final int DEFAULT_SPINDLE_SPEED = 500;
    public static final double DEFAULT_STEP_OVER = 0.2;
    /**
     * Strut limits come from the preference ranges: each bottom constant is the preference's
     * maximum and each top constant its minimum. They are read when this class is initialised.
     */
    public static final double Z_FIRST_STRUT_BOTTOM = PrefKey.Z_FIRST_STRUT.getMax();
    public static final double DEFAULT_ANGLE = 90.0;
    public static final double Z_SECOND_STRUT_BOTTOM = PrefKey.Z_SECOND_STRUT.getMax();
    public static final double DEFAULT_LEAD_LENGTH = 15.0;
    public static final double DEFAULT_MAX_DEPTH = 300.0;
    public static final int DEFAULT_INDEX = 0;
    public static final double Z_FIRST_STRUT_TOP = PrefKey.Z_FIRST_STRUT.getMin();
    public static final double DEFAULT_RAPID_HEIGHT = 20.0;
    public static final double Z_SECOND_STRUT_TOP = PrefKey.Z_SECOND_STRUT.getMin();
    public static final double MIN_ANGLE = -30.0;
    public static final double MIN_Y_ANGLE = -30.0;
    public static final double MAX_ANGLE = 30.0;
    public static final double MAX_Y_ANGLE = 30.0;
    public static final double DEFAULT_X_OFFSET = 0.0;
    public static final double DEFAULT_CLEARANCE = 32.0;
    public static final double DEFAULT_Y_OFFSET = 0.0;
    public static final double DEFAULT_Z_OFFSET = 0.0;

    /**
     * The maps are separate per value type, so a key set as a double cannot be read as a boolean.
     */
    private HashMap<ParameterId, Double> doubleParameters = new HashMap<ParameterId, Double>();
    private HashMap<ParameterId, Boolean> booleanParameters = new HashMap<ParameterId, Boolean>();

    /**
     * Seeds the cutter diameter and both cut offsets to zero and turns outline and profile cuts
     * on, so these five keys can be read right after construction. AW_ANGLE is not seeded.
     */
    public MachineParameters() {
        setDoubleParameter(ParameterId.CUSTOM_CUTTER_DIAMETER, 0);
        setDoubleParameter(ParameterId.X_CUT_OFFSET, 0);
        setDoubleParameter(ParameterId.Y_CUT_OFFSET, 0);
        setBooleanParameter(ParameterId.ENABLE_OUTLINE_CUTS, true);
        setBooleanParameter(ParameterId.ENABLE_PROFILE_CUTS, true);
    }

    /**
     * A key that was never set throws IllegalArgumentException. For example,
     * getDoubleParameter(AW_ANGLE, 45) throws until setDoubleParameter stores AW_ANGLE.
     * defaultValue only seeds result, and a stored value replaces it.
     */
    public double getDoubleParameter(ParameterId parameterId, double defaultValue) {
        double result = defaultValue;
        if (doubleParameters.containsKey(parameterId)) {
            result = doubleParameters.get(parameterId);
        } else {
            throw new IllegalArgumentException(
                    "No such Machine double parameter id: " + parameterId);
        }
        return result;
    }

    /**
     * Follows the same rule as the double getter, but reads the boolean map.
     */
    public boolean getBooleanParameter(ParameterId parameterId, boolean defaultValue) {
        boolean result = defaultValue;
        if (booleanParameters.containsKey(parameterId)) {
            result = booleanParameters.get(parameterId);
        } else {
            throw new IllegalArgumentException(
                    "No such Machine boolean parameter id: " + parameterId);
        }
        return result;
    }

    public void setDoubleParameter(ParameterId parameterId, double value) {
        doubleParameters.put(parameterId, new Double(value));
    }

    public void setBooleanParameter(ParameterId parameterId, boolean value) {
        booleanParameters.put(parameterId, new Boolean(value));
    }

    public static enum ParameterId {
        AW_ANGLE, X_CUT_OFFSET, Y_CUT_OFFSET, CUSTOM_CUTTER_DIAMETER, ENABLE_OUTLINE_CUTS,
        ENABLE_PROFILE_CUTS;

        /**
         * Callers get their own array, so changing it leaves the enum untouched.
         */
        public static ParameterId[] getValues() {
            return ParameterId.values().clone();
        }

        public static ParameterId parse(String id) {
            return Enum.valueOf(ParameterId.class, id);
        }
    }
}
