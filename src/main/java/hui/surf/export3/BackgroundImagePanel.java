/*
 * Paints an image loaded from the class path, stretched to the panel's full size, beneath the
 * panel's child components. If loading throws, image stays null and the panel paints as a plain
 * transparent JPanel.
 */
package hui.surf.export3;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/** 
 * Panel with scaled background image.
 */
class BackgroundImagePanel extends JPanel {

    Image image;
    
    public BackgroundImagePanel(String imgPath) {
        super();
        setOpaque(false);
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            image =  new ImageIcon(cl.getResource(imgPath)).getImage();
        } catch (Exception ex) {
            // failure to load image will be ignored.
        }
    }
    @Override
    protected void paintComponent(Graphics g) {
        if (image!=null)
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        // Called after the image is drawn; because the panel is not opaque, it does not fill its
        // background over the image.
        super.paintComponent(g);
    }

 }
