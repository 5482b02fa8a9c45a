/*
 * Builds a JavaFX 3D SubScene where model nodes are viewed through a perspective camera with point
 * and ambient lighting, and lets mouse input and presets steer the camera. Models go into
 * nodeGroup, which is wrapped by rotatingGroup so a repeating timeline can spin them about the Y
 * axis. The camera and its point light live in cameraGroup, positioned first by the orientation
 * affine and then by the translation. Drag, scroll and view presets all write to those two shared
 * transforms, and the constructor runs initScene before createSubScene because the second attaches
 * what the first creates.
 */
package hui.surf.bay;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

public class SceneViewer {
	public static final int CODE_ZERO = 0;
	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	
	/**
	 * Horizontal field of view in degrees, since initScene turns vertical mode off;
	 * setZoomDistance reads this field, while fitDistance reads the camera's value.
	 */
	private double fieldOfView = 44.0;
	private AmbientLight ambientLight = null;
	private PerspectiveCamera camera = null;
	private PointLight pointLight = null;
	private double modelSize = 0.0;
	/**
	 * Scene coordinates from the last press or drag, used as the anchor for the next drag delta.
	 */
	private double lastMouseX = 0.0;
	private double lastMouseY = 0.0;
	private SubScene subScene = null;
	
	private BoundingBox modelBounds = null;
	private Group nodeGroup = null;
	/**
	 * Rotation about Y through the origin, animated by spinTimeline and applied to rotatingGroup
	 * so the models turn as one while the camera stays put.
	 */
	private Rotate spinRotate = null;
	private Group rotatingGroup = null;
	private Timeline spinTimeline = null;
	private RotateTransition [] spinTransitions = null;
	private Group cameraGroup = null;
	/**
	 * cameraGroup applies orientation before translation, so translation moves the camera along
	 * its own rotated axes; negative Z backs it away from the origin.
	 */
	private Affine orientation = new Affine();
	private Translate translation = new Translate();
	
	/**
	 * The constructor - simply build a JavaFX3D SubScene
	 */
	public SceneViewer() {
		// Build a new scene with 3D geometry 
		initScene();
		// initScene has to come first, because the subscene uses the camera, groups and ambient
		// light that it creates.
		createSubScene(800.0, 800.0, SceneAntialiasing.BALANCED);
	}
	
	/**
	 * Add a TriangleMesh to this SceneViewer
	 * @param mesh
	 */
	public void addMesh(TriangleMesh mesh) {	
		addNode(new MeshView(mesh));
	}
	
	/**
	 * Add a MeshView to this SceneViewer
	 * @param meshView
	 */
	public void addMeshView(MeshView meshView) {	
		addNode(meshView);
	}

	/**
	 * Add a Node to this SceneViewer
	 * @param node
	 */
	public void addNode(Node node) {		
		// Adding a node that is already a child makes the children list throw
		// IllegalArgumentException; a node that belongs to another parent is moved out of that
		// parent.
		nodeGroup.getChildren().add(node);
	}
	
	/**
	 * Get the bounds of this Node in local and parent coordinates
	 * @param node
	 */
	public void readBounds(Node node) {
		Bounds nodeLocalBounds = node.getBoundsInLocal();
		Bounds nodeParentBounds = node.getBoundsInParent();
	}
	
	/**
	 * Get the translated position of this Node
	 * @param name
	 * @param node
	 */
	public void readTranslation(String name, Node node){
		double xT = node.getTranslateX();
		double yT = node.getTranslateY();
		double zT = node.getTranslateZ();
	}
	
	/**
	 * Move the specified Node to a relative translated position
	 * @param node
	 * @param dx
	 * @param dy
	 * @param dz
	 * @param rAngle
	 */
	public void moveNode(Node node, double dx, double dy, double dz, double rAngle) {
		double xT = node.getTranslateX();
		double yT = node.getTranslateY();
		double zT = node.getTranslateZ();
		 xT += dx;
		 yT += dy;
		 // Offsets are added to the current translation. Example: translateX 3 with dx 2 becomes
		 // 5.
		 zT += dz;
		 node.setTranslateX(xT);
		 node.setTranslateY(yT);
		 node.setTranslateZ(zT);
	}

