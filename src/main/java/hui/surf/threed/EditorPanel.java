package hui.surf.threed;

import hui.surf.curve.Outline;

import java.awt.Color;

/**
 * EditorPanel junction allows for different panel UI implementations like heavy weight (JOGL) or 
 * lighter weight (JavaFX)
 * 
 */
public interface EditorPanel  {

  void setColor(Color color);

  /**
   * Set the board rotation angles for display.
   * Requires values ranging from -180 to 180
   */
  void setRotation(float[] degrees);

  /**
   * Sets the slide fraction that the controls panel shows.
   */
  void setSlide(double value);

  /**
   * Access to preview settings model
   */
  PreviewSettings getSettings();

  /**
   * Access to the 3d view controller
   */
  BoardView3D getController();

  /**
   * Set the current mode to display in the status bar
   */
  void setMode(String text);

  void setStatus(String text);

  /**
   * Force reload of the Board if changes made
   */
  void reloadBoard();

  /**
   * Called when the panel becomes visible.
   */
  void onShow();

  /**
   * Called after the preview settings change.
   */
  void onSettingsChanged();

  /**
   * Returns the contour currently selected in the 3D view.
   */
  Outline getSelectedContour();

}
