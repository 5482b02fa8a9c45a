package app.scene;

/**
 * Source of the bounds a view frames.
 */
public interface BoundsFactory {

  /**
   * @return new bounds of the current model
   */
  BoundingBox createBounds();
}
