package hui.surf.threed;

import app.geometry.Vec3;

import hui.surf.curve.CubicBezier;
import scene.Cube;
import app.scene.HandlePrefs;
import scene.PickContext;
import scene.Pickable;
import app.scene.SceneNode;

import java.awt.geom.Point2D;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * A graphic handle showing control point locations for interactive editing
 */
public class ControlPointHandle extends SceneNode {

  private static HandlePrefs prefs = HandlePrefs.getDefault();
    private CubicBezier model = null;
    private BoardView3D.PlaneOrientation plane = null;
    private GLAutoDrawable drawable = null;
    private PointRole role = null;
    private ControlPointHandle mainFollower, control1Follower, control2Follower;
    private Vec3 offset;

    /**
     * Create a new ControlPointHandle
     * @param shape The model the handle controls
     * @param plane The plane orientation
     * @param drawable The GL drawable context
     * @param role The role of control handle within the cubic bezier shape ( main, control1, or control2 )
     * @param offset The offset added to the handle position
     */
    public ControlPointHandle( CubicBezier shape, BoardView3D.PlaneOrientation plane, GLAutoDrawable drawable, PointRole role, Vec3 offset) {
        model = shape;
        this.plane = plane;
        this.role = role;
        this.drawable = drawable;
        this.offset = offset;
        Point2D.Double pos = null;
        // An unknown role leaves pos null, and placeHandle would then throw on pos.x.
        if( role == PointRole.MAIN ) pos = model.getAnchor();
        else if( role == PointRole.CONTROL1 ) pos = model.getFirstHandle();
        else if( role == PointRole.CONTROL2 ) pos = model.getSecondHandle();
        placeHandle( pos, plane, offset );

        // Picking the handle writes its current 3D position back into the curve.
        setPicker( new Pickable() {
            @Override
            public void pick(PickContext context) {
                commitDrag();
            }
        });
    }

    /**
     * Maps a 2D curve point into 3D for the given plane and adds the offset. The normal is the
     * axis the plane leaves out. Because pos is read for every plane, it must not be null. A plane
     * not listed here puts the handle at the origin with a zero normal.
     */
    private void placeHandle( Point2D.Double pos, BoardView3D.PlaneOrientation plane, Vec3 offset ) {

      float i = 0, j = 0, k = 0, x = 0, y = 0, z = 0;
      if( plane == BoardView3D.PlaneOrientation.XY_PLANE ) {
        x = (float) pos.x + offset.getX();
        y = (float) pos.y + offset.getY();
        z = 0 + offset.getZ();
        k = 1;
      }
      else if( plane == BoardView3D.PlaneOrientation.XZ_PLANE ) {
        x = (float) pos.x + offset.getX();
        y = 0 + offset.getY();
        z = (float) pos.y + offset.getZ();
        j = 1;
      }
      else if( plane == BoardView3D.PlaneOrientation.YZ_PLANE ) {
        // In the YZ plane the curve's x runs along world y and its y along world z.
        y = (float) pos.x + offset.getY();
        x = 0 + offset.getX();
        z = (float) pos.y + offset.getZ();
        i = 1;
      }

        setPosition(new Vec3(x,y,z) );
        setNormal( new Vec3(i, j, k) );

      // Each call sets a new Cube shape and rebuilds the node, so moving a handle recreates its
      // geometry.
      setShape(new Cube());
      rebuild();

    }



    /**
     * Only the two control handles are refreshed. The main follower is left out, because the
     * anchor is the point that was just committed.
     */
    private void updateControlFollowers() {
        if (control1Follower != null) control1Follower.refreshPlacement(model.getFirstHandle());
        if (control2Follower != null) control2Follower.refreshPlacement(model.getSecondHandle());
    }

    /**
     * Set the followers of the control point.
     * Specifically the handles may move, so the followers have their positions update when the parent handle is moved.
     * @param mainFollower
     * @param control1Follower
     * @param control2Follower
     */
    public void setFollowers(ControlPointHandle mainFollower, ControlPointHandle control1Follower, ControlPointHandle control2Follower) {
        this.mainFollower = mainFollower;
        this.control1Follower = control1Follower;
        this.control2Follower = control2Follower;
    }

    /**
     * The various type of handles have different roles within a Bezier
     */
    public enum PointRole {
        MAIN,
        CONTROL1,
        CONTROL2;
        /**
         * Return a clone of all point roles.
         */
        public static PointRole[] allValues() {
            return values().clone();
        }

        public static PointRole parse( String text ) {
            return Enum.valueOf(PointRole.class, text) ;
        }

    }


    /**
     * Moves every follower to match the model's current anchor and control handles.
     */
    public void updateFollowers() {
        if( mainFollower != null ) mainFollower.refreshPlacement( model.getAnchor() );
        if( control1Follower != null ) control1Follower.refreshPlacement( model.getFirstHandle() );
        if( control2Follower != null ) control2Follower.refreshPlacement( model.getSecondHandle() );
    }

    /**
     * Reuses the plane and offset given at construction.
     */
    private void refreshPlacement( Point2D.Double pos ) {
        placeHandle(pos, plane, offset);
    }

    /**
     * Push position changes back to the model (curve representation)
     */
    public void commitDrag() {

      Point2D.Double pos = new Point2D.Double();
      Vec3 position = this.getPosition();
      if( plane == BoardView3D.PlaneOrientation.XY_PLANE ) {
        pos.x = position.getX()-offset.getX();
        pos.y = position.getY()-offset.getY();
      }
      else if( plane == BoardView3D.PlaneOrientation.XZ_PLANE ) {
        pos.x = position.getX()-offset.getX();
        pos.y = position.getZ()-offset.getZ();
      }
      else if( plane == BoardView3D.PlaneOrientation.YZ_PLANE ) {
        pos.x = position.getY()-offset.getY();
        pos.y = position.getZ()-offset.getZ();
      }

        // A main handle moves the whole curve by translating to the anchor. The control handles
        // set only their own point.
        if( role == PointRole.MAIN ) model.translateTo(pos); // set the anchor point
        else if( role == PointRole.CONTROL1 ) model.setFirstHandle(pos);
        else if( role == PointRole.CONTROL2 ) model.setSecondHandle(pos);
        // Followers are updated after the model change so they read the new handle positions.
        updateControlFollowers();
    }


}
