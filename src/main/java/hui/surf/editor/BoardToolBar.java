/*
 * Toolbar for the board editor that turns button presses into view changes on the panel currently
 * selected in the frame's tabs. Arrow, zoom and align buttons each show a key hint in the status
 * bar and then call triggerAction, which forwards to the static applyAction so the same dispatch
 * can also be reached without a toolbar or an event. The Spot Check button hides the frame's
 * points and handles while the mouse is held and restores them on release. Radio buttons set the
 * step size that other code reads through getStepSize, and the Nose Right checkbox fires a
 * noseDirectionChanged property change on the board model.
 */
package hui.surf.editor;

import hui.surf.forms.components.FadeButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

public class BoardToolBar extends JToolBar {

  /**
   * Starts at ONE_PIXEL, matching the radio button selected in the constructor.
   */
  MoveStep stepSize = MoveStep.ONE_PIXEL;
  JCheckBox noseRight;
  /**
   * Display flags captured when Spot Check is pressed and put back on release; they only mean
   * something between a press and its release.
   */
  private boolean savedPointsShown;
  private boolean savedHandlesShown;
  private boolean pendingFlag;

  /**
   * Static and overwritten by each new toolbar, so all instances share the frame passed to the
   * most recently built one.
   */
  static ShaperFrame2 frame;

