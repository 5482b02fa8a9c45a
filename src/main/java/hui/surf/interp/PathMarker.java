package hui.surf.interp;

/**
 * Has no methods; it only tags a type.
 */
interface PathMarker {
	// Marker interface
}
