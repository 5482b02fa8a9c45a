/*
 * Lists the machine setting fields of an MSS, each pairing a display label with an optional
 * preference key. Constants built with the one-argument constructor, such as MssGroups, Name and
 * TailStopZ, have no key, so getKey returns null for them. fromName finds a constant by its Java
 * name and fromLabel by its label. toString returns the label, so lists and combo boxes show the
 * label.
 */
package hui.surf.editor.settings;

import hui.surf.app.PrefKey;

public enum MssField {

	AlignmentCuts("Alignment-Cuts", "alignmentCuts"),
	FinCuts("Fin-Cuts", "finCuts"),
	FlipAssistStrut1Offset("Flip-Assist-Strut-1-Offset-Cuts",
			"flipAssistStrut1Offset"),
	FlipAssistStrut2Offset("Flip-Assist-Strut-2-Offset-Cuts",
			"flipAssistStrut2Offset"),
	AngelWingAngle("Angel-Wing-Angle", PrefKey.ANGEL_WING_ANGLE.getKey()),
	AngelWingDistance("Angel-Wing-Distance",
			PrefKey.ANGEL_WING_DISTANCE.getKey()),
	MachineFileDirectory("Machine-File-Directory", "machOutputFolder"),
	MachineLength("Machine-Length", "MachLength"),
	MssFileFormatVersion("MssExportFileFormatVersion"),
	MssGroups("MSS-Groups"),
	MssNames("MSS-Names"),
	MssValues("MSS-Values"),
	Name("Name"),
	SafetyAngle("Safety-Angle", "safetyAngle"),
	Strut1X("Strut-1-X", "xFirstStrut"),
	Strut1Z("Strut-1-Z", "zFirstStrut"),
	Strut2X("Strut-2-X", "xSecondStrut"),
	Strut2Z("Strut-2-Z", "zSecondStrut"),
	TailStopX("TailStop-X", "xTailStop"),
	TailStopZ("TailStop-Z"),
	CutterDiameter("Cutter-Diameter", "cutterDiam"),
	CutterThickness("Cutter-Thickness", "cutterThickness"),
	DoubleCutStringer("Double-Cut-Stringer",
			PrefKey.DOUBLE_CUT_STRINGER.getKey()),
	ZHome("Z-Home", "zHome"),
	TopCuts("Top-Cuts", "topCuts"),
	BotCuts("Bottom-Cuts", "botCuts"),
	TopRailCuts("Top-Rail-Cuts", "shoulderCuts"),
	BottomRailCuts("Bottom-Rail-Cuts", "botRailCuts"),
	TopRailAngle("Top-Rail-Angle", "topShAngle"),
	BottomRailAngle("Bottom-Rail-Angle", "botRailAngle"),
	GeneralSpeed("General-Speed", "generalSpeed"),
	ToTailSpeed("To-Tail-Speed", "toTailSpeed"),
	StringerTopSpeed("Stringer-Top-Speed", "stringerTopSpeed"),
	StringerBottomSpeed("Stringer-Bottom-Speed", "stringerBotSpeed"),
	RailSpeed("Rail-Speed", "railSpeed"),
	RailStartAngle("Rail-Start-Angle", "railStartAngle"),
	NoseAngelWings("Nose-Angel-Wings", "noseAngelWings"),
	TailAngelWings("Tail-Angel-Wings", "tailAngelWings"),
	FirstActuatorX("First-Actuator-X", "firstActuatorX"),
	SecondAcutatorX("SecondActuator-X", "secondActuatorX"),
	ThirdActuatorX("Third-Actuator-X", "thirdActuatorX"),
	ExtraThickness("Extra-Thickness", "extraThickness"),
	MaxAngelWingX("Max-Angel-Wing-X", PrefKey.ANGLE_WING_MAX_X.getKey()),
	HardRail("Hard-Rail", PrefKey.HARD_RAIL_SLICE.getKey());

	/**
	 * Returns a copy of the constants in declaration order, so changing the returned array leaves
	 * the enum untouched.
	 */
	public static MssField[] getAll() {
		return MssField.values().clone();
	}

	/**
	 * Matches the constant name, not the label: fromName("TailStopZ") works, while
	 * fromName("TailStop-Z") throws IllegalArgumentException as Enum.valueOf does for any unknown
	 * name, and a null name throws NullPointerException.
	 */
	public static MssField fromName(String name) {

		return MssField.valueOf(MssField.class, name);
	}

	private String label;

	/**
	 * Stays null for constants made with the label-only constructor.
	 */
	private String key;

	MssField(String label, String key) {
		this.label = label;
		this.key = key;
	}

	MssField(String label) {
		this.label = label;
	}

	public String getLabel() {
		return new String(label);
	}

	public String getKey() {
		return key != null ? new String(key) : null;
	}

	@Override
	public String toString() {
		return this.getLabel();
	}

	/**
	 * Scans the constants in declaration order and returns the first whose label equals the
	 * argument exactly, case included. For example, fromLabel("Bottom-Cuts") returns BotCuts. No
	 * match, or a null label, gives null rather than an exception.
	 */
	public static MssField fromLabel(String label) {
		MssField[] fields = MssField.getAll();
		MssField result = null;
		for (MssField field : fields) {
			if (field.getLabel().equals(label)) {
				result = field;
				break;
			}
		}
		return result;
	}
}
