/*
 * Builds and drives a JavaFX 3D SubScene in which model nodes are seen through a perspective
 * camera lit by a point light and an ambient light. Model nodes sit in nodeGroup inside
 * rotatingGroup, which a timeline can spin about the Y axis. The camera and point light sit in
 * cameraGroup, placed by the orientation affine followed by the translation. Mouse drags and
 * scrolls edit those two transforms, and view presets overwrite them with a distance fitted to the
 * bounds of nodeGroup. initScene must run before createSubScene, which attaches the groups, camera
 * and handlers that initScene builds.
 */
package hui.surf.bay;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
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

public class SceneManager {
	public static final int CODE_ZERO = 0;
	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	
	/**
	 * Horizontal field of view in degrees, because initScene turns vertical mode off; fitDistance
	 * reads it back from the camera.
	 */
	private double fieldOfView = 44.0;
	private AmbientLight ambientLight = null;
	private PerspectiveCamera camera = null;
	private PointLight pointLight = null;
	private double modelSize = 0.0;
	/**
	 * Scene coordinates of the previous press or drag; the drag handler measures its deltas
	 * against them and then overwrites them.
	 */
	private double lastMouseX = 0.0;
	private double lastMouseY = 0.0;
	private SubScene subScene = null;

	private Group nodeGroup = null;
	/**
	 * Pivots at the origin about Y and is applied to rotatingGroup, so every model node turns
	 * together while the camera stays where it is.
	 */
	private Rotate spinRotate = null;
	private Group rotatingGroup = null;
	private Timeline spinTimeline = null;
	private RotateTransition [] spinTransitions = null;
	private Group cameraGroup = null;
	/**
	 * Applied to cameraGroup in the order orientation then translation, so the translation moves
	 * the camera along its own rotated axes and a negative Z backs it away from the origin.
	 */
	private Affine orientation = new Affine();
	private Translate translation = new Translate();
	
	public SceneManager() {
		// Build a new scene with 3D geometry 
		initScene();
		// Must follow initScene, since the subscene takes the camera, groups and ambient light
		// that initScene creates.
		createSubScene(800.0, 800.0, SceneAntialiasing.BALANCED);
	}
	
	public void addMesh(TriangleMesh mesh) {	
		addNode(new MeshView(mesh));
	}
	
	public void addMeshView(MeshView meshView) {	
		addNode(meshView);
	}

	public void addNode(Node node) {
		// A node already in the group is only logged, so adding it twice leaves one copy; the id
		// printed can be null when none was set.
		if(nodeGroup.getChildren().contains(node) == false) {
			nodeGroup.getChildren().add(node);
			System.out.println("SS MGR: adding node:  " + node.getId());
		} else {
			System.out.println("SS MGR: already hav:  " + node.getId());
		}
		
	}
	
	public void readBounds(Node node) {
		Bounds nodeLocalBounds = node.getBoundsInLocal();
		Bounds nodeParentBounds = node.getParent().getBoundsInLocal();
	}
	
	public void readTranslation(String name, Node node){
		double xT = node.getTranslateX();
		double yT = node.getTranslateY();
		double zT = node.getTranslateZ();
	}
	
	public void centerNode(Node node) {
		Bounds nodeBounds = node.getBoundsInParent();
		// Subtracts the midpoint of the bounds in parent on each axis. Example: minX 2 and maxX 10
		// give a midpoint of 6, so translateX drops by 6 and the box then spans -4 to 4.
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
		// The light rides in the same group as the camera, so it follows every orbit and pan while
		// staying 20000 units along negative Z in camera space.
		cameraGroup = new Group(camera, pointLight);
		cameraGroup.getTransforms().setAll(orientation, translation);
		nodeGroup = new Group();
		rotatingGroup = new Group(nodeGroup);
		spinRotate = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Y_AXIS);
		// Angle goes linearly from 0 to 360 over 50000 ms and the cycle repeats forever, so at
		// rate 1 one full turn takes 50 seconds; nothing plays it until setSpinSpeed is called.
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
		// The depth buffer is on so overlapping 3D surfaces sort correctly; the transparent fill
		// lets whatever lies behind the subscene show through.
		subScene = new SubScene(sceneRoot, width, height, true, mode);
		subScene.setFill(Color.TRANSPARENT);
		subScene.setCamera(camera);
		sceneRoot.getChildren().addAll(rotatingGroup, cameraGroup, ambientLight);

