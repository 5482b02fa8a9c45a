package hui.surf.mount;

import java.util.ArrayList;

/**
 * An enumerated list of all the types of fin mounts or centers that SURF is
 * compatible with.
 * 
 * 
 */
public enum MountType {
	NONE("None", "No Mount Box", true),
	LINE("Line", "No Mount Box", false),
	FUTURES("Futures", "A Futures type 1 mount", true),
	FUTURES_FIN_MOUNT_DEFAULT("Futures", " A Futures Type 1 mount", false),
	FUTURES_FIN_MOUNT_TYPE_1_CENTER("Futures", " A Futures Type 1 center mount", false),
	FUTURES_FIN_MOUNT_TYPE_1_SIDE("Futures_1_Side", " A Futures Type 1 side mount", false),
	FUTURES_1("Futures_", "A Futures type 1 mount",false),
	FCS_1("FCS", "An FCS type 1 mount",false);

	/**
	 * Gets an array of all the enum values
	 * 
	 */
	public static MountType[] getAll() {
		// Returns a fresh array, so callers may reorder or overwrite it.
		return values().clone();
	}

	/**
	 * Parses an enum constant name to a MountType
	 * 
	 * @param nameToParse
	 * @return the MountType with that constant name
	 */
	public static MountType parse(String nameToParse) {
		// Matches the constant name such as FCS_1, not the display name, and throws
		// IllegalArgumentException for an unknown name.
		return Enum.valueOf(MountType.class, nameToParse);
	}

	/**
	 * Gets an array of all the enum values names enabled
	 * 
	 */
	public static String[] getEnabledNames() {
		// The names come out in declaration order, and a name shared by several constants can
		// appear more than once.
		ArrayList<String> toReturn = new ArrayList<String>();
		for (MountType type : getAll())
			if (type.isEnabled())
				toReturn.add((type.getName()));
		return toReturn.toArray(new String[0]);
	}

	/**
	 * Gets an array of all the enum values whose mounts are enabled
	 * 
	 */
	public static MountType[] getEnabled() {
		ArrayList<MountType> toReturn = new ArrayList<MountType>();
		for (MountType type : getAll())
			if (type.isEnabled())
				toReturn.add(type);
		return toReturn.toArray(new MountType[0]);
	}

	/**
	 * Gets an array of all the enum values names
	 * 
	 */
	public static String[] getAllNames() {
		String[] all = new String[getAll().length];
		int i = 0;
		for (MountType type : getAll())
			all[i++] = type.getName();
		return all;
	}

	/**
	 * A quick method to find a MountType value based on its toString
	 * representation
	 * 
	 * @param name
	 *            the give the MountType that has a given name (textual value)
	 * @return the found MountType or null
	 */
	public static MountType findByName(String name) {
		MountType answer = null;
		for (MountType mount : MountType.getAll())
			if (name.equals(mount.name)) {
				answer = mount;
				break;
			}
		return answer;
	}

	// /////////////////////////////////////////////////////////////////
	// PRIVATE ATTRIBUTES

	private String name; // user's text

	/**
	 * The constructor sets the real value; this default is overwritten.
	 */
	private boolean enabled = false;

	@Override
	public String toString() {
		return name;
	}

	/*
	 * Determine if a mount is enabled so that only certain mounts can be
	 * chosen.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Construct a new MountType
	 * 
	 * @param nameToSet
	 *            the mounts name
	 * @param descToSet
	 *            the mounts description
	 * @param enable
	 *            when true makes the mount visible in the GUI choice
	 */
	private MountType(String nameToSet, String descToSet, boolean enable) {
		this.name = nameToSet;
		this.description = descToSet;
		this.enabled = enable;
	}

	/**
	 * Gets the mount's name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return new String(name);
	}

	/**
	 * Gets the mount's description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return new String(description);
	}

	private String description = "";

}
