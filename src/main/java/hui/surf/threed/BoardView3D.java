package hui.surf.threed;

import gfx.scene.Animator;
import scene.PickContext;
import scene.Pickable;
import app.geometry.MathUtil;
import app.geometry.Vec3;
import hui.surf.app.FeatureFlag;
import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.gcode.Board;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.machine.ToolpathReader;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;
import hui.surf.forms.components.BaseDialog;
import hui.surf.render.SurfaceRenderer;
import hui.surf.util.Side;

import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.AWTGLAutoDrawable;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.text.html.HTMLEditorKit;

/**
 * 3D preview "scene" that renders the board model.
 */
public class BoardView3D implements GLEventListener {

	/**
	 * Shared with the editor panel; each mutating path here ends with notifyChanged so the
	 * observer added in observeBoard repaints.
	 */
	private PreviewSettings settings;

	/**
	 * Clear colour for each frame, read from preferences with the editor's default as fallback;
	 * setBackground replaces it and repaints.
	 */
	private Color background = PreferenceStore.getColor(
			PreferenceStore.bayBackgroundColorKey, ShaperApp.editorState.defaultBackground);

	private GLCapabilities capabilities;
	private GLU glu = new GLU();

	// view parameters
	private float cameraPitch = 0.0f;
	/**
	 * Orbit angles in degrees used by drawCamera; pitch is kept inside (-90, 90) and yaw is
	 * wrapped toward [0, 360] by rotateCamera.
	 */
	private float cameraYaw = 0.0f;

	/**
	 * Point the camera looks at, in board coordinates; setFocusFraction and resetFocusToCenter
	 * derive it from board length, width and thickness.
	 */
	private float focusX = 0.0f;
	private float focusY = 0.0f;
	private float focusZ = 0.0f;

	/**
	 * Eye position last computed by drawCamera; panToTarget shifts it and drawCameraSync replays
	 * it.
	 */
	private double cameraX = 0.0;
	private double cameraY = 0.0;
	private double cameraZ = 0.0;

	/**
	 * When set, the next drawCamera reuses the stored eye instead of recomputing it from the
	 * angles, then clears the flag, so a pan is shown for one frame before the orbit formula takes
	 * over again.
	 */
	private boolean pendingCameraSync = false; // true if camera coordinates require syncing

	private final float unitScale = 1;
	private final float baseScale = 1;
	/**
	 * Evaluates to 5 * 1 / 1000 = 0.005, added to or taken from settings.distance by nudgeRight
	 * and nudgeLeft.
	 */
	private final float keyPanStep = 5f * unitScale / 1000f;
	/**
	 * Scale given to each new control handle; selectContour sets it to 0.8 or 0.1 times baseScale
	 * depending on the contour's plane.
	 */
	private float planeScale = 1 * baseScale;	// scale of handles
	/**
	 * Obtained in init; hasBay reports whether this has been set.
	 */
	private Animator animator = null; // GL animator
	/**
	 * Stored by init; until then repaint does nothing and markBayChanged skips its repaint.
	 */
	private GLAutoDrawable drawable = null;
	private GLJPanel canvas = null;

	/**
	 * Null until setBay accepts a board; display then only clears the background.
	 */
	private Board bay = null;

	private Outline selectedContour = null;
	private PlaneOrientation planeType = null;
	private ModelBoundsFactory bayView = null;
	private JFrame helpFrame = null;

	private int sideTexture, endTexture; // control textures
	private int textures[];

	private boolean hidePreview = false; // flag for hiding the preview
	private boolean showGuides = false; // flag to show image guides
	private boolean helpVisible = false;

	private final float intensityStep = 0.05f;

	private boolean showFrontRail = true;
	private boolean showBackRail = true;
	private boolean showCurveGuides = false; // draw bezier control guides

	// for mousing
	private Point dragAnchor = null;
	/**
	 * Multipliers from mouse pixels to degrees; with shift held the fast values apply, so a 10
	 * pixel vertical drag changes pitch by 1 degree normally and 5 with shift.
	 */
	private float dragRotateSpeed = 0.1f;
	private float fastDragRotateSpeed = 0.5f;
	private float dragPanSpeed = 0.25f;
	private float fastDragPanSpeed = 0.5f;
	/**
	 * Added to settings.distance per wheel notch; since distance multiplies board length, 0.05
	 * moves the eye 5% of the length.
	 */
	private float wheelZoomSpeed = 0.05f;
	private float fastWheelZoomSpeed = 0.1f;

	/**
	 * Passed to moveAlongX in BOARD mode as an angle offset; keyMoveStep goes to raisePart as a
	 * height change.
	 */
	private final float keyRotateStep = 4;
	private final float keyMoveStep = 3;
	private final float keyLiftStep = 0.25f;

	/**
	 * Per-press amounts for elevate and liftBoard in TAIL and NOSE modes.
	 */
	private final float keyElevateStep = 0.25f;
	private final float keySlowStep = 0.5f;

	private float startX = 0;

	private float boardWidth = 0;
	/**
	 * Set in setBay from the deck's last anchor; applyCameraTransform subtracts it when placing
	 * the model.
	 */
	private float boardHalfHeight = 0;

	/**
	 * Slider position mirrored to the editor panel; setZoomLevel stores it negated and the scroll
	 * methods shift it by the settings slide amount.
	 */
	private double zoomLevel = 0;

	private boolean showCurves = false;
	private ControlMode mode = null;

	/**
	 * Only ever holds TAIL or NOSE (set in setMode), so one of the two branches in
	 * applyCameraTransform always runs.
	 */
	private ControlMode lastPartMode = ControlMode.TAIL;

	/**
	 * Set whenever the board changes; refreshDisplayLists consumes it once per change.
	 */
	private boolean viewDirty = false;
	/**
	 * Display list id per mode: a missing or null entry means build on next use, -1 means the last
	 * build failed and is skipped until the lists are cleared.
	 */
	private HashMap<DisplayMode, Integer> displayLists = new HashMap<>();
	private EditorPanel editorPanel = null;

	/**
	 * Does not create the GL canvas; createCanvasSafely must be called separately before the panel
	 * is shown.
	 */
	public BoardView3D(EditorPanel editor, boolean showControlTextures) {
		showGuides = showControlTextures;
		editorPanel = editor;

		settings = editorPanel.getSettings();
		createHelpWindow();
		observeBoard();
	}

	/**
	 * Builds a draggable handle for one role of a curve node, offset to the contour's position;
	 * picking hides the board preview while dragging, and releasing recalculates the board and
	 * marks the view dirty.
	 */
	private ControlPointHandle createHandle(CubicBezier point, PlaneOrientation type,
																ControlPointHandle.PointRole role, Vec3 origin) {
		ControlPointHandle handle = new ControlPointHandle(point, type, drawable,
				role, origin);
		handle.setScale(new Vec3(planeScale, planeScale, planeScale));
		Pickable pickable = new Pickable() {

			public void release(PickContext ctx) {
				// Recalculating before viewDirty is set makes the rebuilt display lists use the
				// edited geometry.
				bay.recalculate();
				onModeChanged();
				hidePreview = false;
				viewDirty = true;
			}

			@Override
			public void pick(PickContext ctx) {
				hidePreview = true;
				onModeChanged();
			}
		};
		handle.addPickListener(pickable);
		return handle;
	}

	/**
	 * Any change in the shared settings, from this view or from the editor panel, triggers a
	 * redraw.
	 */
	private void observeBoard() {
		settings.addObserver(new Observer() {
			@Override
			public void update(Observable arg0, Object arg1) {
				repaint();
			}
		});
	}

	/**
	 * Lights mode passes plus or minus intensityStep (0.05); setupLighting and drawBay read the
	 * result each frame.
	 */
	public void adjustIntensity(float factor) {
		settings.addIntensity(factor);
		settings.notifyChanged();
	}

	/**
	 * Transforms run in reverse order on the vertices: the model is first moved by height minus
	 * boardHalfHeight in z, rolled about x by settings.rotation, then swung by angle about y and
	 * roll about z around the point at half the board length, then lifted by height and finally
	 * moved by the pivot.
	 */
	private void applyCameraTransform(final GL2 gl) {
		final double[] pivot = settings.getPivot();

		// put pivot point in origin
		gl.glTranslated(pivot[0], pivot[1], pivot[2]);

		// place model on XY plane
		gl.glTranslated(0, 0, settings.height);

		// Both branches apply the same rotations; lastPartMode only ever holds TAIL or NOSE.
		if (lastPartMode == ControlMode.TAIL) {
			final float midX = (float) bay.getLength() * 0.5f;
			// Translating to mid-length, rotating and translating back makes the angle and roll
			// rotations pivot about the board's middle instead of its x = 0 end.
			gl.glTranslated(midX, 0, 0);
			gl.glRotated(settings.roll, 0, 0, 1);
			gl.glRotated(settings.angle, 0, 1, 0);
			gl.glTranslated(-midX, 0, 0);

			gl.glRotated(settings.rotation, 1, 0, 0);
		} else if (lastPartMode == ControlMode.NOSE) {
			final float midX = (float) bay.getLength() * 0.5f;
			gl.glTranslated(midX, 0, 0);
			gl.glRotated(settings.roll, 0, 0, 1);
			gl.glRotated(settings.angle, 0, 1, 0);
			gl.glTranslated(-midX, 0, 0);

			gl.glRotated(settings.rotation, 1, 0, 0);
		}
		gl.glTranslated(0, 0, -boardHalfHeight + settings.height);


	}

  /**
   * enables opengl and jogl safely. logs unsatisfied link errors.
   */
  public void createCanvasSafely() {
    // When the native OpenGL libraries cannot be loaded the error is logged and canvas stays null,
    // so getCanvas returns null.
    try {
			createCanvas();
    } catch (UnsatisfiedLinkError e) {
      String msg = "Unable to create 3D canvas " + e.getMessage();
      System.err.println(msg);
      ShaperApp.logger.severe(msg);
    }
  }

	/**
	 * Records the geometry for one mode into a new list with GL_COMPILE, which stores the commands
	 * without drawing them; callDisplayList then calls the list. On failure the id is replaced by
	 * -1 and the exception is rethrown, and the finally block both closes the list and stores the
	 * id.
	 */
	private Integer buildDisplayList(GL2 gl, DisplayMode type)
			throws ContourException, IOException {
		// generate a new list
		Integer newList = gl.glGenLists(1);
		// Compilation must be ended with glEndList on every path, otherwise later GL calls would
		// keep being recorded into this list.
		gl.glNewList(newList, GL2.GL_COMPILE);

		ShaperApp.logger.info("Building " + type + " display list");

		// draw geometry
		try {
			// ContourException is rethrown without logging here; display turns it into a user
			// message.
			drawByMode(gl, type);
		} catch (ContourException e) {
			newList = -1;
			throw e;
		} catch (Exception ex) {
			// notifications are handled later
			ShaperApp.logExceptionWithMessage(ex,
					"Unable to generate display list " + type);
			newList = -1;
			throw ex;
		} finally {
			// A failed list is ended as well and kept as -1, so that it is not built again, and
			// its error not shown again, on every frame until the board changes.
			gl.glEndList();
			// Storing -1 for failures is what callDisplayList checks to skip drawing later.
			displayLists.put(type, newList);
		}

		return newList;
	}

	/**
	 * Modes without a case record an empty list.
	 */
	private void drawByMode(GL2 gl, DisplayMode type)
			throws ContourException, IOException {
		switch (type) {
		case SOLID:
			drawSolidSurface(gl);
			break;
		case SLICED:
			drawSlicedSurface(gl);
			break;
		case WIREFRAME:
			drawWireframe(gl);
			break;
		case RAIL:
			drawRails(gl);
			break;
		case TOPCUTS:
			drawCutLines(gl, Side.TOP);
			break;
		case BOTCUTS:
			drawCutLines(gl, Side.BOTTOM);
			break;
		default:
			break;
		}
	}

	/**
	 * Normal for the positive-y half of the solid surface, without mirroring.
	 */
	private void setNormal(final GL2 gl, int index,
												 final Slice.Interpolation prev,
												 final Slice.Interpolation cur,
												 final Slice.Interpolation next) {
		setNormalForSlice(gl, index, prev, cur, next, false);
	}