		// Scratch rotations reused by every drag; only their angles change between events.
		final Rotate rotateX = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.X_AXIS);
		final Rotate rotateY = new Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Y_AXIS);

		subScene.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent me) {

				if (me.getButton() == MouseButton.PRIMARY) {

					// Rotate the object
					rotateX.setAngle((lastMouseY - me.getSceneY()) / 10);
					rotateY.setAngle((me.getSceneX() - lastMouseX) / 10);
					// Appending adds the small drag rotation to the accumulated orientation.
					// Example: a 20 pixel drag to the right sets rotateY to 2 degrees.
					orientation.append(rotateX.createConcatenation(rotateY));

				} else if (me.getButton() == MouseButton.SECONDARY) {

					// Pan the object
					translation.setX(translation.getX() + ((lastMouseX - me.getSceneX()) / 100.0));
					// Pan scale is 100 pixels per scene unit. Example: dragging 50 pixels left
					// raises translation X by 0.5.
					translation.setY(translation.getY() + ((lastMouseY - me.getSceneY()) / 100.0));

				} else if (me.getButton() == MouseButton.MIDDLE) {

					// Dolly
					translation.setZ(translation.getZ() + ((me.getSceneY() - lastMouseY) / 40.0));
				}

				// Storing the position after each event makes every delta incremental rather than
				// measured from the press point.
				lastMouseX = me.getSceneX();
				lastMouseY = me.getSceneY();
			}
		});
		
		subScene.setOnScroll(new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent scrollEvent) {
				// A scroll deltaY of 40 lowers translation Z by 1.
				translation.setZ(translation.getZ() - scrollEvent.getDeltaY() / 40.0);
			}
		});

		subScene.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent me) {
				// Resets the anchor so the first drag of a new gesture is measured from where the
				// button went down.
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
		// distance = aspect × size / tan(fov/2). Example: a 44 degree view and a size of 5 in a
		// square subscene give 5 / tan(22°) ≈ 12.4, and an 1600 × 800 subscene doubles that to
		// about 24.8.
		double distance = 1.0 * aspectRatio * objectSize / Math.tan(Math.toRadians(cameraAngle / 2.0));
		return distance;
	}
	
	// a set zoom assumes 0,0,0 is the center a given distance
	// and something about the field of view
	// the fit distance assumes we are trying to view a given
	// object of a given size, zooming can be a wild assed guess
	public void setZoomDistance(double z) {
		// convert to angular distance so we can approximate sphere
		// TODO the fovSeg is not right, but close
		double fovSeg = Math.cos(fieldOfView);
		double minDist = z * z / (2 * (1 - fovSeg));
		minDist = Math.sqrt(minDist);
		// the minimum rotation
		double rMin = z / 2;
		double rDist = minDist * minDist + rMin * rMin;
		rDist = Math.sqrt(rDist);
		// TODO Why do I need this weird scale factor?
		double rWeird = -2 * z;
		
		// Only rWeird reaches the camera: translation Z becomes -2 × z while X and Y are kept, so
		// z = 5 puts the camera at Z = -10.
		double [] lastOffset = getOffset();
		lastOffset[2] = rWeird;
		setOffset(lastOffset);
	}

	public SubScene recreateSubScene(SceneAntialiasing mode) {
		Group group = (Group)subScene.getRoot();
		// Clearing the old root frees rotatingGroup, cameraGroup and ambientLight so they can be
		// parented to the new root, because a node can have only one parent.
		group.getChildren().clear();
		subScene.setCamera(null);
		subScene.setOnMouseDragged(null);
		subScene.setOnScroll(null);
		subScene.setOnMousePressed(null);
		// The returned subscene is a new object at the old size; the old one is left empty,
		// without a camera or handlers.
		createSubScene(subScene.getWidth(), subScene.getHeight(), mode);
		return subScene;
	}

	public SubScene getSubScene() {
		return subScene;
	}

	/**
	 * Sets X and Y absolutely rather than adding to them, and sets the rotation about the Y axis;
	 * translateZ is left unchanged.
	 */
	synchronized public void placeNode(Node node, double dx, double dy, double dz, double rAngle) {
		node.setTranslateX(dx);
		node.setTranslateY(dy);
		node.setRotationAxis(new Point3D(0,1,0));
		node.setRotate(rAngle); 

	}
	
	// Move the node over in X
	public void moveNodeX(Node node, double dx ){
		if (this.containsNode(node) == true){
			double nodeX = node.getTranslateX();
			node.setTranslateX(nodeX + dx);
		}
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
		// Values from 49 to 51 pause the spin. Below 49 it plays forward at rate 49 - ratio, so 40
		// gives 9; above 51 the rate is negated, so 60 gives -9 and the spin runs backward.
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
			// Matches the constant name such as "TOP", not the label "Top"; an unknown name throws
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

	/**
	 * Select picks no view and leaves the camera as it is.
	 */
	public void setViewPreset(ViewPreset viewPreset) {
		Transform tr = null;
		// The camera backs off far enough to frame the largest extent of the model nodes.
		Bounds groupBounds = nodeGroup.getBoundsInParent();
		// Example: bounds of 4 × 2 × 10 give a model size of 10, and half of it, 5, is passed to
		// fitDistance.
		this.modelSize = Math.max(groupBounds.getWidth(), Math.max(groupBounds.getHeight(), groupBounds.getDepth()));
		double distance = fitDistance(this.modelSize / 2.0); 
		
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
			Rotate lr = new Rotate(-45d, new Point3D(0, 1, 1).normalize());
			tr = tr.createConcatenation(lr);
			break;
		case Select:
			return;
		}
		
		// Replaces any orientation built up by dragging, clears the pan, and puts the camera the
		// fitted distance back along Z.
		orientation.setToTransform(tr);
		translation.setX(0d);
		translation.setY(0d);
		translation.setZ(-1d * distance);
	}

	public double [] getOffset() {
		double xOff = translation.getX();
		double yOff = translation.getY();
		double zOff = translation.getZ();
		// Returns a new array of X, Y and Z, so changing it moves nothing until it is passed to
		// setOffset.
		double [] offsets = {xOff, yOff, zOff};
		return offsets;
	}
	
	public void setOffset(double [] offsets) {
		// Reads indexes 0 to 2 as X, Y and Z, so the array needs at least three elements.
		translation.setX(offsets[0]);
		translation.setY(offsets[1]);
		translation.setZ(offsets[2]);
	}
	
	public void resetSpin() {
		// Stopping the timeline and zeroing the angle puts the model back at its starting spin
		// position.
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