	/**
	 * Set the specified Node to the origin (center of scene)
	 * @param node
	 */
	public void centerNode(Node node) {
		Bounds nodeBounds = node.getBoundsInParent();
		// Subtracts the midpoint of the bounds in parent on each axis. Example: minY -6 and maxY 2
		// give a midpoint of -2, so translateY grows by 2 and the box spans -4 to 4.
		node.setTranslateX(node.getTranslateX() - ((nodeBounds.getMaxX()-nodeBounds.getMinX())/2.0+nodeBounds.getMinX()));
		node.setTranslateY(node.getTranslateY() - ((nodeBounds.getMaxY()-nodeBounds.getMinY())/2.0+nodeBounds.getMinY()));
		node.setTranslateZ(node.getTranslateZ() - ((nodeBounds.getMaxZ()-nodeBounds.getMinZ())/2.0+nodeBounds.getMinZ()));
	}

	private void initScene() {
		camera = new PerspectiveCamera(true);
		camera.setVerticalFieldOfView(false);
		camera.setFarClip(1000.0);
		camera.setNearClip(0.1);
		camera.setFieldOfView(fieldOfView);
		pointLight = new PointLight(Color.WHITE);
		pointLight.setTranslateZ(-20000.0);
		ambientLight = new AmbientLight(Color.color(0.3, 0.3, 0.3));
		// Grouping the light with the camera keeps it 20000 units along negative Z in camera
		// space, however the camera is moved.
		cameraGroup = new Group(camera, pointLight);
		cameraGroup.getTransforms().setAll(orientation, translation);
		nodeGroup = new Group();
		rotatingGroup = new Group(nodeGroup);
		spinRotate = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Y_AXIS);
		// A linear sweep from 0 to 360 degrees over 50000 ms, repeated forever, so at rate 1 one
		// turn takes 50 seconds; playing starts only through setSpinSpeed.
		KeyValue kv1 = new KeyValue(spinRotate.angleProperty(), 0, Interpolator.LINEAR);
		KeyValue kv2 = new KeyValue(spinRotate.angleProperty(), 360, Interpolator.LINEAR);
		KeyFrame kf1 = new KeyFrame(Duration.millis(0), new KeyValue[] { kv1 });
		KeyFrame kf2 = new KeyFrame(Duration.millis(50000), new KeyValue[] { kv2 });
		spinTimeline = new Timeline();
		spinTimeline.setCycleCount(Timeline.INDEFINITE);
		spinTimeline.getKeyFrames().setAll(kf1, kf2);
		rotatingGroup.getTransforms().setAll(spinRotate);
	}

	private void createSubScene(double width, double height, SceneAntialiasing mode) {
		Group sceneRoot = new Group();
		// The depth buffer is on so nearer faces hide farther ones; the transparent fill shows
		// whatever lies behind the subscene.
		subScene = new SubScene(sceneRoot, width, height, true, mode);
		subScene.setFill(Color.TRANSPARENT);
		subScene.setCamera(camera);
		sceneRoot.getChildren().addAll(rotatingGroup, cameraGroup, ambientLight);

		// Scratch rotations shared by every drag event; only their angles are reset each time.
		final Rotate rotateX = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.X_AXIS);
		final Rotate rotateY = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Y_AXIS);

		subScene.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me) {

				if (me.getButton() == MouseButton.PRIMARY) {

					// Rotate
					rotateX.setAngle((lastMouseY - me.getSceneY()) / 10);
					rotateY.setAngle((me.getSceneX() - lastMouseX) / 10);
					// Each drag appends a small rotation to the accumulated orientation. Example:
					// dragging 30 pixels up sets rotateX to 3 degrees.
					orientation.append(rotateX.createConcatenation(rotateY));

				} else if (me.getButton() == MouseButton.SECONDARY) {

					// Pan the object
					translation.setX(translation.getX() + ((lastMouseX - me.getSceneX()) / 100.0));
					// Panning moves 1 scene unit per 100 pixels. Example: a 200 pixel drag up
					// raises translation Y by 2.
					translation.setY(translation.getY() + ((lastMouseY - me.getSceneY()) / 100.0));

				} else if (me.getButton() == MouseButton.MIDDLE) {

					// Dolly
					translation.setZ(translation.getZ() + ((me.getSceneY() - lastMouseY) / 40.0));
				}

				// Updating the anchor after every event keeps each delta incremental.
				lastMouseX = me.getSceneX();
				lastMouseY = me.getSceneY();
			}
		});
		
		subScene.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent scrollEvent) {
				// A scroll deltaY of 80 lowers translation Z by 2.
				translation.setZ(translation.getZ() - scrollEvent.getDeltaY() / 40.0);
			}
		});

		subScene.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me) {
				// Re-anchors at the press point so a new gesture does not jump by the distance
				// moved since the last drag.
				lastMouseX = me.getSceneX();
				lastMouseY = me.getSceneY();
			}
		});
	}
	
	private double fitDistance(double objectSize) {
		double cameraAngle = camera.getFieldOfView();
		double width = subScene.getWidth();
		double height = subScene.getHeight();
		double aspectRatio = 1.0;
		if (width > height) {
			aspectRatio = width / height;
		}
		// distance = aspect × size / tan(fov/2), where the aspect is width / height only when the
		// subscene is wider than it is tall. Example: fov 44 and a size of 10 in an 800 × 800
		// subscene give 10 / 0.404 ≈ 24.8.
		double distance = 1.0 * aspectRatio * objectSize / Math.tan(Math.toRadians(cameraAngle / 2.0));
		return distance;
	}
	
	public void setZoomDistance(double z) {
		// convert to angular distance so we can approximate sphere
		double fovSeg = Math.cos(fieldOfView);
		double minDist = z * z / (2 * (1 - fovSeg));
		minDist = Math.sqrt(minDist);
		// the minimum rotation
		double rMin = z / 2;
		double rDist = minDist * minDist + rMin * rMin;
		rDist = Math.sqrt(rDist);
		// TODO Why do I need this weird scale factor?
		double rWeird = -2 * z;
		
		// Only the last value reaches the camera: translation Z becomes -2 × z while X and Y stay.
		// Example: z = 3 gives Z = -6.
		double [] lastOffset = getOffset();
		lastOffset[2] = rWeird;
		setOffset(lastOffset);
	}

	public SubScene recreateSubScene(SceneAntialiasing mode) {
		Group group = (Group)subScene.getRoot();
		// Emptying the old root lets the shared groups and the light join the new root, since a
		// node can have only one parent.
		group.getChildren().clear();
		subScene.setCamera(null);
		subScene.setOnMouseDragged(null);
		subScene.setOnScroll(null);
		subScene.setOnMousePressed(null);
		// Builds a fresh subscene of the same size with the new antialiasing mode; callers have to
		// show the returned object, because the old one is left empty.
		createSubScene(subScene.getWidth(), subScene.getHeight(), mode);
		return subScene;
	}

	public SubScene getSubScene() {
		return subScene;
	}
	
	public boolean containsNode(Node node) {
		return nodeGroup.getChildren().contains(node);
	}
	
	public void setSpinning(boolean isSpinning) {
		if(spinTransitions == null) {
			return;
		}
		if(isSpinning) {
			// spinTransitions is never assigned here; without it set this call does nothing.
			for(RotateTransition rTran : spinTransitions) {
				rTran.play();
			}
		} else {
			for(RotateTransition rTran : spinTransitions) {
				rTran.pause();
			}
		}
	}
	

	
	public void removeNode(Node node) {
		if(this.containsNode(node) == true) {
			nodeGroup.getChildren().remove(node);
		}
	}

	public void setDrawMode(MeshView mView, DrawMode drawMode) {
		mView.setDrawMode(drawMode);
	}
	
	public void setSpinSpeed(float spinRatio) {
		// 49 to 51 inclusive pauses the spin. Example: 45 plays forward at rate 4, and 55 plays at
		// rate -4, turning the other way.
		if ( spinRatio < 49){
			spinTimeline.play();
			spinTimeline.setRate(1.0f * (49.0f - spinRatio));
		} else if (spinRatio > 51) {
			spinTimeline.play();
			spinTimeline.setRate(-1.0f * (spinRatio - 51.0f));
		} else{
			spinTimeline.pause();
		}
	}

	public enum ViewPreset {
		BOTTOM("Bottom"), CORNER("Corner"), FRONT("Front"), Select("Select"), TOP("Top");
		
		private String label;

		public static ViewPreset[] getValues() {
			return values().clone();
		}
		
		public static ViewPreset fromName(String name) {
			// Looks up the constant name such as "CORNER", not its label; an unknown name throws
			// IllegalArgumentException.
			return valueOf(ViewPreset.class, name);
		}
		
		ViewPreset(String label) {
			this.label = label;
		}
		
		String getLabel() {
			return label;
		}
	}

	public void setViewPreset(ViewPreset viewPreset) {
		Transform tr = null;
		// The camera backs off far enough to frame the largest extent of the model nodes.
		Bounds groupBounds = nodeGroup.getBoundsInParent();
		// The largest of width, height and depth sets the size. Example: 6 × 6 × 12 gives 12, and
		// fitDistance receives 6.
		this.modelSize = Math.max(groupBounds.getWidth(), Math.max(groupBounds.getHeight(), groupBounds.getDepth()));
		double distance = fitDistance(this.modelSize / 2.0); 
		
		// Select picks no view and leaves the camera as it is.
		switch (viewPreset) {
		case TOP:
			tr = new Rotate(-90d, Rotate.X_AXIS);
			break;
		case BOTTOM:
			tr = new Rotate(90d, Rotate.X_AXIS);
			break;
		case FRONT:
			tr = new Rotate();
			break;
		case CORNER:
			tr = new Rotate(-45d, Rotate.X_AXIS);
			// The corner view tilts -45 degrees about X, then turns -45 degrees about the
			// normalized (0, 1, 1) axis.
			Rotate lr = new Rotate(-45d, new Point3D(0, 1, 1).normalize());
			tr = tr.createConcatenation(lr);
			break;
		case Select:
			return;
		}
		
		// Overwrites the orientation built up by dragging, clears the pan, and sets the camera
		// back by the fitted distance.
		orientation.setToTransform(tr);
		translation.setX(0d);
		translation.setY(0d);
		translation.setZ(-1d * distance);
	}

	public double [] getOffset() {
		double xOff = translation.getX();
		double yOff = translation.getY();
		double zOff = translation.getZ();
		// Returns a new array of X, Y and Z; editing it has no effect until it is passed to
		// setOffset.
		double [] offsets = {xOff, yOff, zOff};
		return offsets;
	}
	
	public void setOffset(double [] offsets) {
		// Reads indexes 0 to 2 as X, Y and Z, so the array must hold at least three values.
		translation.setX(offsets[0]);
		translation.setY(offsets[1]);
		translation.setZ(offsets[2]);
	}
	
	public void resetSpin() {
		// Stopping the timeline and zeroing the angle returns the models to their unspun
		// orientation.
		spinTimeline.stop();
		spinRotate.setAngle(0.0);
	}
	
	public void stopSpin() {
		for(RotateTransition rTran : spinTransitions) {
			rTran.stop();
			rTran.getNode().setRotate(0.0);
		}
	}
}
