/*
 * Builds the left-hand Swing controls for the 3D preview and keeps them in two-way sync with a
 * shared PreviewSettings model. Every slider change and every combo or toggle action goes to
 * applySettings, which copies all widget values into the settings, sends the slide value to the
 * controller as a zoom level and notifies observers. The observer registered here answers with
 * syncFromSettings, which writes the model back into the widgets. The syncing flag makes
 * applySettings return at once during that write-back, so the change events it fires do not loop.
 * Four sub-panels are placed with absolute bounds, each laid out internally with MigLayout cells.
 */
package hui.surf.threed;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.print.ErrorMessages;
import hui.surf.threed.PreviewSettings.PreviewMode;
import hui.surf.threed.PreviewSettings.RenderMode;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The left-hand control panel for use with the 3d preview
 */
@SuppressWarnings("serial")
public class ControlsPanel extends JPanel implements ActionListener, ChangeListener {

  /**
   * Slide percentage stored into the settings while the layout is built; the slide slider itself
   * starts at 0.
   */
  private static final int DEFAULT_INDEX = 1;
  /**
   * Slide slider range; pushSlideToController scales by -0.01, so -150..150 becomes a zoom level
   * of 1.5..-1.5.
   */
  private static int SLIDE_MIN = -150;
  private static int SLIDE_MAX = 150;

  private PreviewSettings settings;
  private EditorPanel host;
	private BoardView3D controller;
	
	private JComboBox renderCombo;
	private JToggleButton bayToggle;
	private JSlider distanceSlider;
	private JSlider slideSlider;
	private JSlider heightSlider;
	private JSlider rotationSlider;
	private JSlider angleSlider;
  private JSlider intensitySlider;
  private JSlider lightHeightSlider;

  private JComboBox previewCombo;
  /**
   * True only while syncFromSettings is writing widget values, so applySettings ignores the events
   * this causes.
   */
  private boolean syncing = false;

	/**
	 * Settings and controller are read from the host before buildLayout, because the layout calls
	 * settings.setSlide and reads settings.bayVisible, and applySettings later needs the
	 * controller. The observer is added after the widgets exist, since syncFromSettings touches
	 * them all.
	 */
	public ControlsPanel(final ThreeDEditorPanel host) {
	  this.host = host;
	  this.settings = host.getSettings();
	  this.controller = host.getController();
		buildLayout();

    settings.addObserver(new Observer() {
      @Override
      public void update(Observable observable, Object arg) {
        syncFromSettings();
      }
    }
    );

	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Any action event reapplies the whole widget state, not just the widget that fired.
		applySettings();
  }

	public void setSlide( double value ) {
	  // The value is taken as a fraction and stored in hundredths, floored: 0.257 gives 25, -0.005
	  // gives -1; JSlider clamps to -150..150, and a changed value fires stateChanged.
	  slideSlider.setValue((int) Math.floor((value) * 100.0d));
	}

