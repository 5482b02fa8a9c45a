package app.scene;

import app.geometry.Vec3;

/**
 * A cube given by its centre and its edge length.
 */
public class BoundingBox {

  private Vec3 center = new Vec3();
  private float size;

  /**
   *  @param center The centre; its components are copied
   */
  public void setCenter ( Vec3 center ) {
    // A new vector on each call, so the box's own centre object is never handed out.
    this.center.set(center);
  }

  public Vec3 getCenter ( ) {
    return new Vec3(center);
  }

  /**
   *  @param size The edge length
   */
  public void setSize ( float size ) {
    this.size = size;
  }

  public float getSize ( ) {
    return size;
  }
}
