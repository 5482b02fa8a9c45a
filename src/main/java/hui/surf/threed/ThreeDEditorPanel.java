/*
 * JOGL-based 3D editor panel: creates the BoardView3D controller and its GL canvas, puts a
 * ControlsPanel beside the canvas in a split pane, and a three-part status bar below. Key events
 * reaching this panel are forwarded to the canvas, and the bay is reset whenever the frame's board
 * model reports a new board. The constructor order matters: settings first, then components, then
 * layout, since each step uses what the one before creates.
 */
package hui.surf.threed;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.curve.Outline;
import hui.surf.editor.BasePanel;
import hui.surf.editor.ShaperFrame2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import com.jogamp.opengl.awt.GLJPanel;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
* Center editor to show a 3d view of the current model.
* 
* Provides an OpenGL canvas and toolbar settings for render setting changes.
* View is handled by the BoardView3D controller.
*/
@SuppressWarnings("serial")
public class ThreeDEditorPanel extends BasePanel implements EditorPanel {

	private PreviewSettings settings;
	
	private BoardView3D controller = null;
	private ShaperFrame2 frame = null;
	private ControlsPanel controlsPanel = null;
	private JPanel canvasPanel = null;
	private GLJPanel glPanel = null;
  
  private JPanel statusBar = null;
  private JTextField modeLabel = null;
  private JTextField helpLabel = null;
  private JTextField statusLabel = null;

	/**
	 * Construct a 3d, center editor panel
	 */
	public ThreeDEditorPanel(ShaperFrame2 frame) {
		super( frame );
		this.frame = frame;

    // Created before buildComponents because the ControlsPanel constructor reads the settings
    // through getSettings.
    settings = new PreviewSettings();
		buildComponents();
		buildSplitLayout();
    listenForNewBoard(frame);
	}

  @Override
  public void setRotation(float[] degrees) {
    controlsPanel.setRotation(degrees);
  }

  @Override
  public void setSlide(double value) {
	  controlsPanel.setSlide(value);
  }

  @Override
  public PreviewSettings getSettings() {
    return settings;
  }

  @Override
  public BoardView3D getController() {
    return controller;
  }

  private void buildComponents() {
		this.setActive(false);

    // The one licence check both decides the poster lookup and is passed to the controller.
    boolean isLicensed = ShaperApp.isLicensed( FeatureFlag.POSTERS );
		// check for poster
		if (isLicensed) checkPosters();

    
		controller = new BoardView3D( this, isLicensed );
		// The canvas must be created before getCanvas can return it.
		controller.createCanvasSafely();
		glPanel = controller.getCanvas();
		// A zero minimum size lets the split pane divider shrink the canvas completely.
		glPanel.setMinimumSize(new Dimension(0,0)); // allow for complete shrink
		
		// Created only after the controller exists, because ControlsPanel reads it through
		// getController.
		controlsPanel = new ControlsPanel(this);
		
		canvasPanel = new JPanel(new BorderLayout());
		canvasPanel.add(glPanel, BorderLayout.CENTER);
		
		// The status bar must exist before buildSplitLayout adds it.
		buildStatusBar();

		controller.setBay( frame.getBoard() );

		// Key presses and releases here go to the first key listener of the GL panel only; with no
		// listener registered they are dropped.
		this.addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				char key = event.getKeyChar();
				KeyListener[] kl = glPanel.getKeyListeners();
				if( kl.length > 0 ) {
					kl[0].keyPressed(event);
				}
			}
			public void keyReleased(KeyEvent event) {
				char key = event.getKeyChar();
				KeyListener[] kl = glPanel.getKeyListeners();
				if( kl.length > 0 ) {
					kl[0].keyReleased(event);
				}
			}

		} );
		

	}

  private void checkPosters() {
    File posterDir = ShaperApp.getHomeFile("BayPoster");
    if( posterDir.exists() ) {
    }
  }



  private void buildSplitLayout() {

    JScrollPane scrollPane = new JScrollPane( controlsPanel );
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, canvasPanel );
    splitPane.setOneTouchExpandable(true);
  	// Divider placed just past the 261-pixel width of the controls sub-panels.
  	splitPane.setDividerLocation( 264 );
  	splitPane.setBorder(BorderFactory.createEmptyBorder());
  	
    this.setLayout(new BorderLayout());
    add(splitPane, BorderLayout.CENTER);
    add(statusBar, BorderLayout.SOUTH);
  }

  /**
   * Builds a status bar for user help.
   * The left hand side indicates the current mode.
   * The center gives more details about mouse commands if any.
   * The right hand side indicates the key bindings.
   */
  private void buildStatusBar() {
    statusBar = new JPanel();
    modeLabel = createStatusField();
    modeLabel.setHorizontalAlignment(JTextField.LEFT);
    statusLabel = createStatusField();
    statusLabel.setHorizontalAlignment(JTextField.CENTER);
    // Called after statusLabel is created, since setStatus writes to it.
    setStatus("Please open a board");
    helpLabel = createStatusField();
    helpLabel.setHorizontalAlignment(JTextField.RIGHT);
    helpLabel.setText("Press 'h' for help");
    statusBar.setLayout(new BorderLayout());
    statusBar.add(modeLabel, BorderLayout.WEST);
    statusBar.add(statusLabel, BorderLayout.CENTER);
    statusBar.add(helpLabel, BorderLayout.EAST);
  }

  private JTextField createStatusField() {
    JTextField field = new JTextField();
    field.setEditable(false);
    // Not focusable, so clicking a status field does not take key focus away from the panel.
    field.setFocusable(false );
    field.setBorder(null);
    return field;
  }

  public void setColor( Color c ) {
		this.getController().setBackground(c);
	}


  public void setMode( String title ) {
    modeLabel.setText( "Current Mode: " + title );
  }

  public void setStatus( String content ) {
    statusLabel.setText(content);
  }


	@Override
	public void reloadBoard() {
		// Without a loaded board nothing is marked changed.
		if( frame.getBoard() != null ) {
			controller.markBayChanged();
	  }
	}

	public void onShow() {
  }

  public void onSettingsChanged() {
  }

  private void listenForNewBoard(final ShaperFrame2 frame)  {
    // On each new board set in the frame's model, the bay is rebuilt from that board and the
    // canvas repainted.
    frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent arg0) {
        controller.setBay( frame.getBoard() );
        controller.repaint();
      }
    });
  }

  @Override
  public Outline getSelectedContour() {
    // The selection is held by the controller; this panel only forwards the request.
    return controller.getSelectedContour();
  }


}