  public BoardToolBar(final ShaperFrame2 frame) {
    BoardToolBar.frame = frame;//static
    this.setBackground(frame.getBackground());
    // Icons are looked up on the classpath through this class's loader; the URL constructor of
    // ImageIcon dereferences its argument, so a missing image makes construction throw.
    ClassLoader cl = this.getClass().getClassLoader();
    ImageIcon zoomIn = new ImageIcon(cl.getResource("images/glyphicons_236_zoom_in.png"));
    ImageIcon zoomOut = new ImageIcon(cl.getResource("images/glyphicons_237_zoom_out.png")); 
    ImageIcon left = new ImageIcon(cl.getResource("images/glyphicons_210_left_arrow.png"));
    ImageIcon right = new ImageIcon(cl.getResource("images/glyphicons_211_right_arrow.png"));
    ImageIcon up = new ImageIcon(cl.getResource("images/glyphicons_213_up_arrow.png"));
    ImageIcon down = new ImageIcon(cl.getResource("images/glyphicons_212_down_arrow.png"));
    ImageIcon thinLeft = new ImageIcon(cl.getResource("images/glyphicons_224_thin_arrow_left.png"));
    ImageIcon thinRight = new ImageIcon(cl.getResource("images/glyphicons_223_thin_right_arrow.png"));
    ImageIcon check = new ImageIcon(cl.getResource("images/glyphicons_150_check.png"));

    final JButton leftButton = styleButton(new FadeButton(left));
    leftButton.setToolTipText("move the board left");
    leftButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        // Horizontal moves clear the panel's vertical-move flag before the action runs; the up and
        // down buttons set it.
        getActiveBoard().getSelectedPanel().setVerticalMove(false);
        triggerAction(e, BoardAction.LEFT);
      }
    });
    this.add(leftButton);

    JButton rightButton = styleButton(new FadeButton(right));
    rightButton.setToolTipText("move the board right");
    rightButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        BoardToolBar.this.getActiveBoard().getSelectedPanel().setVerticalMove(false);
        triggerAction(e, BoardAction.RIGHT);
      }
    });
    this.add(rightButton);

    JButton upButton = styleButton(new FadeButton(up));
    upButton.setToolTipText("move the board up");
    upButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        BoardToolBar.this.getActiveBoard().getSelectedPanel().setVerticalMove(true);
        triggerAction(e, BoardAction.UP);
      }
    });
    this.add(upButton);

    JButton downButton = styleButton(new FadeButton(down));
    downButton.setToolTipText("move the board down");
    downButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        BoardToolBar.this.getActiveBoard().getSelectedPanel().setVerticalMove(true);
        triggerAction(e, BoardAction.DOWN);
      }
    });
    this.add(downButton);

    JButton zoomInButton = styleButton(new FadeButton(zoomIn));
    zoomInButton.setToolTipText("zoom in; + key");
    zoomInButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        BoardToolBar.this.getActiveBoard().getSelectedPanel().setVerticalMove(true);
        triggerAction(e, BoardAction.IN);
      }
    });
    this.add(zoomInButton);

    JButton zoomOutButton = styleButton(new FadeButton(zoomOut));
    zoomOutButton.setToolTipText("zoom out; - key");
    zoomOutButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        BoardToolBar.this.getActiveBoard().getSelectedPanel().setVerticalMove(true);
        triggerAction(e, BoardAction.OUT);
      }
    });
    this.add(zoomOutButton);

    JButton leftAlignButton = styleButton(new FadeButton(thinLeft));
    leftAlignButton.setToolTipText("align the board on the left; l (ell) key");
    leftAlignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        // Only a slice editor records which side it is aligned to; any other panel still has its
        // view aligned by the action below.
        EditorPanel panel = getActiveBoard().getSelectedPanel();
        if (panel instanceof SliceEditorPanel2) {
          ((SliceEditorPanel2) panel).alignment = SliceEditorPanel2.Alignment.LEFT;
        }
        triggerAction(e, BoardAction.ALIGN_LEFT);
      }
    });
    this.add(leftAlignButton);

    JButton rightAlignButton = styleButton(new FadeButton(thinRight));
    rightAlignButton.setToolTipText("align the board on the right; r key");
    rightAlignButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showKeyHints();
        EditorPanel panel = getActiveBoard().getSelectedPanel();
        if (panel instanceof SliceEditorPanel2) {
          ((SliceEditorPanel2) panel).alignment = SliceEditorPanel2.Alignment.RIGHT;
        }
        triggerAction(e, BoardAction.ALIGN_RIGHT);
      }
    });
    this.add(rightAlignButton);

    JButton spotCheckButton = styleButton(new FadeButton("Spot Check", check));
    spotCheckButton.setToolTipText("p key will toggle pan on or off");
    // A mouse listener rather than an action listener, so the spot check lasts only while the
    // button is held down.
    spotCheckButton.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        setPanning(true);
      }
      public void mouseReleased(MouseEvent e) {
        setPanning(false);
      }
    });
    this.add(spotCheckButton);
    this.addSeparator();
    JLabel label = new JLabel("Point Movement Size:");
    this.add(label);
    this.addSeparator();

    // The group makes the three step sizes mutually exclusive; each button's listener stores its
    // own step in stepSize.
    ButtonGroup radioMovers = new ButtonGroup();
    JRadioButton oneMillimeter = new JRadioButton("1 mm");
    oneMillimeter = styleRadioButton(oneMillimeter);
    oneMillimeter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BoardToolBar.this.setStepSize(MoveStep.ONE_MM);
      }
    });
    JRadioButton oneTenth = new JRadioButton("0.1 mm");
    oneTenth = styleRadioButton(oneTenth);
    oneTenth.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BoardToolBar.this.setStepSize(MoveStep.ONE_TENTH_MM);
      }
    });
    JRadioButton onePixel = new JRadioButton("1 pixel");
    onePixel = styleRadioButton(onePixel);
    onePixel.setSelected(true);
    onePixel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BoardToolBar.this.setStepSize(MoveStep.ONE_PIXEL);
      }
    });
    radioMovers.add(oneMillimeter);
    radioMovers.add(oneTenth);
    radioMovers.add(onePixel);

    this.add(oneMillimeter);
    this.add(oneTenth);
    this.add(onePixel);
    
    this.addSeparator();
    JLabel noseRightLabel = new JLabel("Nose Right:");
    this.add(noseRightLabel);
    this.addSeparator();
    // Checked by default, so isNoseRight starts true; board model listeners learn of a toggle
    // through noseDirectionChanged, which carries no old or new value.
    noseRight = new JCheckBox();
    noseRight.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    noseRight.setOpaque(false);
    noseRight.setSelected(true);
    noseRight.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BoardToolBar.frame.getBoardModel().firePropertyChange("noseDirectionChanged", null, null);
      }    
    });
    this.add(noseRight);
  }

  /**
   * Gives the button a 5-pixel empty border and an opaque background, and returns the same button
   * so the call can wrap its constructor.
   */
  private static JButton styleButton(JButton button) {
    button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    button.setOpaque(true);
    return button;
  }

  /**
   * Radio buttons are made non-opaque so the toolbar background shows through them.
   */
  private static JRadioButton styleRadioButton(JRadioButton button) {
    button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    button.setOpaque(false);
    return button;
  }


  public static enum MoveStep {
    ONE_MM,
    ONE_TENTH_MM,
    ONE_PIXEL;

    /**
     * Callers can change the returned array without affecting the enum's constants.
     */
    public static MoveStep[] copyValues() {
      return MoveStep.values().clone();
    }

    /**
     * Looks up a constant by its exact name; Enum.valueOf throws IllegalArgumentException for an
     * unknown name and NullPointerException for null.
     */
    public static MoveStep fromName(String name) {
      return Enum.valueOf(MoveStep.class, name);
    }
  }
  public static enum BoardAction {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    
    IN,
    OUT,
    
    ALIGN_LEFT,
    ALIGN_RIGHT,
    PAN_ON_OFF;

    public static BoardAction[] copyValues() {
      return BoardAction.values().clone();
    }

    public static BoardAction fromName(String name) {
      return Enum.valueOf(BoardAction.class, name);
    }
  }

  /**
   * Called first by every arrow, zoom and align button, but not by Spot Check.
   */
  public void showKeyHints() {
    this.frame.setStatus("p, u, z toggle, +/- zoom, r and l align");
  }
  public void setStepSize(MoveStep step) {
    this.stepSize = step;
  }
  public MoveStep getStepSize() {
    return this.stepSize;
  }
  public boolean isNoseRight() {
    return noseRight.isSelected();
  }
  /**
   * Returns the frame's PanelTabs; callers take getSelectedPanel from it to find the panel to act
   * on.
   */
  PanelTabs getActiveBoard() {
    return this.frame.getPanelTabs();
  }
  public void triggerAction(ActionEvent e, BoardAction action) {
    applyAction(e, action, this.getActiveBoard().getSelectedPanel());
  }

  /**
   * Entry point for callers that have no event; the null event is treated as a plain first-button
   * click.
   */
  public static void applyAction(BoardAction action, EditorPanel panel) {
    applyAction(null, action, panel);
  }
  /**
   * Applies one action to the panel's current view and then repaints the panel.
   */
  public static void applyAction(ActionEvent e, BoardAction action, EditorPanel panel) {
    // without an event, behave as if the first mouse button was used
    int modifiers = e == null ? InputEvent.BUTTON1_MASK : e.getModifiers();
    // A panel with no view yet is left untouched and is not repainted.
    if(panel.getView() == null) {
      return;
    }
    if (action == BoardAction.ALIGN_LEFT) {
      // alignView receives false for left or true for right, with the current view and the board
      // bounds; its result replaces the view.
      panel.setView(panel.alignView(false, panel.getView(), panel.getBoardBounds()));
    } else if (action == BoardAction.ALIGN_RIGHT) {
      panel.setView(panel.alignView(true, panel.getView(), panel.getBoardBounds()));
    } else if (action == BoardAction.IN) {
      panel.getView().zoomRange(true);
    } else if (action == BoardAction.OUT) {
      panel.getView().zoomRange(false);
    } else if (action == BoardAction.LEFT) {
      // The second flag is true only when the modifiers equal BUTTON1_MASK exactly: a plain left
      // click or a null event gives true, while a left click with Shift held adds SHIFT_MASK and
      // gives false.
      panel.getView().scrollRange(false, modifiers == InputEvent.BUTTON1_MASK);
    } else if (action == BoardAction.RIGHT) {
      panel.getView().scrollRange(true, modifiers == InputEvent.BUTTON1_MASK);
    } else if (action == BoardAction.UP) {
      // Up and down nudge the view's value instead of scrolling its range.
      panel.getView().nudgeValue(true);
    } else if (action == BoardAction.DOWN) {
      panel.getView().nudgeValue(false);
    } else if (action == BoardAction.PAN_ON_OFF) {
      // Panning is switched on from the home view and off from the pan view; from any other view
      // this action does nothing.
      if (panel.getView().equals(panel.getHomeView())) {
        panel.setView(panel.getPanView());
      } else if (panel.getPanView() != null && panel.getView().equals(panel.getPanView())) {
        panel.setView(panel.getHomeView());
      }
    }
    // Repaints after every action, including a PAN_ON_OFF that changed nothing.
    panel.repaint();
  }
  /**
   * Only switches point and handle visibility on the frame; the panel's view is not changed here.
   */
  public void setPanning(boolean spotCheckOn) {
    EditorPanel panel = this.getActiveBoard().getSelectedPanel();
    if(panel.getView() == null) {
      return;
    }
    // Returns before touching any flag when the panel has no view or no home view.
    if(panel.getHomeView() == null) {
      return;
    }
    //save off the old flag
    if (spotCheckOn) {
      // The current flags are saved before hiding them so release restores the user's settings; a
      // release with no earlier press restores the last saved values, which start as false.
      savedPointsShown = frame.isPointsShown();
      savedHandlesShown = frame.isHandlesShown();
      frame.setPointsShown(false);
      frame.setHandlesShown(false);
    } else {
      frame.setPointsShown(savedPointsShown);
      frame.setHandlesShown(savedHandlesShown);
    }
    panel.repaint();
  }
}
