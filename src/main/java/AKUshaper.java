/*
 * Names the inherited AkuShaperJavaFX class AKUshaper without adding any members.
 */
import hui.surf.editor.AkuShaperJavaFX;

public class AKUshaper extends AkuShaperJavaFX {
}
