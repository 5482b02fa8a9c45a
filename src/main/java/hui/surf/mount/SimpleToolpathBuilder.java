package hui.surf.mount;

/**
 * Marks a builder of simple moves.
 * It has no methods of its own.
 * 
 *
 */
public interface SimpleToolpathBuilder extends ToolpathBuilder {

}