	/**
	 * Computes a vertex normal at point index of slice cur from its neighbours: index 0 uses the
	 * deck slope, the last index the bottom slope, and interior points use one or four face
	 * normals built from the neighbouring slices' points at index - 1 and index + 1, so neighbours
	 * need at least as many points as cur.
	 */
	private void setNormalForSlice(final GL2 gl, int index, final Slice.Interpolation prev,
																 final Slice.Interpolation cur, final Slice.Interpolation next, final boolean invert) {
		// center point
		final double x = cur.getX3();

		// A deck tangent (1, 0, slope) crossed with (0, -1, 0); for a flat deck, slope 0, this
		// gives (0, 0, -1).
		if (index == 0) { // first point of the slice
			double value = bay.getDeck().getSlope(x);
			Vec3 dir = new Vec3(1, 0, (float) value);
			dir.normalize();
			Vec3 nudge = dir.cross(new Vec3(0, -1, 0));
			nudge.normalize();
			gl.glNormal3f(nudge.getX(), nudge.getY(), nudge.getZ());
			return;
		}

		double[][] values = cur.getValues();
		// A bottom tangent crossed with (0, 1, 0); for a flat bottom this gives (0, 0, 1). Both
		// end cases return before invert is looked at.
		if (index == values.length - 1) { // last point of the slice
			double value = bay.getBottom().getSlope(x);
			Vec3 dir = new Vec3(1, 0, (float) value);
			dir.normalize();
			Vec3 nudge = dir.cross(new Vec3(0, 1, 0));
			nudge.normalize();
			gl.glNormal3f(nudge.getX(), nudge.getY(), nudge.getZ());
			return;
		}

		// current point
		final Vec3 middle = new Vec3((float) x, (float) values[index][0],
											(float) (values[index][1] + bay.getBottomAt(x)));

		// At the first slice only the next slice exists, so a single face normal is used.
		if (prev == null) { // only the next slice is known
			double[][] values2 = next.getValues();
			double x2 = next.getX3();
			final double height2 = bay.getBottomAt(x2);
			final Vec3 up = new Vec3((float) x2, (float) values2[index - 1][0],
										(float) (values2[index - 1][1] + height2));
			final Vec3 down = new Vec3((float) x2, (float) values2[index + 1][0],
											(float) (values2[index + 1][1] + height2));
			final Vec3 deck1 = up.minus(middle); // from center to up
			final Vec3 normal = down.minus(middle).cross(deck1);
			normal.normalize();
			gl.glNormal3f(normal.getX(), normal.getY(), normal.getZ());
			return;
		}

		// At the last slice only the previous slice exists; the cross product order is swapped to
		// keep the same orientation.
		if (next == null) { // only the previous slice is known
			double[][] values2 = prev.getValues();
			double x2 = prev.getX3();
			final double height2 = bay.getBottomAt(x2);
			final Vec3 down = new Vec3((float) x2, (float) values2[index + 1][0],
											(float) (values2[index + 1][1] + height2));
			final Vec3 up = new Vec3((float) x2, (float) values2[index - 1][0],
										(float) (values2[index - 1][1] + height2));
			final Vec3 deck2 = down.minus(middle);
			final Vec3 normal = up.minus(middle).cross(deck2);
			normal.normalize();
			gl.glNormal3f(normal.getX(), normal.getY(), normal.getZ());
			return;
		}

		// both neighbouring slices
		final double[][] values2 = next.getValues();
		final double[][] values3 = prev.getValues();
		double x2 = next.getX3();
		double x3 = prev.getX3();
		final double height2 = bay.getBottomAt(x2);
		final double height3 = bay.getBottomAt(x3);
		final Vec3 deckDown = new Vec3((float) x2, (float) values2[index - 1][0],
												(float) (values2[index - 1][1] + height2));
		final Vec3 deckUp = new Vec3((float) x2, (float) values2[index + 1][0],
											(float) (values2[index + 1][1] + height2));
		final Vec3 left = new Vec3((float) x3, (float) values3[index + 1][0],
										(float) (values3[index + 1][1] + height3));
		final Vec3 right = new Vec3((float) x3, (float) values3[index - 1][0],
										 (float) (values3[index - 1][1] + height3));

		final Vec3 toDeckDown = deckDown.minus(middle);
		final Vec3 toDeckUp = deckUp.minus(middle);
		final Vec3 toLeft = left.minus(middle);
		final Vec3 toRight = right.minus(middle);

		toDeckDown.normalize();
		toDeckUp.normalize();
		toLeft.normalize();
		toRight.normalize();

		final Vec3 side = toDeckUp.cross(toDeckDown);
		side.normalize();

		final Vec3 down2 = toLeft.cross(toDeckUp);
		down2.normalize();

		final Vec3 side2 = toRight.cross(toLeft);
		side2.normalize();

		final Vec3 up2 = toDeckDown.cross(toRight);
		up2.normalize();

		// average of the four surrounding face normals
		final Vec3 nudge = side.plus(down2).plus(side2).plus(up2);
		nudge.normalize();

		// The mirrored half is drawn at negative y, so only the y component of the averaged normal
		// is negated.
		if (invert) {
			gl.glNormal3f(nudge.getX(), -nudge.getY(), nudge.getZ());
		} else {
			gl.glNormal3f(nudge.getX(), nudge.getY(), nudge.getZ());
		}
	}

	/**
	 * Returns a shift for the camera eye perpendicular to the eye-to-focus direction, scaled to
	 * amount / 10 and negated when invert is set; if MathUtil.perpendicular returns false the zero
	 * vector is returned. Example: amount 4 gives a scale of 0.4.
	 */
	private double[] offsetFromDelta(final double amount, final boolean invert, final double x1,
																	 final double y1, final double z1, final double x2, final double y2,
																	 final double z2) {
		final double delta[] = { 0, 0, 0 };
		final Vec3 p1 = new Vec3((float) x1, (float) y1, (float) z1);
		final Vec3 p2 = new Vec3((float) x2, (float) y2, (float) z2);

		// difference between the two points
		final Vec3 perpDelta = p1.minus(p2);

		final Vec3 offset = new Vec3();

		if (!MathUtil.perpendicular(perpDelta, offset)) {
			return delta;
		}

		double amount2 = amount / 10;
		amount2 = (invert ? -1D * amount2 : amount2);

		offset.scale((float) amount2);

		delta[0] = offset.getX();
		delta[1] = offset.getY();
		delta[2] = offset.getZ();

		return (delta);
	}

	/**
	 * Step length between solid-surface slices, 0.1 at the ends and 3.0 at the middle. With startX
	 * = 100: x = 0.01 gives about 0.1003, x = 100 gives 3.0, x = 200 gives 0.1, so slices cluster
	 * near the nose and tail.
	 */
	private double smoothFactor(double x, double startX) {
		double min = 0.1D;
		return (min + (1 - Math.abs(startX - x) / startX) * (3 - min));
	}

	/**
	 * setBay uses this to keep a user-chosen orientation instead of applying the default preset.
	 */
	private boolean isRotated() {
		return cameraPitch != 0 || cameraYaw != 0;
	}

	public void clearSelection() {
		selectContour(null);
	}