	/**
	 * Helper to build gridded layouts
	 */
	private JSlider addSlider( JPanel panel, String labelText, int min, int max, int init, String tooltip, ChangeListener listener, int row, int labelCol, int sliderCol ) {
    // Label and slider go into the same row of the MigLayout grid, in labelCol and sliderCol.
    panel.add(new JLabel( labelText ), "cell " + labelCol + " " + row );
    JSlider tmpSlider = new JSlider(min,max,init);
    if (tooltip != null) tmpSlider.setToolTipText(tooltip);
    tmpSlider.addChangeListener(listener);
    panel.add(tmpSlider, "cell " + sliderCol + " " + row);
    return tmpSlider;
  }

	
	private void buildLayout() {
	  // A null layout is needed so the setBounds calls on the sub-panels take effect.
	  setLayout(null);
	  
	  final int ROW_HEIGHT = 35, ROW_COUNT = 6;
	  // Six rows of 35 pixels give a height of 210, so this panel covers y 110 to 320 and the
	  // lights panel starts at 320.
	  final int WIDTH = 261, HEIGHT = ROW_HEIGHT*ROW_COUNT; 
	  final int START = 110;
	  JPanel transformsPanel = new JPanel();
	  transformsPanel.setBounds(0, START, WIDTH, HEIGHT);
    add(transformsPanel);
    transformsPanel.setLayout(new MigLayout("", "[][]", "[][][][][][]"));

    JLabel transformsLabel = new JLabel("Board");
    transformsLabel.setFont(new Font("Lucida Grande", Font.BOLD, 15));
    transformsPanel.add(transformsLabel, "cell 0 0");

    // Row 1
    transformsPanel.add(new JLabel("Distance"), "cell 0 1");
    // Distance uses a negative range so that dragging right moves the board closer; applySettings
    // divides by -100, so -100 gives a distance of 1.0 and -1 gives 0.01.
    distanceSlider = new JSlider(-200,-1);
    distanceSlider.setValue(-100);
    distanceSlider.addChangeListener(this);
    transformsPanel.add(distanceSlider, "cell 1 1");

    // Row 2 //
    transformsPanel.add(new JLabel("Height"), "cell 0 2");
    heightSlider = new JSlider(-20,20);
    heightSlider.addChangeListener(this);
    transformsPanel.add(heightSlider, "cell 1 2");

    // Row 3
    transformsPanel.add(new JLabel("Rotation"), "cell 0 3");
    rotationSlider = new JSlider(-180,180);
    rotationSlider.addChangeListener(this);
    transformsPanel.add(rotationSlider, "cell 1 3");

    // Row 4
    transformsPanel.add(new JLabel("Angle"), "cell 0 4");
    angleSlider = new JSlider(-180,180);
    angleSlider.addChangeListener(this);
    transformsPanel.add(angleSlider, "cell 1 4");

    // Row 5
    // this defaults back to 1 (slides in/out 1%)
    ShaperApp.preferences.getInt(PreferenceStore.slideBoardInBayPercentageKey, 1);
    int init = DEFAULT_INDEX;
    String tooltip = ErrorMessages.getErrorMessage(ErrorMessages.CAMERA_MODE_WARNING);
    settings.setSlide(init);
    // The tooltip text comes from the camera mode warning message.
    slideSlider = addSlider( transformsPanel, "Slide", SLIDE_MIN, SLIDE_MAX, 0, tooltip, this, 5, 0, 1 );



    ////// LIGHTS
    JPanel lightsPanel = new JPanel();
    lightsPanel.setBounds(0, START+HEIGHT, WIDTH, 112);
    add(lightsPanel);
    lightsPanel.setLayout(new MigLayout("", "[][]", "[][][][]"));

    // intensity (0..1)
    lightsPanel.add(new JLabel("Intensity"), "cell 0 1");

    // Slider 0..100 stands for intensity 0..1; the starting 50 matches the 0.5 default in
    // PreviewSettings.
    intensitySlider = new JSlider(0,100);
    intensitySlider.setValue(50);
    intensitySlider.addChangeListener(this);
    lightsPanel.add(intensitySlider, "cell 1 1");

    lightsPanel.add(new JLabel("Height"), "cell 0 2");
    lightHeightSlider = new JSlider(-50,50);
    lightHeightSlider.addChangeListener(this);
    lightsPanel.add(lightHeightSlider, "cell 1 2");

    JLabel label = new JLabel("Lights");
    label.setFont(new Font("Lucida Grande", Font.BOLD, 15));
    lightsPanel.add(label, "cell 0 0");



    ////// TOOLPATH PREVIEW
    JPanel previewPanel = new JPanel();
    previewPanel.setBounds(0, 43, 261, 68);
    add(previewPanel);
    previewPanel.setLayout(new MigLayout("fillx", "[grow]", "[][]"));

    label = new JLabel("Toolpath Preview");
    label.setFont(new Font("Lucida Grande", Font.BOLD, 15));
    previewPanel.add(label, "cell 0 0");

    // The combo holds the enum constants, so it shows their labels and getSelectedItem returns a
    // PreviewMode.
    previewCombo = new JComboBox(PreviewMode.allValues());
    previewCombo.addActionListener(this);
    // A second listener on the same combo runs the licence check alongside applySettings.
    previewCombo.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent arg0) {
        checkPreviewEnabled();
      }
    });
    previewPanel.add(previewCombo, "cell 0 1,growx");

    
    ////// BOARD RENDERING MODE
    JPanel modePanel = new JPanel();
		// Panels stack top to bottom: render mode at y 0, toolpath preview at 43, board transforms
		// at 110, lights at 320.
		modePanel.setBounds(0, 0, 261, 55);
		add(modePanel);
		modePanel.setLayout(new MigLayout("fillx", "[][]", "[]"));
	  
		renderCombo = new JComboBox(RenderMode.allValues());
		renderCombo.addActionListener(this);

    modePanel.add(renderCombo, "cell 0 0,growx");

		bayToggle = new JToggleButton( "Bay" );
		// The initial toggle state comes from the settings, which read the stored show-bay
		// preference.
		bayToggle.setSelected( settings.bayVisible );
		modePanel.add(bayToggle, "cell 1 0,alignx right");
		bayToggle.addActionListener(this);

		bayToggle.addActionListener(
		    new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Persists bay visibility under the same key the PreviewSettings constructor reads at
            // start-up.
            ShaperApp.preferences.putBoolean(PreferenceStore.showBayKey, bayToggle.isSelected());
          }
        }
		);

	}


  private void checkPreviewEnabled() {
    // Unlicensed users picking a mode other than NONE see the upgrade message; applySettings still
    // stores NONE for them.
    if (!ShaperApp.isLicensed(FeatureFlag.TOOLPATH_PREVIEWS)) {
      if (previewCombo.getSelectedItem() != PreviewMode.NONE) {
        ShaperApp.showErrorMessage(ErrorMessages.getErrorMessage(ErrorMessages.PREVIEW_UPGRADE));
      }
    }
  }

  private void syncFromSettings() {
    syncing = true;

    renderCombo.setSelectedItem( settings.renderMode );
    bayToggle.setSelected( settings.bayVisible );
    // Casts truncate: an intensity of 0.555 becomes 55 on the slider.
    intensitySlider.setValue((int) (settings.intensity * 100.0));
    lightHeightSlider.setValue((int) settings.lightHeight);
    // Inverse of the scaling in applySettings: a distance of 1.0 gives -100.
    distanceSlider.setValue((int) (settings.distance * -100));
    heightSlider.setValue((int) settings.height);
    rotationSlider.setValue((int) settings.rotation);
    angleSlider.setValue((int)settings.angle);

    syncing = false;
    transferFocusUpCycle();
  }

	/**
	 * Apply display settings to the controller's model
	 */
  private void applySettings() {

    // Guard against the change events fired by setValue calls inside syncFromSettings.
    if (syncing) return;

    settings.renderMode = (RenderMode) renderCombo.getSelectedItem();
    settings.bayVisible = bayToggle.isSelected();

    // Without the toolpath preview licence the preview mode is forced to NONE whatever the combo
    // shows.
    if (ShaperApp.isLicensed(FeatureFlag.TOOLPATH_PREVIEWS))
      settings.previewMode = (PreviewMode) previewCombo.getSelectedItem();
    else
      settings.previewMode = PreviewMode.NONE;


    settings.intensity = intensitySlider.getValue() / 100.f;
    settings.lightHeight = lightHeightSlider.getValue();

    // Slider values -200..-1 map to distances 2.0..0.01.
    settings.distance = distanceSlider.getValue() / -100.f;
    settings.height = heightSlider.getValue();
    settings.rotation = rotationSlider.getValue();
    settings.angle = angleSlider.getValue();
    // The slide value goes straight to the controller rather than into the settings.
    pushSlideToController();

    // Observers include this panel's own syncFromSettings, which runs with syncing set, so its
    // events return early.
    settings.notifyChanged();
  }

  @Override
	public void stateChanged(ChangeEvent arg0) {
	  applySettings();
	}

	/**
	 * Set the board rotation angles for display.
	 * Requires values ranging from -180 to 180
	 */
  public void setRotation(float[] new_rotations) {
    // Only the first angle is used; the float cast truncates toward zero, so 45.9 gives 45 and
    // -45.9 gives -45.
    int z = (int) new_rotations[0];
    rotationSlider.setValue(z);
  }
  
  private void pushSlideToController() {
    // Slider hundredths become a negated fraction: 50 gives a zoom level of -0.5, -150 gives 1.5.
    double value = slideSlider.getValue();
    value *= .01;
    value *= -1;

    controller.setZoomLevel(value);

  }

}
