package de.intarsys.pdf.cos;

import java.util.HashMap;
import java.util.Map;

/**
 * A meta class for a {@link COSObject} type.
 * 
 */
public class MetaClass {
	/**
	 * Keyed by instance class; a second MetaClass for the same class replaces the first.
	 */
	private static Map metaClasses = new HashMap();

	protected final Class instanceClass;

	public MetaClass(Class instanceClass) {
		super();
		this.instanceClass = instanceClass;
		// Registering from the constructor means a static META field only has to be created to
		// become findable through lookup.
		register(this);
	}

	public final Class getInstanceClass() {
		return instanceClass;
	}

	/**
	 * The root class of an inheritance hierarchy.
	 * 
	 * @return the instance class by default.
	 */
	public Class getRootClass() {
		return getInstanceClass();
	}

	/**
	 * Lookup a meta class instance given a {@link COSObject} type.
	 * 
	 * @param instanceClass
	 * @return Returns the MetaClass.
	 */
	public static synchronized MetaClass lookup(Class instanceClass) {
		// instanceClass has to be initialized or else we won't find the
		// MetaClass instance registered
		MetaClass metaClass = (MetaClass) metaClasses.get(instanceClass);
		if (metaClass == null) {
			// preload all Meta classes
			instanceClass.getClasses();
			try {
				// Forcing initialization runs the class's static initializers, which construct and
				// so register its meta class; if none does, null is returned.
				Class.forName(instanceClass.getName());
			} catch (ClassNotFoundException e) {
				//it should be available
			}
			metaClass = (MetaClass) metaClasses.get(instanceClass);
		}
		return metaClass;
	}

	/**
	 * Add a {@link MetaClass} to the global registry and make it reachable via
	 * {@link #lookup(Class)}.
	 * 
	 * @param metaClass
	 */
	private static synchronized void register(MetaClass metaClass) {
		metaClasses.put(metaClass.getInstanceClass(), metaClass);
	}

}