	/**
	 * Stores the press point that the drag listener measures from and clears it on release.
	 */
	private MouseListener createPressListener() {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragAnchor = e.getPoint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragAnchor = null;
			}
		};
	}

	private MouseMotionListener createDragListener() {
		// handle other mouse actions
		return new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// The anchor is moved to the current point each event, so deltas are per event.
				// Vertical motion changes pitch and horizontal motion changes yaw with the sign
				// flipped: a 20 pixel drag right at the default speed gives a yaw change of -5
				// degrees.
				final int x = e.getPoint().x - dragAnchor.x;
				final int y = e.getPoint().y - dragAnchor.y;
				float angleFactor = dragRotateSpeed;
				float speedFactor = dragPanSpeed;

				if (e.isShiftDown()) {
					angleFactor = fastDragRotateSpeed;
					speedFactor = fastDragPanSpeed;
				}

				final float deltaAngle = y * angleFactor;
				final float deltaRotate = x * speedFactor;

				dragAnchor = e.getPoint();
				rotateCamera(deltaAngle, -deltaRotate);
			}
		};
	}

	private MouseWheelListener createWheelListener() {
		return new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// The rotation sign sets direction; one notch gives plus or minus 0.05 (0.1 with
				// shift) on the distance fraction.
				final int rotate = e.getWheelRotation(); // 1 or -1
				float factor = wheelZoomSpeed;
				if (e.isShiftDown()) {
					factor = fastWheelZoomSpeed;
				}

				moveAlongY(rotate * factor);
			}
		};
	}

	/**
	 * Cycles the render mode. The v key is bound to it.
	 */
	public void cycleRenderMode() {

		// Render mode lives in settings, so notifyChanged repaints through the observer.
		settings.cycleRenderMode();
		settings.notifyChanged();
	}

	/**
	 * disposes of the canvas.
	 */
	public void disposeCanvas() {
		// Safe to call when createCanvasSafely failed and canvas is null.
		if (canvas != null) {
			canvas.destroy();
		}
	}

	/**
	 * Per frame: stale lists are dropped first so this frame rebuilds them, the buffers are
	 * cleared even without a board, then the camera is set, lighting configured and the scene
	 * drawn; drawing errors become a message rather than escaping the GL callback.
	 */
	@Override
	public void display(GLAutoDrawable drawable) {
		final GL2 gl = drawable.getGL().getGL2();

		refreshDisplayLists(gl); // check for new display lists

		// Colour components are converted from 0-255 to the 0-1 range GL expects.
		gl.glClearColor(background.getRed() / 255f, background.getGreen() / 255f,
				background.getBlue() / 255f, 1f); // clear color and depth buffers
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

		if (bay == null) {
			return;
		}

		// lookAt resets the modelview matrix, so the camera must be applied before any model
		// transform.
		drawCamera(drawable);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		setupLighting(drawable);

		try {
			drawScene(drawable);
		} catch (final ContourException e) {
			showPreviewError(e);
		} catch (final Exception e) {
			showPreviewError(e);
		}
	}

	/**
	 * Chooses an HTML message by exception type, with separate wording for a bad contour, and
	 * shows it through the application frame.
	 */
	private void showPreviewError(Exception e) {
		String warning = null;

		if (e instanceof ContourException) {
			warning = "Unable to generate preview because of a bad contour.<br>" +
					"Please see <a href='http://www.board-tool.example/help/fixing-busted-boards'>board-tool.example/help/fixing-busted-boards</a> for help.";
		} else if (e instanceof Exception) {
			warning = "Unable to generate preview.<br>" +
					"Please see <a href='http://www.board-tool.example/help/fixing-busted-boards'>board-tool.example/help/fixing-busted-boards</a> for help.";
		}
		if (warning != null) {
			ShaperApp.frame.showMessage("<html>" + warning + "</html>");

		}
	}

	public void onLayoutChanged(GLAutoDrawable arg0, boolean arg1, boolean arg2) {

	}

	/**
	 * scene drawing.
	 */
	private void drawScene(GLAutoDrawable drawable) throws ContourException,
			IOException {
		// Light positions are set after the camera so they stay fixed in the room; the room is
		// drawn only when bayVisible is set, and the model always.
		final GL2 gl = drawable.getGL().getGL2();

		if (bay == null) {
			return;
		}

		setLights(gl);

		// bay frame
		if (settings.bayVisible) {
			drawBay(drawable);
		}

		// draw model
		drawModel(drawable);
	}

	@Override
	public void dispose(GLAutoDrawable arg0) {

	}

	/**
	 * End cap at x = value drawn as one fan: the half profile at positive y from first to last
	 * point, then the mirrored half back in reverse, so the outline closes; every normal faces
	 * toward negative x.
	 */
	private void drawSideStrip(GL2 gl, double value, double height2, double[][] values) {
		gl.glBegin(GL2.GL_TRIANGLE_FAN);

		for (int i = 0; i < values.length; i++) {
			final double y = values[i][0];
			final double z = height2 + values[i][1];
			gl.glNormal3f(-1.0f, 0.0f, 0.0f);
			gl.glVertex3d(value, y, z);
		}

		for (int i = values.length - 1; i >= 0; i--) {
			final double y = -values[i][0];
			final double z = height2 + values[i][1];
			gl.glNormal3f(-1.0f, 0.0f, 0.0f);
			gl.glVertex3d(value, y, z);
		}

		gl.glEnd();
	}

	/**
	 * Flips the rotation in settings and pushes the resulting angles to the editor panel.
	 */
	private void flipBoard() {
		settings.flipRotation();
		float[] angles = settings.getRotationAngles();
		editorPanel.setRotation(angles);
	}

	/**
	 * Reads the top or bottom cut file from the registry; each line with five comma-separated
	 * numbers adds a vertex from the first, fourth and fifth values, so "10,0,0,2,3" becomes (10,
	 * 2, 3). Two blank lines in a row end the current strip and start a new one.
	 */
	private void drawCutLines(GL2 gl, Side side) throws ContourException, IOException {
		ToolpathReader gcodeReader = ShaperApp.registry.getCutLines(bay, side);
		Scanner scanner = new Scanner(gcodeReader.getFile());
		gl.glBegin(GL2.GL_LINE_STRIP);
		while (scanner.hasNext()) {
			String line = scanner.nextLine().trim();
			if (line.isEmpty()) {
				// After one blank line the next line is read; only if it is blank as well is the
				// strip broken, otherwise it is parsed as data.
				line = scanner.nextLine().trim();
				if (line.isEmpty()) {
					// end previous line, start new line
					gl.glEnd();
					gl.glBegin(GL2.GL_LINE_STRIP);
					continue;
				}
			}
			String[] tokens = line.split(",");
			if (tokens.length == 5) {
				final double x = Double.parseDouble(tokens[0]);
				final double a = Double.parseDouble(tokens[1]);
				final double b = Double.parseDouble(tokens[2]);
				final double y = Double.parseDouble(tokens[3]);
				final double z = Double.parseDouble(tokens[4]);
				gl.glVertex3d(x, y, z);
			}
		}
		gl.glEnd();
		scanner.close();
	}

	/**
	 * Draws a toolpath file as line strips: M lines are skipped, G lines add a vertex at the
	 * origin, F lines restart the strip with a colour and width chosen by value, and X lines add a
	 * coordinate. Any error is logged and drawing stops.
	 */
	private void drawToolpath(GL2 gl, Side side) {
		try {
			ToolpathReader gcodeReader = ShaperApp.registry.getToolpath(bay, side);
			Scanner scanner = new Scanner(gcodeReader.getFile());
			gl.glBegin(GL2.GL_LINE_STRIP);
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("M")) {
					continue;
				}
				if (line.startsWith("G")) {
					gl.glVertex3d(0.0, 0.0, 0.0);
				} else if (line.startsWith("F")) {
					int mode = Integer.parseInt(line.trim().replace("F", ""));
					// Thresholds select the style: below 1300 blue at width 1.5, below 18000 amber
					// at 1.25, otherwise red at 1.
					if (mode < 1300) {
						gl.glEnd();
						gl.glLineWidth(1.5f);
						gl.glColor4d(0, 0, 1, 0.8);
						gl.glBegin(GL2.GL_LINE_STRIP);
					} else if (mode < 18000) {
						gl.glEnd();
						gl.glLineWidth(1.25f);
						gl.glColor4d(1, 0.8, 0, 0.8);
						gl.glBegin(GL2.GL_LINE_STRIP);
					} else {
						gl.glEnd();
						gl.glLineWidth(1);
						gl.glColor4d(1, 0, 0, 0.8);
						gl.glBegin(GL2.GL_LINE_STRIP);
					}
				} else if (line.startsWith("X")) {
					// The axis letters are removed and the rest split on spaces, so "X100 Y20 Z-5"
					// yields 100, 20 and -5.
					String[] segs = line.replaceAll("(X|Y|Z)", "").split(" ");
					double x = Double.parseDouble(segs[0]);
					double y = Double.parseDouble(segs[1]);
					double z = Double.parseDouble(segs[2]);

					// Each value is divided by 10; with the top side z is negated, and the vertex
					// is shifted by -90 in x and +25 in z, so the example above on the top side
					// becomes (-80, 2, 25.5).
					x = x / 10.0;
					y = y / 10.0;
					z = z / 10.0;

					if (side == Side.TOP) {
						z = -z;
					}

					gl.glVertex3d(x - 90, y, z + 25);
				}
			}
			gl.glEnd();
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Draws the rail point list twice, once as stored and once with y negated, giving both rails.
	 */
	private void drawRails(GL2 gl) {
		double[][] values = bay.getRail().getPoints();
		gl.glColor3f(1.0f, 0.0f, 0.0f);
		for (int multi : new int[] { 1, -1 }) {
			gl.glBegin(GL2.GL_LINE_STRIP);
			for (int g = 0; g < values.length; g++) {
				gl.glVertex3d(values[g][0], multi * values[g][1],
						values[g][2]);
			}
			gl.glEnd();
		}
	}

	/**
	 * draws the sliced surface display list.
	 *
	 * @param gl
	 */
	private void drawSlicedSurface(GL2 gl) {
		// draw sliced surface
		boolean done = false;

		// Draws cross-sections from x = 0.0001 up the board, each as a white filled fan plus a
		// grey outline. The step is 0.1 at the ends and up to 20 at mid-length: for length 200, x
		// = 50 steps by 0.1 + 0.5 * 19.9 = 10.05. The loop stops after the slice at length -
		// 0.0001 or once x passes the length.
		double min = 0.1D;
		double max = 20D;
		double x = 0.0001D;

		final double length2 = bay.getLength();

		final double midX = length2 / 2;
		do {
			Slice.Interpolation slice2 = Slice.makeIntermediateSlice(bay, x, -1);

			double[][] coords2 = slice2.getValues();
			double y2 = bay.getBottomAt(x);
			gl.glColor3f(1, 1, 1);
			gl.glBegin(GL2.GL_TRIANGLE_FAN);
			// The fan centre sits on the centreline at half the local thickness above the bottom,
			// so the fan covers the section.
			gl.glVertex3d(x, 0, y2 + bay.getThicknessAt(x) / 2);

			for (int i = 0; i < coords2.length; i++) {
				gl.glVertex3d(x, coords2[i][0], y2 + coords2[i][1]);
			}
			for (int i = coords2.length - 1; i >= 0; i--) {
				gl.glVertex3d(x, -coords2[i][0], y2 + coords2[i][1]);
			}
			gl.glEnd();

			gl.glColor3f(0.7f, 0.7f, 0.7f);
			gl.glBegin(GL2.GL_LINE_STRIP);
			for (int i = 0; i < coords2.length; i++) {
				gl.glVertex3d(x, coords2[i][0], y2 + coords2[i][1]);
			}
			for (int i = coords2.length - 1; i >= 0; i--) {
				gl.glVertex3d(x, -coords2[i][0], y2 + coords2[i][1]);
			}
			gl.glEnd();

			if (x == length2 - 0.0001D) {
				done = true;
			} else if (x > length2) {
				x = length2 - 0.0001D;
			} else {
				x += min + (1 - Math.abs(midX - x) / midX) * (max - min);
			}
		} while (x <= length2 && !done);
	}

	/**
	 * Builds the closed surface as triangle strips between consecutive slices scx and ncx, with a
	 * third slice at x2 used only for normals. A cap is drawn at the start, the slice window
	 * slides forward each pass, and x2 = -1 marks that no slice lies beyond the last one.
	 */
	private void drawSolidSurface(GL2 gl) {
		double scx = 0.01D;
		double ncx = 0;
		double x2;
		boolean done = false;

		final double length2 = bay.getLength();
		final double midWidth = length2 / 2;
		double slideX = -1;

		// For length 200, scx = 0.01 gives ncx of about 0.1003, the first strip width.
		ncx = smoothFactor(scx, midWidth);
		x2 = ncx + smoothFactor(ncx, midWidth);

		Slice.Interpolation slice1 = null;
		Slice.Interpolation slice2 = Slice.makeIntermediateSlice(bay, scx, -1);
		double[][] coords2 = slice2.getValues();
		double height2 = bay.getBottomAt(scx);

		Slice.Interpolation slice3 = null;

		int i = 0;
		// Caps the start end; the far end is closed only by the strips.
		drawSideStrip(gl, scx, height2, coords2);

		do {
			Slice.Interpolation slice3b = Slice.makeIntermediateSlice(bay, ncx, -1);
			// a negative x2 marks that there is no further slice
			if (x2 >= 0) {
				// A negative x2 sets slice3 to null, which setNormalForSlice treats as having only
				// a previous neighbour.
				slice3 = Slice.makeIntermediateSlice(bay, x2, -1);
			} else {
				slice3 = null;
			}
			double[][] coords3 = slice3b.getValues();
			double height3 = bay.getBottomAt(ncx);

			gl.glBegin(GL2.GL_TRIANGLE_STRIP);

			// The loops read coords3 using the length of coords2, so consecutive slices must have
			// the same number of points.
			for (i = 0; i < coords2.length; i++) {
				final double y1 = coords2[i][0];
				final double y2 = coords3[i][0];
				final double z1 = height2 + coords2[i][1];
				final double z2 = height3 + coords3[i][1];

				setNormal(gl, i, slice1, slice2, slice3b);
				gl.glVertex3d(scx, y1, z1);
				setNormal(gl, i, slice2, slice3b, slice3);
				gl.glVertex3d(ncx, y2, z2);
			}

			// The mirrored half is emitted in reverse order, continuing the same strip round to
			// the negative-y side with inverted normals.
			for (i = coords2.length - 1; i >= 0; i--) {
				final double y1 = -coords2[i][0];
				final double y2 = -coords3[i][0];
				final double z1 = height2 + coords2[i][1];
				final double z2 = height3 + coords3[i][1];

				setNormalForSlice(gl, i, slice1, slice2, slice3b, true);
				gl.glVertex3d(scx, y1, z1);
				setNormalForSlice(gl, i, slice2, slice3b, slice3, true);
				gl.glVertex3d(ncx, y2, z2);
			}
			gl.glEnd();
			// Slides the window: the current far slice becomes the near one for the next strip.
			scx = ncx;
			ncx += smoothFactor(scx, midWidth);
			x2 = ncx + smoothFactor(ncx, midWidth);
			slice1 = slice2;
			slice2 = slice3b;
			slice3 = slice3;
			coords2 = coords3;
			height2 = height3;
			// When the next lookahead would pass the length, x2 is clamped to length - 0.001; once
			// ncx itself passes it, ncx is clamped there and x2 becomes -1, and the loop ends
			// after the strip ending at that point.
			if (scx == length2 - 0.001D) {
				done = true;
			} else if (x2 > length2) {
				if (ncx > length2) {
					ncx = length2 - 0.001D;
					x2 = -1;
				} else {
					x2 = length2 - 0.001D;
				}
			}
			i++;
		} while (!done);
	}

	private void drawWireframe(GL2 gl) throws ContourException {
		// A new renderer is made for each build; it is only called when the WIREFRAME list is
		// rebuilt.
		SurfaceRenderer renderer = new SurfaceRenderer();
		renderer.draw(gl, bay);
	}

	/**
	 * @return the selected contour
	 */
	public Outline getSelectedContour() {
		return selectedContour;
	}

	/**
	 * height of the light rails above the bay.
	 */
	private float getHeadroom() {
		// Used by both setLights and drawBay so the lights and the rail cylinders share one
		// height.
		return settings.lightHeight + 20;
	}

	/**
	 * gl canvas.
	 */
	public GLJPanel getCanvas() {
		return canvas;
	}

	/**
	 * Right and left offset the first board angle by plus or minus 4; up and down raise the board
	 * by plus or minus 3.
	 */
	public void handleBoardKey(KeyEvent keyEvent) {

		final int key = keyEvent.getKeyCode();

		if (key == KeyEvent.VK_RIGHT) { // forward motion
			moveAlongX(keyRotateStep);
		} else if (key == KeyEvent.VK_LEFT) { // reverse motion
			moveAlongX(-keyRotateStep);
		} else if (key == KeyEvent.VK_UP) { // elevate
			raisePart(keyMoveStep);
		} else if (key == KeyEvent.VK_DOWN) {
			raisePart(-keyMoveStep);
		}
	}

	/**
	 * Arrows turn the camera one degree per press; space logs the camera values.
	 */
	public void handleCameraKey(KeyEvent keyEvent) {
		final int key = keyEvent.getKeyCode();

		if (key == KeyEvent.VK_RIGHT) {
			yawRight();
		} else if (key == KeyEvent.VK_LEFT) {
			yawLeft();
		} else if (key == KeyEvent.VK_UP) {
			pitchUp();
		} else if (key == KeyEvent.VK_DOWN) {
			pitchDown();
		} else if (key == KeyEvent.VK_SPACE) {
			logCameraSpecs();
		}
	}

	/**
	 * Right and left toggle the back and front rails, up and down change intensity; the repaint is
	 * needed because the rail setters do not repaint.
	 */
	public void handleLightsKey(KeyEvent keyEvent) {
		final int key = keyEvent.getKeyCode();

		if (key == KeyEvent.VK_RIGHT) {
			toggleBackRail();
		} else if (key == KeyEvent.VK_LEFT) {
			toggleFrontRail();
		} else if (key == KeyEvent.VK_UP) {
			adjustIntensity(intensityStep);
		} else if (key == KeyEvent.VK_DOWN) {
			adjustIntensity(-intensityStep);
		}
		repaint();
	}

	/**
	 * In nose mode up lowers and down raises the second angle, the opposite sign from
	 * handleTailKey, so the same key moves the nearer end the same way on screen.
	 */
	public void handleNoseKey(KeyEvent keyEvent) {

		final int key = keyEvent.getKeyCode();

		if (key == KeyEvent.VK_RIGHT) {
			liftBoard(keyLiftStep);
		} else if (key == KeyEvent.VK_LEFT) {
			liftBoard(-keyLiftStep);
		} else if (key == KeyEvent.VK_UP) {
			elevate(-keyElevateStep);
		} else if (key == KeyEvent.VK_DOWN) {
			elevate(keyElevateStep);
		}
	}

	public void handleTailKey(KeyEvent keyEvent) {
		final int key = keyEvent.getKeyCode();

		if (key == KeyEvent.VK_RIGHT) {
			liftBoard(keyLiftStep);
		} else if (key == KeyEvent.VK_LEFT) {
			liftBoard(-keyLiftStep);
		} else if (key == KeyEvent.VK_UP) {
			elevate(keyElevateStep);
		} else if (key == KeyEvent.VK_DOWN) {
			elevate(-keyElevateStep);
		}
	}

	/**
	 * Runs once the GL context exists: stores the drawable for repaint, sets depth, blending and
	 * smoothing state, fixes light 7's position, turns both rails on, sizes the viewport from the
	 * canvas and registers the drawable with the shared animator.
	 */
	@Override
	public void init(GLAutoDrawable drawable) {
		final GL2 gl = drawable.getGL().getGL2();
		final int[] temp = new int[1];
		final int[] temp2 = new int[1];

		this.drawable = drawable;
		gl.glClearDepth(1.0f); // set clear depth value to farthest
		gl.glEnable(GL2.GL_MULTISAMPLE);
		gl.glEnable(GL2GL3.GL_DEPTH_TEST); // enables depth testing
		gl.glDepthFunc(GL.GL_LEQUAL); // the type of depth test to do
		gl.glShadeModel(GLLightingFunc.GL_SMOOTH); // blends colors nicely
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);

		// Light 7 is placed only here, unlike lights 0 to 5, which setLights repositions each
		// frame.
		gl.glLightfv(GLLightingFunc.GL_LIGHT7, GLLightingFunc.GL_POSITION, new float[] { 1.0F, 1.0F, -1.0F, 1.0F }, 0);

		showFrontRail();
		showBackRail();

		// Reads the canvas created by createCanvas; the projection set here is replaced by reshape
		// on resize.
		setViewport(gl, canvas.getWidth(), canvas.getHeight());
		animator = Animator.getInstance();
		animator.add((AWTGLAutoDrawable) drawable);
		ShaperApp.logger.finer("gl init finished");
	}

  /**
   * creates the canvas
   */
  private void createCanvas() {
    // Creates a GLJPanel with 4x multisampling, registers this object for GL callbacks and
    // attaches the mouse listeners and a KeyHandler, which repeats scrolling while a or d is held.
    final GLProfile caps = GLProfile.getDefault();
    capabilities = new GLCapabilities(caps);
    capabilities.setSampleBuffers(true);
    capabilities.setNumSamples(4);
    canvas = new GLJPanel(capabilities);
    canvas.addGLEventListener(this);

    // popups
    final PopupMenu popup = new PopupMenu("3D Controls");
    MenuItem item = new MenuItem("Select rocker");
    popup.add(item);
    canvas.add(popup);

    canvas.addMouseListener(createPressListener());
    canvas.addMouseMotionListener(createDragListener());
    canvas.addMouseWheelListener(createWheelListener());
    canvas.addKeyListener(new KeyHandler());
    canvas.requestFocus();
  }

	/**
	 * Same setup as createCanvas, but keys are handled by an inline listener in which a and d
	 * scroll once per press and unmatched keys fall through with no default hook.
	 */
	private void createKeyedCanvas() {
		final GLProfile caps = GLProfile.getDefault();
		capabilities = new GLCapabilities(caps);
		capabilities.setSampleBuffers(true);
		capabilities.setNumSamples(4);
		canvas = new GLJPanel(capabilities);
		canvas.addGLEventListener(this);

		// popups
		final PopupMenu popup = new PopupMenu("3D Controls");
		MenuItem item = new MenuItem("Select rocker");
		popup.add(item);
		canvas.add(popup);

		canvas.addMouseListener(createPressListener());
		canvas.addMouseMotionListener(createDragListener());
		canvas.addMouseWheelListener(createWheelListener());
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				char key = keyEvent.getKeyChar();
				char keyLower = Character.toLowerCase(key);
				final int keyCode = keyEvent.getKeyCode();

				// Digit keys select presets; 0 and any digit without a case fall to the default
				// preset.
				if (Character.isDigit(key)) { // number
					int num = Integer.parseInt(String.valueOf(key));
					showPresetView(num);
				} else {
					if (key == '`') { // show current settings
						logCameraSpecs();
					}
					if (key == 'w' || key == '+' || key == '=') {
						nudgeLeft();
					} else if (key == 's' || key == '-' || key == '_') {
						nudgeRight();
					} else if (key == 'a') {
						scrollLeft();
					} else if (key == 'd') {
						scrollRight();
					} else if (keyLower == 'h') { // help
						toggleHelp();
					} else if (keyLower == 'r') {
						resetModel();
					} else if (keyLower == 'f') {
						flipBoard();
					} else if (keyCode == KeyEvent.VK_SPACE) {
						toggleCurves();
					} else if (keyLower == 'v') {
						cycleRenderMode();
					} else if (keyLower == 'c' || keyCode == KeyEvent.VK_ESCAPE) {
						setMode(ControlMode.CAMERA);
					} else if (keyLower == 'b') {
						setMode(ControlMode.BOARD);
					} else if (keyLower == 't') {
						setMode(ControlMode.TAIL);
					} else if (keyLower == 'n') {
						setMode(ControlMode.NOSE);
					} else if (keyLower == 'l') {
						setMode(ControlMode.LIGHTS);
					} else if (mode == ControlMode.CAMERA) {
						handleCameraKey(keyEvent);
					} else if (mode == ControlMode.BOARD) {
						handleBoardKey(keyEvent);
					} else if (mode == ControlMode.TAIL) {
						handleTailKey(keyEvent);
					} else if (mode == ControlMode.NOSE) {
						handleNoseKey(keyEvent);
					} else if (mode == ControlMode.LIGHTS) {
						handleLightsKey(keyEvent);
					}
				}
			}
		});
		canvas.requestFocus();
	}

	/**
	 * Builds the help dialog once, hidden; toggleHelp shows and hides it.
	 */
	private void createHelpWindow() {
		helpFrame = new BaseDialog("3D Help");
		helpFrame.setLayout(new BorderLayout());

		JEditorPane editor = new JEditorPane();
		editor.setLayout(new BorderLayout());
		editor.setEditable(false);
		editor.setEditorKit(new HTMLEditorKit());
		editor.setText("Click and <b>drag</b> the <b>mouse</b> to <b>move around the bay.</b> <br> Hold down"
				+ " the <b>shift</b> key to <b>move faster.</b><br> <b>Mouse wheel zooms</b> in and out. <br>"
				+ "<br>"
				+ "Some key commands will work regardless of the mode you are in.<Br>"
				+ "Others will only work in certain modes.<br>Below is a list of the <b>global key commands</b> and"
				+ " the available key modes:<br>"
				+ "<table border=1>"
				+ "<tr><th>Keys</th><th>Action</th></tr>"
				+ "<tr><td>0-9</td><td>Preset views and control modes</td></tr>"
				+ "<tr><td>v</td><td>Cycle through available board views:<br> <b>solid, sliced, wireframe and curves</b></td></tr>"
				+ "<tr><td>+ -</td><td>Zoom in, zoom out</td></tr>"
				+ "<tr><td>f</td><td>Flip board over</td></tr>"
				+ "<tr><td>spacebar</td><td>Toggle curves on and off</td></tr>"
				+ "</table>"
				+ "<br>The following keys allow you to <b>switch modes:</b><br>"
				+ "<table border=1>"
				+ "<tr><th>Keys</th><th>Action</th></tr>"
				+ "<tr><td>c or ESC</td><td>Camera mode</td></tr>"
				+ "<tr><td>b</td><td>Board mode</td></tr>"
				+ "<tr><td>t</td><td>Tail mode</td></tr>"
				+ "<tr><td>n</td><td>Nose mode</td></tr>"
				+ "<tr><td>l</td><td>Lights mode</td></tr>"
				+ "<tr><td>s</td><td>Scene mode (bay or no bay)</td></tr>"
				+ "</table>");

		helpFrame.add(editor, BorderLayout.CENTER);
		helpFrame.setSize(600, 600);
	}

	/**
	 * clears the display lists.
	 *
	 * @param gl
	 */
	private void clearDisplayLists(GL2 gl) {
		// Entries are set to null rather than removed, which callDisplayList treats as a list to
		// rebuild; glDeleteLists frees the old list.
		for (DisplayMode displayType : DisplayMode.copyValues()) {
			Integer list = displayLists.get(displayType);
			if (list != null) {
				displayLists.put(displayType, null);
				gl.glDeleteLists(list, 1);
			}
		}
		// Re-applying the current mode rewrites the status text, replacing the "Updating the
		// bay..." message set when the board changed.
		setMode(mode);
	}

	/**
	 * @param contour
	 * @return true if the given contour is the selected one
	 */
	public boolean isSelected(Outline contour) {
		// Compares by identity, so an equal but different contour object does not count as
		// selected.
		return selectedContour == contour;
	}

	/**
	 * @return true once the GL animator has been set up
	 */
	public boolean hasBay() {
		// True once init has registered the drawable with the animator, whether or not a board is
		// set.
		return animator != null;
	}

	/**
	 * Resets the modelview matrix before gluLookAt so camera transforms never accumulate between
	 * frames; z is the up axis and text is not used.
	 */
	private void lookAt(final GL2 gl, double cameraX, double cameraY,
											double cameraZ, double focusX, double focusY, double focusZ, String text) {

		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		gl.glLoadIdentity();

		glu.gluLookAt(cameraX, cameraY, cameraZ, focusX, focusY, focusZ,
				0, 0, 1); // z is up
	}

	public void showEndView() {
		selectContour(bay.getBottom());
	}

	public void showSelectedView() {
		// Needs a selected contour; a slice selects the slice before it, anything else selects the
		// slice at index 1.
		if (selectedContour.isSlice()) {
			selectContour(bay.getPreviousSlice((Slice) selectedContour));
		} else {
			selectContour(bay.getSlices().get(1));
		}
	}

	public void showSideView() {
		selectContour(bay.getOutline());
	}

	public void showSelectedEnd() {
		// Like showSelectedView but moves to the next slice.
		if (selectedContour.isSlice()) {
			selectContour(bay.getNextSlice((Slice) selectedContour));
		} else {
			selectContour(bay.getSlices().get(1));
		}
	}

	public void showPlanView() {
		selectContour(bay.getDeck());
	}

	public void showPresetBay(int id) {
		// Selects the slice at position id in the board's slice list.
		selectContour(bay.getSlices().get(id));
	}

	/**
	 * Sets pitch, yaw and distance fraction without clamping or repainting; callers follow with
	 * notifyChanged.
	 */
	private void setRotation(float x, float y, float distance) {
		cameraPitch = x;
		cameraYaw = y;
		settings.distance = distance;
	}

	/**
	 * Pitch is clamped just short of plus or minus 90 degrees so the view direction never lines up
	 * with the up vector (0, 0, 1) used by gluLookAt. Yaw wraps: 358 plus 5 gives 363, then 3.
	 */
	private void rotateCamera(float deltaPitch, float deltaYaw) { // x and y
		cameraPitch += deltaPitch;
		cameraYaw += deltaYaw;

		if (cameraPitch >= 90f) {
			cameraPitch = 89.99f;
		} else if (cameraPitch <= -90f) {
			cameraPitch = -89.99f;
		}

		if (cameraYaw < 0) {
			cameraYaw += 360;
		} else if (cameraYaw > 360) {
			cameraYaw -= 360;
		}

		repaint();
	}

	private void yawRight() {
		cameraYaw += 1;
		if (cameraYaw < 0) {
			cameraYaw += 360;
		}
		repaint();
	}

	/**
	 * Converts fractions into a focus point: x of the length, y of the half width, z of the
	 * thickness. For (0.34, 0, 0.5) on a board of length 200 and thickness 3 the focus is (68, 0,
	 * 1.5). Without a board nothing changes.
	 */
	private void setFocusFraction(float vectorX, float vectorY, float vectorZ) {
		if (bay == null) {
			return;
		}
		focusX = vectorX * (float) bay.getLength();
		focusY = vectorY * (float) bay.getWidth() / 2;
		focusZ = vectorZ * (float) bay.getThickness();
	}

	private void resetFocusToCenter() {
		// Reads the board directly, so a board must be set.
		focusX = (float) bay.getLength() / 2;
		focusY = 0;
		focusZ = (float) bay.getThickness() / 2;
	}

	private void pitchUp() {
		cameraPitch += 1;
		if (cameraPitch >= 90f) {
			cameraPitch = 89.99f;
		}
		repaint();
	}

	private void pitchDown() {
		cameraPitch -= 1;
		if (cameraPitch <= -90f) {
			cameraPitch = -89.99f;
		}
		repaint();
	}

  private void yawLeft() {
    cameraYaw -= 1;
    if (cameraYaw > 360) {
      cameraYaw -= 360;
    }

    repaint();
  }

	/**
	 * flags that somebody changed the bay and it needs to be regenerated for 3D preview.
	 */
	public void markBayChanged() {
		// The status text is set only with a board, and the repaint only after init; the lists are
		// rebuilt on the next display.
		viewDirty = true;
		if (bay != null) {
			editorPanel.setStatus("Updating the bay...");
		}
		if (drawable != null) {
			repaint();
		}
	}

	private void clearHook() {

	}

	/**
	 * moves the camera sideways by the current slide amount.
	 */
	private void panToTarget() {
		// Moves the stored eye sideways by the slide amount; the flag makes the next frame look
		// from the shifted eye, and notifyChanged triggers that frame.
		pendingCameraSync = true;
		double[] delta = offsetFromDelta(settings.getSlide(), false, cameraX,
				cameraY, cameraZ, focusX, focusY, focusZ);
		cameraX += delta[0];
		cameraY += delta[1];
		cameraZ += delta[2];
		settings.notifyChanged();
	}

	/**
	 * Offsets the second board angle; moveAlongX offsets the first and liftBoard the third.
	 */
	private void elevate(float degrees) {
		settings.offsetAngles(0, degrees, 0);
		settings.notifyChanged();
	}

	/**
	 * Places six positional lights in two rows at y = plus and minus (railY - 2) and heights of
	 * headroom, each row at x = 0, mid-length and length. With width 20, railY is 130, so the rows
	 * sit at y = 128 and -128.
	 */
	private void setLights(final GL2 gl) {
		final double length = bay.getLength();
		final double width = bay.getWidth();

		final float headroom = getHeadroom();
		final float railY = (float) (120 + width / 2);

		gl.glEnable(GLLightingFunc.GL_LIGHTING);
		final float[] rx = { 0, railY - 2, (float) headroom, 1.0f };
		gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_POSITION, rx, 0);

		rx[0] = (float) length / 2;
		gl.glLightfv(GLLightingFunc.GL_LIGHT1, GLLightingFunc.GL_POSITION, rx, 0);

		rx[0] = (float) length;
		gl.glLightfv(GLLightingFunc.GL_LIGHT2, GLLightingFunc.GL_POSITION, rx, 0);

		// The one array is reused for every light, so y must switch to the other row before x is
		// reset for light 3.
		rx[1] = -railY + 2;
		rx[0] = 0;
		gl.glLightfv(GLLightingFunc.GL_LIGHT3, GLLightingFunc.GL_POSITION, rx, 0);

		rx[0] = (float) length / 2;
		gl.glLightfv(GLLightingFunc.GL_LIGHT4, GLLightingFunc.GL_POSITION, rx, 0);

		rx[0] = (float) length;
		gl.glLightfv(GLLightingFunc.GL_LIGHT5, GLLightingFunc.GL_POSITION, rx, 0);
	}

	/**
	 * The flag is kept while no board is set, so the lists are cleared once a board arrives.
	 */
	private void refreshDisplayLists(GL2 gl) {
		// rebuild display lists when the view is dirty
		if (bay != null) {
			if (viewDirty) {
				clearDisplayLists(gl); // clear lists first
				viewDirty = false;
			}
		}
	}

	/**
	 * Logs pitch, yaw and distance, and the focus converted back to fractions (the inverse of
	 * setFocusFraction), in a form that can be pasted into showPresetView; needs a board for the
	 * divisions.
	 */
	public void logCameraSpecs() {
		// output for quick copy and paste
		ShaperApp.logger.info("Current camera specs (just copy and paste into the showPresetView method):");
		ShaperApp.logger
				.info("moveCamera(" + cameraPitch + "f, " + cameraYaw + "f, " + settings.distance + "f);");
		ShaperApp.logger
				.info("moveCameraFocus(" + (float) (focusX / bay.getLength()) + "f, "
						+ (float) (focusY / (bay.getWidth() / 2)) + "f," + " "
						+ (float) (focusZ / bay.getThickness()) + "f);");
		ShaperApp.logger.info("mBoardRotationX = " + settings.rotation + "f;");
	}

	/**
	 * Changes the shared height, which showPresetView resets to 0.
	 */
	private void raisePart(float inches) {
		settings.height += inches;
		settings.notifyChanged();
	}

	/**
	 * Draws synchronously through the drawable; before init it does nothing.
	 */
	public void repaint() {
		if (drawable != null) {
			drawable.display();
		}
	}

	/**
	 * Uses a GL one-dimensional evaluator with a stride of 3 doubles and order points.length / 3
	 * (4 for one cubic) and samples t from 0 to 1 in 30 equal steps, giving 31 vertices.
	 */
	private void drawBezierCurve(GL2 gl, double[] points) {
		gl.glMap1d(GL2.GL_MAP1_VERTEX_3, 0.0, 1.0, 3, points.length / 3, DoubleBuffer.wrap(points));
		gl.glEnable(GL2.GL_MAP1_VERTEX_3);
		gl.glBegin(GL2.GL_LINE_STRIP);
		final int steps = 30;
		for (int i = 0; i <= steps; i++) {
			gl.glEvalCoord1f(i / (float) steps);
		}
		gl.glEnd();
	}

	/**
	 * @param withControlPolygon
	 *          whether the control polygon is drawn as well
	 */
	private void drawCurvePoints(GL2 gl, Point2D.Double[] values, PlaneOrientation plane, boolean withControlPolygon) {
		// Maps 2D control points into 3D by plane, for example (x, y) becomes (0, x, y) in the YZ
		// plane; the 12-slot buffer holds exactly four points, which drawContourEdges always
		// passes.
		int count = 0;
		double[] newValues = new double[12];
		for (int i = 0; i < values.length; i++) {
			if (plane == PlaneOrientation.XY_PLANE) {
				newValues[count++] = values[i].x;
				newValues[count++] = values[i].y;
				newValues[count++] = 0; // z
			} else if (plane == PlaneOrientation.YZ_PLANE) {
				newValues[count++] = 0; // x
				newValues[count++] = values[i].x;
				newValues[count++] = values[i].y;
			} else if (plane == PlaneOrientation.XZ_PLANE) {
				newValues[count++] = values[i].x;
				newValues[count++] = 0; // y
				newValues[count++] = values[i].y;
			}
		}

		drawBezierCurve(gl, newValues);
		if (withControlPolygon) {
			drawControlPolygon(gl, newValues);
		}
	}

	/**
	 * With guides on, GL_LINES joins the values in pairs: the first anchor to its handle, and the
	 * second handle to the next anchor.
	 */
	private void drawControlPolygon(GL2 gl, double[] values) {
		if (showCurveGuides) {
			gl.glColor4f(0.6f, 1f, 1f, 0.9f);
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex3d(values[0], values[1], values[2]);
			gl.glVertex3d(values[3], values[4], values[5]);
			gl.glVertex3d(values[6], values[7], values[8]);
			gl.glVertex3d(values[9], values[10], values[11]);
			gl.glEnd();
		}
	}

	/**
	 * draws board model.
	 *
	 * @param drawable
	 */
	private void drawModel(GLAutoDrawable drawable) throws ContourException,
			IOException {
		// The board transform is pushed and popped so it does not reach the room or the next
		// frame. While a handle is held the model is hidden; with curves on over a non-curve mode
		// the surface is drawn inside the polygon-offset calls and the curves, ribs and rails
		// after the overlay setup.
		final GL2 gl = drawable.getGL().getGL2();

		gl.glPushMatrix();
		applyCameraTransform(gl);

		if (!hidePreview) {
			if (showCurves && settings.renderMode != PreviewSettings.RenderMode.CURVES) {
				GLStateUtil.enablePolygonOffset(gl);
				drawSelectedMode(drawable);
				GLStateUtil.disablePolygonOffset(gl);
				GLStateUtil.setupOverlay(gl);
				drawBayParts(gl, bay);
			} else { // draw normally
				drawSelectedMode(drawable);
			}
		}

		gl.glPopMatrix();
	}

	/**
	 * @param bay
	 * @throws IOException
	 * @throws ContourException
	 */
	private void drawBayParts(GL2 gl, Board bay) throws ContourException,
			IOException {
		// Deck and bottom curves, slice ribs and rails are drawn over the current render mode.
		if (bay == null) {
			return;
		}
		drawBayCurves(gl, bay);
		drawRibs(gl, bay);
		drawRailLines(gl, bay);
	}

	private void drawSelectedMode(GLAutoDrawable drawable)
			throws ContourException, IOException {
		final GL2 gl = drawable.getGL().getGL2();
		final PreviewSettings.RenderMode currentMode = settings.renderMode;
		if (currentMode == PreviewSettings.RenderMode.SOLID) {
			drawSolidMode(gl);
		} else if (currentMode == PreviewSettings.RenderMode.SLICED) {
			drawSlicedMode(gl);
		} else if (currentMode == PreviewSettings.RenderMode.WIREFRAME) {
			drawWireframeMode(gl);
		} else if (currentMode == PreviewSettings.RenderMode.CURVES) {
			drawCurves(gl);
		}

		// Toolpath previews are added in every render mode, but only when the TOOLPATH_PREVIEWS
		// feature is licensed.
		if (ShaperApp.isLicensed(FeatureFlag.TOOLPATH_PREVIEWS)) {
			drawToolpathPreviews(gl);
		}
	}

	/**
	 * draws contour edges and curves.
	 *
	 * @param gl
	 * @param contour
	 */
	private void drawContour(GL2 gl, Outline contour,
													 PlaneOrientation planeType) {
		// Draws the contour with its mirrored half allowed.
		drawContourEdges(gl, contour, planeType, true);
	}

	/**
	 * draws contour.
	 *
	 * @param gl
	 * @param contour
	 */
	private void drawContourEdges(GL2 gl, Outline contour,
																PlaneOrientation planeType, boolean allowSymmetric) {
		// Joins consecutive nodes into cubic segments: anchor, that node's second handle, the next
		// node's first handle, next anchor; the contour needs at least one point. A contour with a
		// transform is drawn again once, mirrored in y for the XY and YZ planes, and that
		// recursive call is barred from mirroring again.
		final Iterator iterator = contour.getPoints().iterator();
		final boolean symmetric = contour.getTransform() != null; // mirrored half only if the contour has a mirror

		CubicBezier lastNode = (CubicBezier) iterator.next();

		Point2D.Double[] curve = new Point2D.Double[4];
		boolean withControlPolygon = false;

		// The control polygon is shown only for the selected contour while the selection is a
		// slice, and never for its mirrored copy.
		if (selectedContour != null && selectedContour.isSlice()) {
			withControlPolygon = contour == selectedContour && allowSymmetric;
		}

		while (iterator.hasNext()) {
			final CubicBezier newNode = (CubicBezier) iterator.next();
			curve[0] = lastNode.getAnchor();
			curve[1] = lastNode.getSecondHandle();
			curve[2] = newNode.getFirstHandle();
			curve[3] = newNode.getAnchor();
			drawCurvePoints(gl, curve, planeType, withControlPolygon);
			lastNode = newNode;
		}

		if (symmetric && allowSymmetric) {
			gl.glPushMatrix();
			// The XZ plane gets no scale, so its second pass retraces the same curve.
			if (planeType == PlaneOrientation.XY_PLANE) {
				gl.glScalef(1, -1, 1);
			} else if (planeType == PlaneOrientation.YZ_PLANE) {
				gl.glScalef(1, -1, 1);
			}
			drawContourEdges(gl, contour, planeType, false);
			gl.glPopMatrix();
		}

	}

	private void drawPlaceholder(GLAutoDrawable drawable) {

	}

	/**
	 * Curve overlays first, then the solid surface at half opacity.
	 */
	private void drawCurves(GL2 gl) throws ContourException, IOException {
		GLStateUtil.setupOverlay(gl);
		drawBayParts(gl, bay);
		drawCurvesAndSurface(gl);
	}

	/**
	 * Lighting is off so the cut lines keep the dark green; only TOP and BOTTOM preview modes draw
	 * a list.
	 */
	private void drawToolpathPreviews(GL2 gl) throws ContourException,
			IOException {
		gl.glDisable(GLLightingFunc.GL_LIGHTING);
		gl.glEnable(GL2GL3.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4d(0, 0.33f, 0, 0.8f);
		if (settings.previewMode == PreviewSettings.PreviewMode.TOP) {
			callDisplayList(gl, DisplayMode.TOPCUTS);
		} else if (settings.previewMode == PreviewSettings.PreviewMode.BOTTOM) {
			callDisplayList(gl, DisplayMode.BOTCUTS);
		}
	}

	/**
	 * @param gl
	 * @param type
	 * @throws IOException
	 * @throws ContourException
	 */
	private void callDisplayList(GL2 gl, DisplayMode type)
			throws ContourException, IOException {

		// Built lazily on first use after a clear; if the build throws, the exception leaves here,
		// and later frames find -1 and skip the list.
		Integer list = displayLists.get(type);

		// rebuild if outdated
		if (list == null) {
			list = buildDisplayList(gl, type);
		}
		// draw display list
		if (list.intValue() != -1) {
			gl.glCallList(list);
		}
	}

	/**
	 * draws the plan outline.
	 */
	private void drawBaseOutline(GL2 gl, Board bay) {
		// Draws the outline in the XY plane, mirrored when it has a transform.
		drawContour(gl, bay.getOutline(), PlaneOrientation.XY_PLANE);
	}

	/**
	 * draws the bottom and deck curves in the xz plane assuming y=0.
	 *
	 * @param gl
	 */
	private void drawBayCurves(GL2 gl, Board bay) {
		// Both curves lie in the XZ plane at y = 0.
		drawContour(gl, bay.getBottom(), PlaneOrientation.XZ_PLANE);
		drawContour(gl, bay.getDeck(), PlaneOrientation.XZ_PLANE);
	}

	private void drawRailLines(GL2 gl, Board bay) throws ContourException,
			IOException {

		gl.glColor3f(1.0f, 0.0f, 0.0f);
		// drawRails sets its own red inside the list as well.
		callDisplayList(gl, DisplayMode.RAIL);
	}

	/**
	 * draws the bay: room, light rails and rail supports.
	 *
	 * @param drawable
	 */
	private void drawBay(GLAutoDrawable drawable) {
		// Draws the room as a box from 100 units before the board to 100 past its end, y from -150
		// to 150 and z from -80 to 100, with back faces culled so walls facing away from the
		// camera are left out. Then the translucent light rails, whose alpha is the light
		// intensity, and two supports made from scaled unit cubes.
		final GL2 gl = drawable.getGL().getGL2();

		final double length = bay.getLength();

		final float cloggerLength = 3;
		final float roomDepth = 80; // room size
		final float wallHeight = 100;
		final float wallWidth = 150;

		final float padding = 100;

		final float headroom = getHeadroom();

		final float length3 = (float) length;

		// rail height depends on ceiling
		final float railHeight = headroom + cloggerLength;

		// Support thickness across y; each support is centred 10 units inside its wall.
		final double thickness1 = 20;

		final GLUquadric quad = glu.gluNewQuadric();

		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GLLightingFunc.GL_LIGHTING);
		gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
		gl.glEnable(GL.GL_CULL_FACE); // don't render other side of walls
		gl.glCullFace(GL.GL_BACK);

		// walls and floor
		gl.glBegin(GL2.GL_QUADS);

		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glColor3f(0.0f, 0.3f, 0.5f);

		// floor
		gl.glNormal3f(0, 0, 1.0F);
		gl.glVertex3d(-padding, wallWidth, -roomDepth);
		gl.glVertex3d(-padding, -wallWidth, -roomDepth);
		gl.glVertex3d(length + padding, -wallWidth, -roomDepth);
		gl.glVertex3d(length + padding, wallWidth, -roomDepth);

		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glColor3f(0.0f, 0.3f, 0.5f);
		// left
		gl.glNormal3f(1f, 0, 0);
		gl.glVertex3d(-padding, wallWidth, -roomDepth);
		gl.glVertex3d(-padding, wallWidth, wallHeight);
		gl.glVertex3d(-padding, -wallWidth, wallHeight);
		gl.glVertex3d(-padding, -wallWidth, -roomDepth);

		// right
		gl.glNormal3f(-1f, 0, 0);
		gl.glVertex3d(length + padding, -wallWidth, -roomDepth);
		gl.glVertex3d(length + padding, -wallWidth, wallHeight);
		gl.glVertex3d(length + padding, wallWidth, wallHeight);
		gl.glVertex3d(length + padding, wallWidth, -roomDepth);

		// back
		gl.glNormal3f(0, -1f, 0);
		gl.glVertex3d(-padding, wallWidth, -roomDepth);
		gl.glVertex3d(length + padding, wallWidth, -roomDepth);
		gl.glVertex3d(length + padding, wallWidth, wallHeight);
		gl.glVertex3d(-padding, wallWidth, wallHeight);

		// front
		gl.glNormal3f(0, 1f, 0);
		gl.glVertex3d(-padding, -wallWidth, wallHeight);
		gl.glVertex3d(length + padding, -wallWidth, wallHeight);
		gl.glVertex3d(length + padding, -wallWidth, -roomDepth);
		gl.glVertex3d(-padding, -wallWidth, -roomDepth);

		gl.glEnd();

		gl.glDisable(GL.GL_CULL_FACE);
		// light rails
		final float transparency = settings.intensity;

		// Depth testing is off while the translucent rails are drawn, then lighting and depth
		// testing are switched back on for the supports.
		gl.glDisable(GLLightingFunc.GL_LIGHTING);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);

		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(1, 1, 1, transparency);
		if (showFrontRail) {
			gl.glPushMatrix();
			gl.glTranslatef(0, wallWidth - 2, headroom);
			// gluCylinder extends along local z; rotating 90 degrees about y points it along x, so
			// each rail runs from x = 0 to the board length.
			gl.glRotatef(90, 0, 1, 0);
			glu.gluCylinder(quad, 2.0, 2.0, length, 20, 20);
			gl.glPopMatrix();
		}

		if (showBackRail) {
			gl.glPushMatrix();
			gl.glTranslatef(0, -wallWidth + 2, headroom);
			gl.glRotatef(90, 0, 1, 0);
			glu.gluCylinder(quad, 2.0, 2.0, length, 20, 20);
			gl.glPopMatrix();
		}

		float halfThickness = 1.5f;

		gl.glEnable(GLLightingFunc.GL_LIGHTING);
		gl.glEnable(GL.GL_DEPTH_TEST);

		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glColor3f(0.5f, 0.4f, 0.3f);

		// rail supports
		gl.glPushMatrix();
		gl.glTranslated(0, wallWidth - thickness1 / 2, railHeight);
		gl.glScaled(length3, thickness1, halfThickness);
		// glutSolidCube is centred on the origin; shifting half a unit before the scale makes each
		// support span x from 0 to the length, 20 units wide and 1.5 high.
		gl.glTranslated(0.5, 0, 0);
		new GLUT().glutSolidCube(1f);
		gl.glPopMatrix();

		gl.glPushMatrix();
		gl.glTranslated(0, -wallWidth + thickness1 / 2, railHeight);
		gl.glScaled(length3, thickness1, halfThickness);
		gl.glTranslated(0.5, 0, 0);
		new GLUT().glutSolidCube(1f);
		gl.glPopMatrix();

		if (showGuides) {
			drawTextures(gl, wallWidth);
		}
	}

	/**
	 * draws the surface and control curves.
	 */
	private void drawCurvesAndSurface(GL2 gl) throws ContourException, IOException {
		// Draws the solid surface list at 0.5 alpha.
		drawTransparentSurface(gl, 0.5D);
	}

	/**
	 * draws the solid surface display list transparently.
	 *
	 * @param gl
	 * @param alpha
	 * @throws IOException
	 * @throws ContourException
	 */
	private void drawTransparentSurface(GL2 gl, double alpha)
			throws ContourException, IOException {
		// The SOLID list sets no colour, so the colour with alpha set here decides its tint and
		// transparency.
		GLStateUtil.setupOverlay(gl);
		gl.glColor4d(1, 1, 1, alpha);
		GLStateUtil.enablePolygonOffset(gl);
		callDisplayList(gl, DisplayMode.SOLID);
		GLStateUtil.disablePolygonOffset(gl);
	}

	/**
	 * draws the sliced render mode.
	 *
	 * @param gl
	 * @throws IOException
	 * @throws ContourException
	 */
	private void drawSlicedMode(GL2 gl) throws ContourException,
			IOException {

		// Draws the sliced list after the overlay setup.
		GLStateUtil.setupOverlay(gl);
		callDisplayList(gl, DisplayMode.SLICED);
	}

	/**
	 * Each rib is moved to its slice's x2 and to the bottom height there, the same offset
	 * selectContour gives the handles.
	 */
	private void drawRibs(GL2 gl, Board bay) {
		for (Slice slice : bay.getSlices()) {
			gl.glPushMatrix();
			gl.glTranslated(slice.getX2(), 0, bay.getBottomAt(slice.getX2()));
			drawContour(gl, slice, PlaneOrientation.YZ_PLANE);
			gl.glPopMatrix();
		}
	}

	/**
	 * draw solid into a single draw list.
	 *
	 * @param gl
	 * @throws IOException
	 * @throws ContourException
	 */
	private void drawSolidMode(GL2 gl) throws ContourException,
			IOException {
		// Enable, lighting and current-colour state are pushed and popped so the white, non-shiny
		// material does not leak into later drawing.
		gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_LIGHTING_BIT | GL2.GL_CURRENT_BIT);
		gl.glEnable(GLLightingFunc.GL_LIGHTING);
		gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);

		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glColor3f(1f, 1f, 1f);
		gl.glMaterialf(GL.GL_FRONT, GLLightingFunc.GL_SHININESS, 0);
		GLStateUtil.enablePolygonOffset(gl);
		callDisplayList(gl, DisplayMode.SOLID);
		GLStateUtil.disablePolygonOffset(gl);
		gl.glPopAttrib();
	}

	/**
	 * draws the wireframe render mode.
	 *
	 * @param gl
	 * @throws IOException
	 * @throws ContourException
	 */
	private void drawWireframeMode(GL2 gl) throws ContourException,
			IOException {

		// Wire lines first, then the surface at 0.75 alpha over them.
		GLStateUtil.setupOverlay(gl);
		callDisplayList(gl, DisplayMode.WIREFRAME);
		drawTransparentSurface(gl, 0.75D);
	}

	/**
	 * Resets all board settings and repaints.
	 */
	private void resetModel() {
		settings.reset();
		settings.notifyChanged();
	}

	/**
	 * called when the drawable is resized.
	 */
	@Override
	public void reshape(final GLAutoDrawable drawable, final int x, final int y,
											final int width, final int height) {
		// JOGL calls this on resize, so the projection follows the new aspect ratio.
		setViewport((GL2) drawable.getGL(), width, height);
	}

	/**
	 * Offsets the first board angle, used in board mode.
	 */
	private void moveAlongX(float inches) {
		settings.offsetAngles(inches, 0, 0);
		settings.notifyChanged();
	}

	/**
	 * Selects a contour and, for a slice, creates handles per node: MAIN for interior nodes (every
	 * node for a profile), CONTROL1 unless the node is first or lacks a first handle, CONTROL2
	 * unless it is last or lacks a second handle. Null clears the selection; either way the view
	 * repaints.
	 */
	private void selectContour(Outline contour) {
		PlaneOrientation type = null;
		selectedContour = contour;

		if (contour != null && contour.isSlice()) {
			// Plan is tested before slice, so a contour reporting both gets the XY plane.
			if (contour.isPlan()) { // set plane
				type = PlaneOrientation.XY_PLANE;
				planeScale = 0.8F * baseScale;
			} else if (contour.isSlice()) {
				type = PlaneOrientation.YZ_PLANE;
				planeScale = 0.1F * baseScale;
			} else if (contour.isProfile()) {
				type = PlaneOrientation.XZ_PLANE;
				planeScale = 0.8F * baseScale;
			}

			planeType = type;

			// add controller points
			CubicBezier firstNode = contour.getFirstPoint();
			CubicBezier lastNode = contour.getLastPoint();

			for (Iterator iterator = contour.getPoints().iterator(); iterator
					.hasNext();) {
				ControlPointHandle main = null;
				ControlPointHandle control1 = null;
				ControlPointHandle control2 = null;
				CubicBezier node = (CubicBezier) iterator.next();
				boolean firstPoint = node == firstNode;
				boolean endPoint = node == lastNode;

				// offset handles to the slice position
				Vec3 offset = new Vec3(0, 0, 0);
				// Slice handles are moved to the slice's x and the bottom height there, matching
				// where drawRibs draws the slice.
				if (contour.isSlice()) {
					double value = ((Slice) contour).getX2();
					offset.setX((float) value);
					offset.setZ((float) bay.getBottomAt(value));
				}

				if ((contour.isProfile()) || !(firstPoint || endPoint)) {
					main = createHandle(node, type, ControlPointHandle.PointRole.MAIN, offset);
				}

				if (!(firstPoint || node.getFirstHandle() == null)) {
					control1 = createHandle(node, type, ControlPointHandle.PointRole.CONTROL1, offset);
				}

				if (!(endPoint || node.getSecondHandle() == null)) {
					control2 = createHandle(node, type, ControlPointHandle.PointRole.CONTROL2, offset);
				}

				// All handles of one node get the same three-member group, with null for roles not
				// created.
				if (main != null) {
					main.setFollowers(main, control1, control2);
				}

				if (control1 != null) {
					control1.setFollowers(main, control1, control2);
				}

				if (control2 != null) {
					control2.setFollowers(main, control1, control2);
				}
			}
		}

		repaint();
	}

	/**
	 * Replaces the clear colour and redraws.
	 */
	public void setBackground(Color color) {
		background = color;
		repaint();
	}

	/**
	 * sets the bay for drawing.
	 *
	 * @param bay
	 */
	public void setBay(Board bay) {
		// Boards for which isBrx returns true are refused, leaving no board and only the
		// background drawn. For an accepted board the zoom slider goes to 0, the default preset is
		// applied unless the camera was rotated, the size fields are read from the deck's last
		// anchor and the outline is selected.
		boolean ignoreBay = (bay != null && bay.isBrx());

		if (ignoreBay) {
			editorPanel.setStatus("Bay disabled for BRX files");
			this.bay = null;
		} else {
			editorPanel.setStatus("Updating the bay...");
			this.bay = bay;
		}
		viewDirty = true;
		if (this.bay != null) {
			zoomLevel = 0;
			editorPanel.setSlide(zoomLevel);
			if (!isRotated()) {
				showPresetView(0);
			}
			bayView = new ModelBoundsFactory(this.bay);

			// A deck last anchor at (180, 6) gives boardWidth 180 and boardHalfHeight 3.
			CubicBezier firstNode = this.bay.getDeck().getLastPoint();
			startX = 0;
			boardWidth = (float) firstNode.getAnchor().x;
			boardHalfHeight = (float) firstNode.getAnchor().y / 2;
			showSideView();
		}
	}

	/**
	 * sets the mode.
	 *
	 * @param type
	 */
	public void setMode(ControlMode type) {
		// Updates the mode label and status in the editor panel; TAIL and NOSE are also remembered
		// in lastPartMode, and null leaves both texts empty.
		String text = "";
		String status = "";
		mode = type;

		// set the correct screen mode
		if (type == ControlMode.CAMERA) {
			text = "Camera";
			status = "Arrow keys move camera. +- keys zoom.";
		} else if (type == ControlMode.BOARD) {
			text = "Board";
			status = "Left/right arrows=rotate board.  up/down arrows=raise board.";
		} else if (type == ControlMode.TAIL) {
			lastPartMode = type;
			text = "Tail";
			status = "left/right arrows=swing tail.  up/down arrows=raise tail.";
		} else if (type == ControlMode.NOSE) {
			lastPartMode = type;
			text = "Nose";
			status = "left/right arrows=swing nose.  up/down arrows=raise nose.";
		} else if (type == ControlMode.LIGHTS) {
			text = "Lights";
			status = "left/right arrows=toggle lights.  up/down arrows=light brightness.";
		} else if (type == ControlMode.SCENE) {
			text = "Scene";
			status = "p=toggle posters. w=toggle walls/room.";
		}

		editorPanel.setMode(text);
		editorPanel.setStatus(status);
	}

	/**
	 * Called from handle pick and release, but has no body.
	 */
	private void onModeChanged() {
	}

	/**
	 * Neither setter repaints; the flags are read in setupLighting and drawBay on the next frame.
	 */
	public void setFrontRailVisible(boolean visible) {
		showFrontRail = visible;
	}

	public void setBackRailVisible(boolean visible) {
		showBackRail = visible;
	}

	/**
	 * each frame, we setup lighting on the gl canvas.
	 *
	 * @param drawable
	 */
	private void setupLighting(GLAutoDrawable drawable) {
		// Scales all six rail lights by intensity and doubles the diffuse of light 7; with
		// intensity 1, ambient is 0.1, diffuse 0.4 and specular 0.4, and light 7's diffuse 0.8.
		// The front rail switches lights 0 to 2, the back rail lights 3 to 5, and light 7 is
		// always on.
		final GL2 gl = drawable.getGL().getGL2();

		final float intensity = settings.intensity;

		// scale the light colors by the intensity
		float ambientOffset = 0.1f * intensity;
		float diffuseOffset = 0.4f * intensity;
		float specularOffset = 0.4f * intensity;

		final float ambient[] = { ambientOffset, ambientOffset, ambientOffset, 1.0f };
		final float diffuse[] = { diffuseOffset, diffuseOffset, diffuseOffset, 1.0f };
		final float specular[] = { specularOffset, specularOffset, specularOffset, 1.0f };
		final float none[] = { 0.0f, 0.0f, 0.0f, 0f };

		gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_SPECULAR, specular, 0);

		gl.glLightfv(GLLightingFunc.GL_LIGHT1, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT1, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT1, GLLightingFunc.GL_SPECULAR, specular, 0);

		gl.glLightfv(GLLightingFunc.GL_LIGHT2, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT2, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT2, GLLightingFunc.GL_SPECULAR, specular, 0);

		gl.glLightfv(GLLightingFunc.GL_LIGHT3, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT3, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT3, GLLightingFunc.GL_SPECULAR, specular, 0);

		gl.glLightfv(GLLightingFunc.GL_LIGHT4, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT4, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT4, GLLightingFunc.GL_SPECULAR, specular, 0);

		gl.glLightfv(GLLightingFunc.GL_LIGHT5, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT5, GLLightingFunc.GL_DIFFUSE, diffuse, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT5, GLLightingFunc.GL_SPECULAR, specular, 0);

		// sun
		gl.glLightfv(GLLightingFunc.GL_LIGHT7, GLLightingFunc.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT7, GLLightingFunc.GL_DIFFUSE, new float[]{diffuseOffset * 2, diffuseOffset * 2, diffuseOffset * 2}, 0);
		gl.glLightfv(GLLightingFunc.GL_LIGHT7, GLLightingFunc.GL_SPECULAR, specular, 0);

		if (showFrontRail) {
			gl.glEnable(GLLightingFunc.GL_LIGHT0);
			gl.glEnable(GLLightingFunc.GL_LIGHT1);
			gl.glEnable(GLLightingFunc.GL_LIGHT2);
		} else {
			gl.glDisable(GLLightingFunc.GL_LIGHT0);
			gl.glDisable(GLLightingFunc.GL_LIGHT1);
			gl.glDisable(GLLightingFunc.GL_LIGHT2);
		}
		if (showBackRail) {
			gl.glEnable(GLLightingFunc.GL_LIGHT3);
			gl.glEnable(GLLightingFunc.GL_LIGHT4);
			gl.glEnable(GLLightingFunc.GL_LIGHT5);
		} else {
			gl.glDisable(GLLightingFunc.GL_LIGHT3);
			gl.glDisable(GLLightingFunc.GL_LIGHT4);
			gl.glDisable(GLLightingFunc.GL_LIGHT5);
		}

		// always show sun
		gl.glEnable(GLLightingFunc.GL_LIGHT7);

	}

	/**
	 * positions the camera from yaw, pitch and distance around the focus point.
	 *
	 * @param drawable
	 */

	private void drawCamera(GLAutoDrawable drawable) {
		// Normally places the eye on a sphere around the focus; a pending pan instead replays the
		// stored eye once.
		if (pendingCameraSync) {
			drawCameraSync(drawable);
			pendingCameraSync = false;
			return;
		}

		final GL2 gl = drawable.getGL().getGL2();
		// distance is a fraction of board length. Example: fraction 1, length 200, yaw 90, pitch 0
		// gives an offset of (0, 200, 0), so the eye sits 200 units along positive y from the
		// focus.
		float distance = settings.distance * (float) bay.getLength();

		// translate out
		final double cameraX = (distance * Math.cos(Math.toRadians(cameraYaw)) * Math.cos(Math.toRadians(cameraPitch)));
		final double cameraY = (distance * Math.sin(Math.toRadians(cameraYaw)) * Math.cos(Math.toRadians(cameraPitch)));
		final double cameraZ = (distance * Math.sin(Math.toRadians(cameraPitch)));

		final double cameraX3 = cameraX + focusX;
		final double cameraY3 = cameraY + focusY;
		final double cameraZ3 = cameraZ + focusZ;

		// Stored so panToTarget can shift this exact eye position.
		this.cameraX = cameraX3;
		this.cameraY = cameraY3;
		this.cameraZ = cameraZ3;

		lookAt(gl, cameraX3, cameraY3, cameraZ3, focusX, focusY, focusZ,
				"SceneView   ");
	}

	/**
	 * re-applies the stored camera position.
	 *
	 * @param drawable
	 */
	private void drawCameraSync(GLAutoDrawable drawable) {
		// Replays the eye last stored by drawCamera, as shifted by panToTarget.
		GL2 gl = drawable.getGL().getGL2();
		lookAt(gl, cameraX, cameraY, cameraZ, focusX, focusY,
				focusZ, "SceneViewXYZ");
	}

	/**
	 * draws the two guide textures beside the bay.
	 *
	 * @param gl
	 */
	private void drawTextures(GL2 gl, float reference) {
		// Draws two textured squares in the x-z plane beside the room at y near reference: a
		// 20-unit side quad ending at x = 0 and a 30-unit end quad above it starting at z = 20.
		// DECAL mode is set for them and MODULATE restored after, together with disabling
		// texturing.
		gl.glDisable(GLLightingFunc.GL_COLOR_MATERIAL);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

		gl.glBindTexture(GL.GL_TEXTURE_2D, sideTexture);

		float sideSize = 20;
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_DECAL);
		gl.glPushMatrix();

		gl.glTranslatef(-sideSize, reference - sideSize / 2, 0);
		gl.glBegin(GL2.GL_QUADS);

		// Front Face
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3f(0, 0, 0); // Bottom Left Of The Texture and Quad
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3f(sideSize, 0, 0); // Bottom Right Of The Texture and Quad
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3f(sideSize, 0, sideSize); // Top Right Of The Texture and Quad
		// Top Left Of The Texture and Quad
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3f(0, 0, sideSize);

		gl.glEnd();
		gl.glPopMatrix();

		// END
		gl.glBindTexture(GL.GL_TEXTURE_2D, endTexture);
		float endSize = 30;
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_DECAL);

		gl.glPushMatrix();
		gl.glTranslatef(-endSize, reference - 1.5f, sideSize);
		gl.glBegin(GL2.GL_QUADS);

		// Front Face
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3f(0, 0, 0); // Bottom Left Of The Texture and Quad
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3f(endSize, 0, 0); // Bottom Right Of The Texture and Quad
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3f(endSize, 0, endSize); // Top Right Of The Texture and Quad
		// Top Left Of The Texture and Quad
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3f(0, 0, endSize);

		gl.glEnd();
		gl.glPopMatrix();

		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
	}

	/**
	 * Each preset sets orbit angles and distance, focus fraction, board angles and a control mode;
	 * preset 9 also centres the focus, zeroes the pivot and resets the slider, and any other
	 * number resets all settings. Every preset ends by zeroing height and notifying, which
	 * repaints.
	 */
	private void showPresetView(int presetName) {
		ShaperApp.logger.finer("show preset view " + presetName);
		switch (presetName) {
		case 1:
			setRotation(0, 180, 0.5625547F);
			setFocusFraction(0.34F, 0F, 0.50F);
			settings.setAngles(0.0F, 0.0F, 0.0F);
			setMode(ControlMode.TAIL);
			break;
		case 2:
			setRotation(90, 180, 0.1F);
			setFocusFraction(0.0F, 0.0F, 0.0F);
			settings.setAngles(180, 0, 0);
			setMode(ControlMode.TAIL);
			break;
		case 3:
			setRotation(5.5F, 192.5F, 0.15F);
			setFocusFraction(0.1F, 0.0F, 0.0F);
			settings.setAngles(190, 0, 0);
			setMode(ControlMode.TAIL);
			break;
		case 4:
			setRotation(8.5F, 0, .2f);
			setFocusFraction(1.0F, 0F, 1.f);
			settings.setAngles(0.0F, 0.0F, 0.0F);
			setMode(ControlMode.NOSE);
			break;
		case 5:
			setRotation(89, 0, .2f);
			setFocusFraction(1.0F, 0F, 1.f);
			settings.setAngles(0.0F, 0.0F, 0.0F);
			setMode(ControlMode.NOSE);
			break;
		case 6:
			setRotation(16.490013F, 256.75F, 0.20000002F);
			setFocusFraction(1.0F, 0F, 1.0F);
			settings.setAngles(0.0F, 0.0F, 0.0F);
			setMode(ControlMode.NOSE);
			break;
		case 7:
			setRotation(-8.0F, 360, 0.671916F);
			setFocusFraction(0.6134033F, 0.00F, 0.5F);
			settings.setAngles(-180, 0, 0);
			setMode(ControlMode.NOSE);
			break;
		case 8:
			setRotation(4F, 360, 0.671916F);
			setFocusFraction(0.39468065F, 0.00F, 0.5f);
			settings.setAngles(-180, 0, 0);
			setMode(ControlMode.NOSE);
			break;

		case 9:
			setRotation(0, 90, 1f);
			// resetFocusToCenter reads the board directly, so preset 9 needs a board.
			resetFocusToCenter();
			settings.setAngles(0, 0, 0);
			double[] values = { 0d, 0d, 0d, 0d };
			settings.setPivot(values);
			setMode(ControlMode.CAMERA);
			zoomLevel = 0;
			editorPanel.setSlide(zoomLevel);
			break;
		default:
			setRotation(16F, 138F, 1.0F);
			setFocusFraction(0.34F, 0.0F, 0.50F);
			settings.reset();
			break;
		}

		settings.height = 0;
		settings.notifyChanged();
	}

	/**
	 * The slider value becomes a pivot shift along x of length times the value, so 0.25 on a 200
	 * long board moves the model 50 units; the stored zoomLevel is the negated value.
	 */
	public void setZoomLevel(double zoomLevel2) {
		zoomLevel = -zoomLevel2;

		if (bay != null) {

			double value = bay.getLength() * zoomLevel2;

			double[] coords = { 0, 0, 0 };
			coords[0] = value;

			settings.setPivot(coords);
		}
	}

	/**
	 * Moves the slider position by the settings slide amount and pushes it to the editor panel;
	 * also called repeatedly from ScrollLeftThread.
	 */
	public void scrollLeft() {
		double amount = settings.getSlide();
		zoomLevel -= amount;
		editorPanel.setSlide(zoomLevel);
	}

	public void scrollRight() {
		double amount = settings.getSlide();
		zoomLevel += amount;
		editorPanel.setSlide(zoomLevel);
	}

	/**
	 * Offsets the third board angle.
	 */
	private void liftBoard(float degrees) {
		settings.offsetAngles(0, 0, degrees);
		settings.notifyChanged();
	}

	/**
	 * Switches the curve overlay drawn in drawModel.
	 */
	public void toggleCurves() {
		showCurves = !showCurves;
		repaint();
	}

	/**
	 * The local flag and the dialog's visibility are switched together.
	 */
	private void toggleHelp() {
		helpVisible = !helpVisible;
		helpFrame.setVisible(helpVisible);
	}

	public void toggleFrontRail() {
		setFrontRailVisible(!showFrontRail);
	}

	/**
	 * Switches the guide textures drawn at the end of drawBay.
	 */
	private void toggleGuides() {
		showGuides = !showGuides;
		repaint();
	}

	public void toggleBackRail() {
		setBackRailVisible(!showBackRail);
	}

	/**
	 * Shifts the focus point by the given amounts.
	 */
	private void offsetFocus(float focusX2, float focusY2, float focusZ2) {
		focusX += focusX2;
		focusY += focusY2;
		focusZ += focusZ2;
	}

	public void hideFrontRail() {
		setFrontRailVisible(false);
	}

	public void hideBackRail() {
		setBackRailVisible(false);
	}

	public void showFrontRail() {
		setFrontRailVisible(true);
	}

	public void showBackRail() {
		setBackRailVisible(true);
	}

	/**
	 * sets the viewport (screen area)
	 *
	 * @param gl
	 * @param w
	 * @param h
	 */
	private void setViewport(final GL2 gl, final int w, final int h) {
		// 35 degree vertical field of view with near and far planes at 3 and 2000; the projection
		// matrix is left current, and lookAt switches back to modelview before anything is drawn.
		gl.glViewport(0, 0, w, h); // set viewport to be area of canvas
		gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION); // choose projection matrix to be modified
		gl.glLoadIdentity();

		// use PROJECTION to modify field of view
		final float aspectRatio = (float) w / h;
		glu.gluPerspective(35, aspectRatio, 3, 2000);

	}

	/**
	 * Changes the camera distance fraction rather than a y position.
	 */
	private void moveAlongY(float deltaDistance) {
		settings.distance += deltaDistance;
		settings.notifyChanged();
	}


	/**
	 * Moves the camera closer by 0.005 of the distance fraction.
	 */
	private void nudgeLeft() {
		moveAlongY(-keyPanStep);
	}

	/**
	 * Moves the camera away by 0.005.
	 */
	private void nudgeRight() {
		moveAlongY(keyPanStep);
	}

	/**
	 * The plane a contour's 2D points are mapped into, used for drawing curves and placing
	 * handles.
	 */
	public enum PlaneOrientation {
		XY_PLANE, YZ_PLANE, XZ_PLANE;

		/**
		 * Returns a fresh array, so callers may modify it.
		 */
		public static PlaneOrientation[] copyValues() {
			return values().clone();
		}

		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name.
		 */
		public static PlaneOrientation fromName(String name) {
			return Enum.valueOf(PlaneOrientation.class, name);
		}
	}

	/**
	 * One entry per cached display list.
	 */
	private enum DisplayMode {
		SOLID, SLICED, WIREFRAME, TOPCUTS, BOTCUTS, RAIL;

		public static DisplayMode[] copyValues() {
			return values().clone();
		}

		public static DisplayMode fromName(String name) {
			return Enum.valueOf(DisplayMode.class, name);
		}
	}

	/**
	 * Selects which handler receives arrow keys; TAIL and NOSE are also remembered as
	 * lastPartMode.
	 */
	public enum ControlMode {
		CAMERA, BOARD, TAIL, NOSE, LIGHTS, SCENE;

		public static ControlMode[] copyValues() {
			return values().clone();
		}

		public static ControlMode fromName(String name) {
			return Enum.valueOf(ControlMode.class, name);
		}

	}

	/**
	 * Dispatches key presses like the listener in createKeyedCanvas, except that a and d start a
	 * repeating scroll thread that runs until the key is released, and keys left unmatched with no
	 * handling mode go to onKeyAction.
	 */
	private final class KeyHandler extends KeyAdapter {

		/**
		 * 50 ms between ticks gives about 20 scroll steps per second.
		 */
		private static final long REPEAT_INTERVAL_MS = 50;

		private static final char RIGHT_KEY = 'd';
		private final char LEFT_KEY = 'a';

		/**
		 * At most one thread per key character; the explicit synchronized blocks make the check
		 * and the put or remove one step.
		 */
		private Map<Character, RepeatKeyThread> repeatThreads = Collections.synchronizedMap(new HashMap<Character, RepeatKeyThread>());

		/**
		 * Stops and removes the key's thread so the next press can start a fresh one.
		 */
		@Override
		public void keyReleased(KeyEvent event) {
			char key = event.getKeyChar();
			synchronized (repeatThreads) {
				if (repeatThreads.containsKey(key)) {
					RepeatKeyThread runnable = repeatThreads.get(key);
					runnable.stopRepeat();
					repeatThreads.remove(key);
				}
			}
		}

		/**
		 * While a thread exists for the key, further presses (such as key auto-repeat) start
		 * nothing.
		 */
		private void startRepeat(final KeyEvent event) {
			char key = event.getKeyChar();
			synchronized (repeatThreads) {
				if (!repeatThreads.containsKey(key)) { // not repeating, start repeating
					if (key == LEFT_KEY) {
						ScrollLeftThread runnable = new ScrollLeftThread(REPEAT_INTERVAL_MS);
						repeatThreads.put(key, runnable);
						runnable.start();
					} else if (key == RIGHT_KEY) {
						ScrollRightThread runnable = new ScrollRightThread(REPEAT_INTERVAL_MS);
						repeatThreads.put(key, runnable);
						runnable.start();
					}
				}
			}
		}

		@Override
		public void keyPressed(KeyEvent keyEvent) {
			char key = keyEvent.getKeyChar();
			char keyLower = Character.toLowerCase(key);
			final int keyCode = keyEvent.getKeyCode();

			if (Character.isDigit(key)) { // number
				int num = Integer.parseInt(String.valueOf(key));
				showPresetView(num);
			} else {
				if (key == '`') { // show current settings
					logCameraSpecs();
				}
				if (key == 'w' || key == '+' || key == '=') {
					nudgeLeft();
				} else if (key == 's' || key == '-' || key == '_') {
					nudgeRight();
				} else if (key == LEFT_KEY) {
					startRepeat(keyEvent);
				} else if (key == RIGHT_KEY) {
					startRepeat(keyEvent);
				} else if (keyLower == 'h') { // help
					toggleHelp();
				} else if (keyLower == 'r') {
					resetModel();
				} else if (keyLower == 'f') {
					flipBoard();
				} else if (keyCode == KeyEvent.VK_SPACE) {
					toggleCurves();
				} else if (keyLower == 'v') {
					cycleRenderMode();
				} else if (keyLower == 'c' || keyCode == KeyEvent.VK_ESCAPE) {
					setMode(ControlMode.CAMERA);
				} else if (keyLower == 'b') {
					setMode(ControlMode.BOARD);
				} else if (keyLower == 't') {
					setMode(ControlMode.TAIL);
				} else if (keyLower == 'n') {
					setMode(ControlMode.NOSE);
				} else if (keyLower == 'l') {
					setMode(ControlMode.LIGHTS);
				} else if (mode == ControlMode.CAMERA) {
					handleCameraKey(keyEvent);
				} else if (mode == ControlMode.BOARD) {
					handleBoardKey(keyEvent);
				} else if (mode == ControlMode.TAIL) {
					handleTailKey(keyEvent);
				} else if (mode == ControlMode.NOSE) {
					handleNoseKey(keyEvent);
				} else if (mode == ControlMode.LIGHTS) {
					handleLightsKey(keyEvent);
				} else {
					// Reached only when the mode is null or SCENE, since every other mode has a
					// handler above.
					onKeyAction(keyEvent);
				}
			}
		}

		/**
		 * default actions
		 *
		 * @param keyEvent
		 */
		public void onKeyAction(KeyEvent keyEvent) {

		}

		/**
		 * Calls tick, then sleeps the interval, until stopRepeat clears the flag or the thread is
		 * interrupted; a stop takes effect after the current sleep.
		 */
		protected abstract class RepeatKeyThread extends Thread {
			/**
			 * The default 100 is replaced by the constructor argument.
			 */
			protected long intervalMs = 100;
			protected boolean running = true;

			public RepeatKeyThread(long interval) {
				this.intervalMs = interval;
			}

			public void stopRepeat() {
				running = false;
			}

			protected abstract void tick();

			@Override
			public void run() {
				while (running) {
					tick();
					try {
						sleep(intervalMs);
					} catch (InterruptedException e) {
						stopRepeat();
					}
				}
			}
		}

		/**
		 * Scrolls left once per tick.
		 */
		protected class ScrollLeftThread extends RepeatKeyThread {

			protected ScrollLeftThread(long interval) {
				super(interval);
			}

			@Override
			protected void tick() {
				scrollLeft();
			}
		}

		/**
		 * Scrolls right once per tick.
		 */
		protected class ScrollRightThread extends RepeatKeyThread {


			protected ScrollRightThread(long interval) {
				super(interval);
			}

			@Override
			protected void tick() {
				scrollRight();
			}
		}
	}

}
