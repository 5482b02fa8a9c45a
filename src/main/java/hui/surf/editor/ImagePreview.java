/*
 * Accessory component for a JFileChooser that shows a thumbnail of the selected file. The
 * chooser's property events set selectedFile, clearing it when the directory changes, and drop the
 * cached preview; loadPreview rebuilds it at once if the component is showing, or else on the next
 * paint. Images wider than 240 pixels are scaled down to that width.
 */
package hui.surf.editor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class ImagePreview extends JComponent
    implements PropertyChangeListener {

    ImageIcon preview = null;
    File selectedFile = null;

    public ImagePreview(JFileChooser fc) {
        setPreferredSize(new Dimension(250, 100));
        // Receives every property change of the chooser; propertyChange acts only on directory and
        // selected-file changes.
        fc.addPropertyChangeListener(this);
    }
    public void loadPreview() {
        if(selectedFile == null) {
          preview = null;
          return;
        }
        ImageIcon icon = new ImageIcon(selectedFile.getPath());
        if (icon != null) {
            if (icon.getIconWidth() > 240) {
                // A height of -1 keeps the aspect ratio, so a 480 by 300 image becomes 240 by 150.
                preview = new ImageIcon(icon.getImage().
                                  getScaledInstance(240, -1, 
                                                Image.SCALE_DEFAULT));
            } else { //no need to miniaturize
                preview = icon;
            }
        }
    }
    public void propertyChange(PropertyChangeEvent e) {
        boolean update = false;
        String prop = e.getPropertyName();

        //If the directory changed, don't show an image.
        
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            selectedFile = null;
            update = true;
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            selectedFile = (File) e.getNewValue();
            update = true;
        }
        //Update the preview accordingly.
        if (update) {
            preview = null;
            if (isShowing()) {
                loadPreview();
                repaint();
            }
        }
    }
    protected void paintComponent(Graphics g) {
        if (preview == null) {
            loadPreview();
        }
        if (preview != null) {
            // Centers the icon, then clamps: in a 250 by 100 area a 240 by 150 preview gets x = 5
            // and y = -25, which is raised to 0, so the image is cut off at the bottom.
            int x = getWidth()/2 - preview.getIconWidth()/2;
            int y = getHeight()/2 - preview.getIconHeight()/2;

            if (y < 0) {
                y = 0;
            }
            if (x < 5) {
                x = 5;
            }
            preview.paintIcon(this, g, x, y);
        }
    }
}
