/*
 * Maps version strings to their note lines; a static block fills one entry on class load.
 */
package hui.surf.editor;

import java.util.HashMap;

public class ReleaseNotes {
    public static HashMap<String, String[]> notesByVersion = new HashMap<String, String[]>();
    
    static {
        notesByVersion.put("2.0.0", new String[]{"Make a note of what changed", "Make another note"});
    }
}
