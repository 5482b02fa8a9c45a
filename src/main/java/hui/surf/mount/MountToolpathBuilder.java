package hui.surf.mount;

/**
 * Marks a builder that cuts a mount.
 * It has no methods of its own.
 * 
 *
 */
public interface MountToolpathBuilder extends ToolpathBuilder {

}
