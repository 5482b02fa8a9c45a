package app.scene;

import app.geometry.Matrix4;
import app.geometry.Quaternion;
import app.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

import scene.Mesh;
import scene.PickContext;
import scene.Pickable;
import scene.TransformGroup;

/**
 * A shape placed in the scene by a position, a normal and a scale, that reacts when picked. The
 * shape's local +Z axis is turned onto the normal.
 */
public class SceneNode extends TransformGroup implements Pickable {

  /**
   * Defaults give the identity transform: the origin, a normal along +Z (no turn) and unit scale.
   */
  private Vec3 position = new Vec3();
  private Vec3 normal = new Vec3(Vec3.UNIT_Z);
  private Vec3 scale = new Vec3(1.f, 1.f, 1.f);
  private Mesh shape = null;
  private Pickable picker = null;
  /**
   * Kept in the order added; a listener added twice is told twice.
   */
  private List<Pickable> pickListeners = new ArrayList<Pickable>();

  /**
   * @param picker The action of this node when it is picked; it runs before the listeners
   */
  public void setPicker ( Pickable picker ) {
    this.picker = picker;
  }

  /**
   * @param listener Told after the picker whenever this node is picked
   */
  public void addPickListener ( Pickable listener ) {
    pickListeners.add(listener);
  }

  /**
   * Runs the picker, then every listener in the order added.
   */
  public void pick ( PickContext ctx ) {
    // A node without a picker still notifies its listeners.
    if (picker != null) {
      picker.pick(ctx);
    }
    for (Pickable listener : pickListeners) {
      listener.pick(ctx);
    }
  }

  public void setPosition ( Vec3 position ) {
    this.position.set(position);
  }

  public Vec3 getPosition ( ) {
    return new Vec3(position);
  }

  public void setNormal ( Vec3 normal ) {
    this.normal.set(normal);
  }

  public void setScale ( Vec3 scale ) {
    this.scale.set(scale);
  }

  /**
   * Replaces the shape drawn and picked for this node.
   */
  public void setShape ( Mesh shape ) {
    // Detach the old shape first so the group never holds both the old and the new shape.
    if (this.shape != null) {
      removeChild(this.shape);
    }
    this.shape = shape;
    if (shape != null) {
      addChild(shape);
    }
  }

  /**
   * Composes translation, rotation and scale (scaled first, translated last) into this node's
   * transform and applies it to the shape. A zero normal, or one opposite to +Z, leaves the shape
   * unrotated.
   */
  public void rebuild ( ) {
    Matrix4 translation = new Matrix4();
    translation.setIdentity();
    translation.setTranslation(position);

    Matrix4 rotation = new Matrix4();
    rotation.setIdentity();
    new Quaternion(Vec3.UNIT_Z, normal).toMatrix(rotation);

    Matrix4 scaling = new Matrix4();
    scaling.setIdentity();
    scaling.setScale(scale);

    // Reordering these products changes the result, for example by scaling or turning the position
    // itself.
    setTransform(translation.multiply(rotation).multiply(scaling));

    Matrix4 identity = new Matrix4();
    identity.setIdentity();
    applyTransform(identity);
  }
}
