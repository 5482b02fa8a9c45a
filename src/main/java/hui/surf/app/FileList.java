package hui.surf.app;

import java.io.File;
import java.util.ArrayList;

/**
 * Ordered list of support folders: base folder, application folder
 * and library folder.
 * 
 */
public class FileList extends ArrayList<File> {
}
