/*
 * Turns numeric icon ids into images loaded from the classpath under images/. getIcon builds a new
 * ImageIcon on each call without caching, and getImage2 unwraps that icon into an AWT Image.
 */
package hui.surf.print;

import java.awt.Image;

import javax.swing.ImageIcon;

import hui.surf.app.ShaperApp;

/**
 * Class used to track resources such as images and their IDs
 */
public class IconResources {


    // images
    public static final int ICON_YOUTUBE = 1000;

    // application icons
	public static final int ICON_BIRD_64 = 1001;
    /**
     * ICON_BIRD_64_ALT loads the same file as ICON_BIRD_64. The ids run from 1000 to 1008, and
     * each one needs a matching case in getIcon.
     */
    public static final int ICON_BIRD_64_ALT = 1002;
    public static final int ICON_BIRD_16 = 1003;
    public static final int ICON_BIRD_32 = 1004;
    public static final int ICON_BIRD_128 = 1005;
    public static final int ICON_BIRD_256 = 1006;
    public static final int ICON_BIRD_512 = 1007;
    public static final int ICON_AKUBIRD_64 = 1008;


    public static ImageIcon getIcon(int inIconID) {
        ImageIcon img = null;
        // Resources resolve through this class's loader, so the paths are relative to the
        // classpath root and take no leading slash.
        ClassLoader loader = IconResources.class.getClassLoader();
        switch (inIconID) {
            case ICON_YOUTUBE:
                img = new ImageIcon(loader.getResource("images/youtube.png"));
                break;
            case ICON_BIRD_64:
                img = new ImageIcon(loader.getResource("images/TheBird64.png"));
                break;
            case ICON_BIRD_64_ALT:
                img = new ImageIcon(loader.getResource("images/TheBird64.png"));
                break;
            case ICON_BIRD_16:
                img = new ImageIcon(loader.getResource("images/TheBird16.png"));
                break;
            case ICON_BIRD_32:
                img = new ImageIcon(loader.getResource("images/TheBird32.png"));
                break;
            case ICON_BIRD_128:
                img = new ImageIcon(loader.getResource("images/TheBird128.png"));
                break;
            case ICON_BIRD_256:
                img = new ImageIcon(loader.getResource("images/TheBird256.png"));
                break;
            case ICON_BIRD_512:
                img = new ImageIcon(loader.getResource("images/TheBird512.png"));
                break;
            case ICON_AKUBIRD_64:
                img = new ImageIcon(loader.getResource("images/akubird_64_64.gif"));
                break;
            // An unknown id logs a warning and leaves img null, so the caller gets null back
            // rather than an exception.
            default: {
                ShaperApp.logger.warning("AkuResources::getImageIcon:: Can't find iconID: " + inIconID);
            }
        }
        return img;
    }

    public static Image getImage2(int inIconID) {
		ImageIcon img = getIcon(inIconID);
		// For an id that getIcon does not know, img is null and this call throws
		// NullPointerException.
		return img.getImage();
	}
}
