/*
 * Builds the editor's tabbed pane: it creates one panel per editing view, adds them as tabs in a
 * fixed order, and binds a menu-shortcut+Shift+Alt+digit keystroke to each. The *_TAB constants
 * give each view's position when the optional 3D Bay panel exists; tabId and the selectIndex step
 * in addPanelTab shift positions by one when it does not, and panelIds turns a constant into a
 * PanelId. On every tab switch TabChangeHandler applies the board info fields, refreshes title,
 * views, print and undo state, sets the status text and finally reports the active PanelId to the
 * key actions. It also prints the selected panel and writes the frame's board either to a
 * tab-separated text file or as a serialized object.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.threed.EditorPanel;
import hui.surf.threed.EditorPanelFactory;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PanelTabs extends JTabbedPane {

/**
 * Tooltip prefix; addPanelTab appends "+Shift+Alt+" and the tab's digit to it.
 */
private static final String SHORTCUT_HINT = "Select this panel by pressing Command+";
static Color highlightColor;

private String tabSuffix = null;

public static final int BOARD_INFO_TAB;
public static final int BOTTOM_TAB;
public static final int BOTTOM_RAIL_TAB;
public static final int MACHINE_TAB;
public static final int MACHINE_PARAMETERS_TAB;
public static final int OUTLINE_TAB;
public static final int SLICE_TAB;
public static final int BAY_TAB;
public static final int TOP_TAB;

static {
   // Tab positions in adding order; BOTTOM_RAIL_TAB takes -1 and consumes no position, so BAY_TAB
   // is 4 and the three tabs after it are 5, 6 and 7, positions that hold only while the Bay tab
   // is present.
   int i = 0;
   OUTLINE_TAB = i++;
   SLICE_TAB = i++;
   TOP_TAB = i++;
   BOTTOM_TAB = i++;
   BOTTOM_RAIL_TAB = - 1;
   BAY_TAB = i++;
   MACHINE_TAB = i++;
   MACHINE_PARAMETERS_TAB = i++;
   BOARD_INFO_TAB = i++;
}

private BoardInfoPanel boardInfoPanel;
private BoardEditor2 bottomPanel;
private BoardEditor3 bottomRailPanel;
private ShaperFrame2 frame;
private SliceEditorPanel machinePanel;
private BoardParamsPanel machineParametersPanel;
protected ShaperFrame2.PanelKeys keyActions;

/**
 * Indexed by keybinding digit: entry n is the key code for digit n, so only digits 0 to 9 can get
 * a keystroke.
 */
private int[] digitKeys = {
   KeyEvent.VK_0,
   KeyEvent.VK_1,
   KeyEvent.VK_2,
   KeyEvent.VK_3,
   KeyEvent.VK_4,
   KeyEvent.VK_5,
   KeyEvent.VK_6,
   KeyEvent.VK_7,
   KeyEvent.VK_8,
   KeyEvent.VK_9};
private ShaperEditor outlinePanel;
private JCheckBoxMenuItem printMenuItem;
private SliceEditorPanel2 slicePanel;
/**
 * Keyed by *_TAB constants, not by live tab positions, so lookups must first go through tabId.
 */
private HashMap<Integer, PanelId> panelIds;
private EditorPanel bayPanel;
private BoardEditor2 topPanel;

public PanelTabs(ShaperFrame2 frame, int defaultTab, ShaperFrame2.PanelKeys keyActions) {
   this.frame = frame;
   this.keyActions = keyActions;
   Board board = frame.getBoard();

   initPanelIds();

   // Whenever the frame gains focus, focus is passed on to the currently selected panel.
   frame.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent event) {
         getSelectedPanel().grabFocus();
      }
   });

   // Without a board the slice editor is created with 0 instead of the requested default tab.
   int tab = 0;
   if (board != null) {
      tab = defaultTab;
   }
   createPanels(frame, tab);
   boardInfoPanel.setEnabledState(false);

   String modifierHint = SHORTCUT_HINT;
   // Digit for each tab's shortcut; it advances only for tabs actually added, so with a Bay panel
   // the tabs get 1 through 8 and without it 1 through 7.
   int i = 1;
   addPanelTab("Outline", tabSuffix, outlinePanel, OUTLINE_TAB, i++, modifierHint);
   addPanelTab("Slices", tabSuffix, slicePanel, SLICE_TAB, i++, modifierHint);
   addPanelTab("Top", tabSuffix, topPanel, TOP_TAB, i++, modifierHint);
   addPanelTab("Bottom", tabSuffix, bottomPanel, BOTTOM_TAB, i++, modifierHint);

   // bayPanel stays null when createPanels failed to build it; then both its tab and its change
   // listener are skipped.
   if (bayPanel != null) {
      BasePanel bp = (BasePanel)bayPanel;
      addPanelTab("The Bay", tabSuffix, bp, BAY_TAB, i++, modifierHint);

      // For the 3d panel we want to automatically refresh the board
      // when it gets selected
      addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent event) {
             JTabbedPane sourceTabbedPane = (JTabbedPane)event.getSource();
             // Runs on every tab change: when the Bay tab becomes selected the board is reloaded
             // into it, and any other selection calls onShow.
             if (BAY_TAB == sourceTabbedPane.getSelectedIndex()) {
                bayPanel.reloadBoard();
             } else {
                bayPanel.onShow();
             }
         }
     });
   }

   addPanelTab("Machine", tabSuffix, machinePanel, MACHINE_TAB, i++, modifierHint);
   addPanelTab("Machine Parameters", tabSuffix, machineParametersPanel, MACHINE_PARAMETERS_TAB, i++, modifierHint);
   // The last call passes i without incrementing, as no later tab needs a digit.
   addPanelTab("Board Info", tabSuffix, boardInfoPanel, BOARD_INFO_TAB, i, modifierHint);

   // Registered after every tab is in place, so the selection change caused by adding the first
   // tab does not reach this handler.
   addChangeListener(new TabChangeHandler());
}

///////////////////////////////////////////////////////////////////////////////

/** Adds a panel to the tabbed pane. The keybindingSuffix parameter is an
 *  index which determines the key binding for moving to this tab.
 */
private void addPanelTab(String tabLabel, String tabSuffix,
                         BasePanel panel, int tabIndex,
                         int keybindingSuffix,
                         String hint)
{
   // We cheat as far as the actual labels are concerned, we are tracking
   // stuff by tab index not the component.

   String tabText = tabLabel;
   // Numbers outside 0 to 9 have no entry in digitKeys, so such a tab is added with the plain hint
   // and no keystroke.
   if (keybindingSuffix < 0 || keybindingSuffix > (digitKeys.length - 1)) {
      addTab(tabText, null, panel, hint);
   } else {
      // With a null suffix the label is used as given; otherwise the suffix and the digit are
      // appended, so "Top" with suffix " #" and digit 3 gives "Top #3".
      if (tabSuffix != null) {
         tabText = tabText + tabSuffix + Integer.toString(keybindingSuffix);
      }
      addTab(tabText, null, panel, hint + "+Shift+Alt+" + Integer.toString(keybindingSuffix));
      JRootPane rootPane = getFrame().getRootPane();
      int mask = ShaperApp.MENU_SHORTCUT_MODIFIER | InputEvent.SHIFT_MASK | InputEvent.ALT_DOWN_MASK;
      KeyStroke keystroke = KeyStroke.getKeyStroke(digitKeys[keybindingSuffix], mask);
      // Converts a *_TAB constant to the real tab position: without a Bay tab, MACHINE_TAB 5
      // selects position 4, while the tabs before the Bay keep their constant.
      int selectIndex = (bayPanel == null && tabIndex > BAY_TAB) ? tabIndex - 1 : tabIndex;
      // Registered on the frame's root pane with WHEN_IN_FOCUSED_WINDOW, so the keystroke selects
      // the tab whichever component in the window has focus.
      rootPane.registerKeyboardAction(new TabSelectionListener(this, selectIndex), keystroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
   }
}

///////////////////////////////////////////////////////////////////////////////

private double roundTo3(double value) {
   // Rounds to three decimals by scaling up, rounding to the nearest long and scaling back:
   // 2.71828 becomes 2718.28, then 2718, then 2.718.
   return Math.round(value * 1000d) / 1000d;
}

/** Maps an actual tab index to its *_TAB constant when no Bay tab was added. */
private int tabId(int index) {
   // Inverse of the selectIndex step in addPanelTab: without a Bay tab, real positions 4, 5 and 6
   // map to MACHINE_TAB, MACHINE_PARAMETERS_TAB and BOARD_INFO_TAB; with a Bay tab, or below
   // position 4, the index comes back unchanged.
   return (bayPanel == null && index >= BAY_TAB) ? index + 1 : index;
}

///////////////////////////////////////////////////////////////////////////////

private void createPanels(ShaperFrame2 frame, int tab) {
   outlinePanel = new ShaperEditor(frame);
   slicePanel = new SliceEditorPanel2(frame, tab);

   // The top and bottom editors share the same undo managers.
   UndoManager noseHistory = new UndoManager(frame);
   UndoManager tailHistory = new UndoManager(frame);
   topPanel = new BoardEditor2(frame, BoardEditor2.SIDE_NOSE, noseHistory, tailHistory);
   bottomPanel = new BoardEditor2(frame, BoardEditor2.SIDE_TAIL, noseHistory, tailHistory);
   bottomRailPanel = new BoardEditor3(frame);
   // The bottom rail panel refreshes its curve each time it becomes visible.
   bottomRailPanel.addComponentListener(new ComponentListener() {
      public void componentHidden(ComponentEvent e) { }
      public void componentMoved(ComponentEvent e)  { }
      public void componentResized(ComponentEvent e) { }
      public void componentShown(ComponentEvent e) {
         bottomRailPanel.refreshCurve();
      }
   });
   machinePanel = new SliceEditorPanel(frame);
   machineParametersPanel = new BoardParamsPanel(frame);
   boardInfoPanel = new BoardInfoPanel(frame);

   try {
      // Without a 3D panel the editor continues with the other tabs.
      bayPanel = EditorPanelFactory.createPanel(frame);
   } catch (RuntimeException re) {
      // The failure is only reported, to standard error and the severe log, and bayPanel is left
      // null, which the constructor and the tab mapping check for.
      String msg = "Unable to create 3D Editor Panel: " + re.getMessage();
      System.err.println(msg);
      ShaperApp.logger.severe(msg);
   }
}

public EditorPanel getBayPanel() {
   return bayPanel;
}

public Board getBoard() {
   return getFrame().getBoard();
}

public BoardInfoPanel getBoardInfoPanel() {
   return boardInfoPanel;
}

public BoardEditor2 getBottomPanel() {
   return bottomPanel;
}

public BoardEditor3 getBottomRailPanel() {
   return bottomRailPanel;
}

/**
 * Assumes every tab component is a BasePanel; with no tab selected this returns null.
 */
public BasePanel getSelectedPanel() {
   return (BasePanel)getSelectedComponent();
}

private PanelId getPanelId(int tabIndex) {
   PanelId panelId = null;
   // Throws IllegalArgumentException for any index without a mapping, for example 8.
   if (panelIds.containsKey(tabIndex)) {
      panelId = panelIds.get(tabIndex);
   } else {
      throw new IllegalArgumentException("Unsupported tab index " + tabIndex + " in Shaper::getCurrentPanelID ");
   }
   return panelId;
}

public Outline getCurrentShaper() {
   // The live position is converted to its *_TAB constant before comparing, so the checks below
   // hold with or without a Bay tab; the machine parameters and board info tabs fall through and
   // return null.
   int idx = tabId(getSelectedIndex());
   BasePanel panel = (BasePanel)getSelectedComponent();

   if (idx == OUTLINE_TAB) {
      return(((ShaperEditor)panel).getBoard());
   } else if (idx == SLICE_TAB) {
      return(((SliceEditorPanel2)panel).activeSlice());
   } else if ((idx == TOP_TAB) || (idx == BOTTOM_TAB)) {
      return(((BoardEditor2)panel).getActiveBoard());
   } else if (idx == BOTTOM_RAIL_TAB) {
      return(((BoardEditor3)panel).getBoard());
   } else if (idx == BAY_TAB) {
      return(((EditorPanel)panel).getSelectedContour());
   } else if (idx == MACHINE_TAB) {
      return(((SliceEditorPanel)panel).getScaleModel());
   } else {
      return(null);
   }
}

public ShaperFrame2 getFrame() {
   return frame;
}
public SliceEditorPanel getMachinePanel() {
    return machinePanel;
}

public BoardParamsPanel getMachineParametersPanel() {
    return machineParametersPanel;
}

public ShaperEditor getOutlinePanel() {
    return outlinePanel;
}

public SliceEditorPanel2 getSlicePanel() {
    return slicePanel;
}

public BoardEditor2 getTopPanel() {
    return topPanel;
}

private void initPanelIds() {
   // Creates the map once; calling this again refills the same keys, since put overwrites existing
   // entries.
   if (panelIds == null) {
      panelIds = new HashMap<Integer, PanelId>();
   }
   panelIds.put(OUTLINE_TAB, PanelId.OUTLINE_PANEL);
   panelIds.put(SLICE_TAB, PanelId.SLICE_PANEL);
   panelIds.put(TOP_TAB, PanelId.TOP_PANEL);
   panelIds.put(BOTTOM_TAB, PanelId.BOTTOM_PANEL);
   panelIds.put(BOTTOM_RAIL_TAB, PanelId.BOTTOM_RAIL_PANEL);
   panelIds.put(BAY_TAB, PanelId.BAY_PANEL);
   panelIds.put(MACHINE_TAB, PanelId.MACHINE_PANEL);
   panelIds.put(MACHINE_PARAMETERS_TAB, PanelId.MACHINE_PARAMETERS_PANEL);
   panelIds.put(BOARD_INFO_TAB, PanelId.BOARD_INFO_PANEL);
}

public void refreshPanel() {
   // Reset the slice view to the first slice.
   getSlicePanel().selectSlice(1);

   BasePanel currentPanel = getSelectedPanel();
   currentPanel.refresh();

   repaint();
}

/** Print the current editor.
 */
public void print() {
   PrinterJob printJob = PrinterJob.getPrinterJob();

   BasePanel currentPanel = getSelectedPanel();
   // The selected panel is the Printable, so whichever tab is active at this moment is what gets
   // printed.
   printJob.setPrintable(currentPanel);

   // printDialog returns false when the user cancels the dialog, and then nothing is printed.
   boolean doPrint = printJob.printDialog();

   if (doPrint) {
      try {
         printJob.print();
      } catch (PrinterException exception) {
         // A print failure is only logged at info level; the caller is not told.
         ShaperApp.logger.info("Couldn't print: " + exception.getMessage());
      }
   }
}

public void setBoardInfoPanel(BoardInfoPanel panel) {
   boardInfoPanel = panel;
}

public void setBottomPanel(BoardEditor2 panel) {
   this.bottomPanel = panel;
}

/**
 * index is a real tab position, not a *_TAB constant, so without a Bay tab callers must shift it
 * themselves.
 */
public void selectTab(int index) {
   setSelectedIndex(index);
}

public void setFrame(ShaperFrame2 frame) {
   this.frame = frame;
}

public void setMachinePanel(SliceEditorPanel machinePanel) {
   this.machinePanel = machinePanel;
}

public void setMachineParametersPanel(BoardParamsPanel machineParametersPanel) {
   this.machineParametersPanel = machineParametersPanel;
}

public void setOutlinePanel(ShaperEditor panel) {
   this.outlinePanel = panel;
}
public void notifyTabChanged() {
   // Converts the live position through tabId before the lookup; getPanelId throws if the result
   // has no mapping.
   PanelId panelId = getPanelId(tabId(getSelectedIndex()));

   keyActions.setActivePanel(panelId);
}

public void setPrintMenuItem(JCheckBoxMenuItem printMenuItem) {
   this.printMenuItem = printMenuItem;
}

public void setSlicePanel(SliceEditorPanel2 panel) {
   this.slicePanel = panel;
}

public void setTopPanel(BoardEditor2 panel) {
   this.topPanel = panel;
}

public boolean isPrintEnabled() {
   // Requires setPrintMenuItem to have been called, since printMenuItem starts out null.
   return printMenuItem.isSelected();
}

public void exportCsv(File toFile) throws IOException {
    // FileWriter truncates an existing file and writes in the platform's default charset.
    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(toFile)));
    // Expects the frame to hold a board; every value below is read from it.
    Board board = frame.getBoard();

    try {
        // Each value is rounded to three decimals and separated from its label by a tab.
        out.println("ICurve Length = \t" + roundTo3(board.getCurveLength()));
        out.println("Width = \t" + roundTo3(board.getWidth()));
        out.println("Thickness = \t" + roundTo3(board.getThickness()));
        out.println("Nose Rocker = \t" + roundTo3(board.getNoseRocker()));
        out.println("Tail Rocker = \t" + roundTo3(board.getTailRocker()));
        out.println();

        // Outline section: six tab-separated rows, anchor X and Y, then first-handle X and Y, then
        // second-handle X and Y, with one column per point, so three points give three values per
        // row.
        List points = board.getOutline().getPoints();

        // output board outline
        out.println("Outline Points: " + points.size());

        out.print("\tX:");
        for (int i = 0; i < points.size(); i++) {
            // Every outline point is cast to CubicBezier; any other element type throws
            // ClassCastException.
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getAnchor();
            out.print("\t" + roundTo3(anchor.getX()));
        }
        out.println();
        out.print("\tY:");
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getAnchor();
            out.print("\t" + roundTo3(anchor.getY()));
        }
        out.println();
        out.print("\tX:");
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getFirstHandle();
            out.print("\t" + roundTo3(anchor.getX()));
        }
        out.println();
        out.print("\tY:");
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getFirstHandle();
            out.print("\t" + roundTo3(anchor.getY()));
        }
        out.println();
        out.print("\tX:");
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getSecondHandle();
            out.print("\t" + roundTo3(anchor.getX()));
        }
        out.println();
        out.print("\tY:");
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double anchor = ((CubicBezier)points.get(i)).getSecondHandle();
            out.print("\t" + roundTo3(anchor.getY()));
        }
        out.println();
        out.println();

        // output slices

        List slices = board.getSlices();

        out.println("Number of Slices: " + slices.size());

        for (int i = 0, n = slices.size(); i < n; i++) {
            out.println("\tSlice " + i + ":");

            List sPoints = ((Slice)slices.get(i)).getPoints();

            // Per slice, the same six rows as the outline, but each point's x is written under the
            // Y label and its y under the Z label.
            out.print("\t  Y:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getAnchor();
                out.print("\t" + roundTo3(anchor.getX()));
            }
            out.println();
            out.print("\t  Z:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getAnchor();
                out.print("\t" + roundTo3(anchor.getY()));
            }
            out.println();
            out.print("\t  Y:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getFirstHandle();
                out.print("\t" + roundTo3(anchor.getX()));
            }
            out.println();
            out.print("\t  Z:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getFirstHandle();
                out.print("\t" + roundTo3(anchor.getY()));
            }
            out.println();
            out.print("\t  Y:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getSecondHandle();
                out.print("\t" + roundTo3(anchor.getX()));
            }
            out.println();
            out.print("\t  Z:");
            for (int j = 0, pn = sPoints.size(); j < pn; j++) {
                Point2D.Double anchor = ((CubicBezier)sPoints.get(j)).getSecondHandle();
                out.print("\t" + roundTo3(anchor.getY()));
            }
            out.println();
        }
    }
    finally {
        // Closes the writer, flushing its buffer, even when an earlier step throws.
        if (out != null) {
            out.close();
        }
    }
}

public void saveModel(File toFile) throws IOException {
    ObjectOutputStream oos = null;
    try {
        // Writes the frame's board with Java serialization, so it and every object it reaches must
        // be Serializable or writeObject throws NotSerializableException.
        oos = new ObjectOutputStream(new FileOutputStream(toFile));
        oos.writeObject(frame.getBoard());
        oos.close();
    } finally {
        // Closes the stream on the failure path too, when writeObject throws.
        if (oos != null) {
            oos.close();
        }
    }
}
/**
 * Runs on every selection change of the tabbed pane; the steps run in the order below and
 * notifyTabChanged comes last.
 */
protected class TabChangeHandler implements ChangeListener {

public void stateChanged(ChangeEvent e) {
   // Applies the info panel's pending edits before clearing them, so whatever was typed there is
   // stored before leaving; the clear runs on every switch, whichever tab was left.
   getBoardInfoPanel().applyFields();
   getBoardInfoPanel().clearFields();
   getFrame().updateTitle();
   getFrame().updateViews();

   // Saves the real tab position, not the *_TAB constant, under TAB_INDEX_KEY.
   ShaperApp.preferences.putInt(ShaperFrame2.TAB_INDEX_KEY, getSelectedIndex());

   BasePanel selectedPanel = getSelectedPanel();

   // Printing is enabled only when the panel is printable and the frame allows it; every other
   // case disables it.
   if (selectedPanel.isPrintable()) {
      if (getFrame().isPrintAllowed()) {
         getFrame().setPrintEnabled(true);
      } else {
         getFrame().setPrintEnabled(false);
      }
   } else {
      getFrame().setPrintEnabled(false);
   }

   // The board, when one exists, is recalculated before the info fields are loaded below.
   if (getBoard() != null) {
      getBoard().recalculate();
   }

   if (selectedPanel instanceof BoardInfoPanel) {
      getBoardInfoPanel().loadFields();
   }

   // Disable undo and redo items if no history.
   if (selectedPanel instanceof BoardEditor2) {
      // A BoardEditor2 holds two histories, nose and tail, shared by the top and bottom editors;
      // both refresh the same undo and redo actions, and the tail one runs second, so its state is
      // what the buttons end up showing.
      BoardEditor2 boardPanel = (BoardEditor2)selectedPanel;
      if (boardPanel.getNoseHistory() != null) {
         boardPanel.getNoseHistory().updateButtons();
         boardPanel.getTailHistory().updateButtons();
      } else {
         getFrame().getUndoItem().setEnabled(false);
         getFrame().getRedoItem().setEnabled(false);
      }
   } else if (getSelectedPanel().getUndoManager() != null) {
      getSelectedPanel().getUndoManager().updateButtons();
   } else {
      getFrame().getUndoItem().setEnabled(false);
      getFrame().getRedoItem().setEnabled(false);
   }

   // Re-enable the digit buttons depending on the current editor
   if (getSelectedIndex() == SLICE_TAB) {
      SliceEditorPanel2 panel = (SliceEditorPanel2)getSelectedPanel();
      panel.refreshSliceView();
      keyActions.setDigitKeysEnabled(true);
      getFrame().setStatus("Click on Slice or use space Bar, tab or number keys moves between slices.");
   } else if (tabId(getSelectedIndex()) == BAY_TAB) {
      getFrame().setStatus("Hit the 'h' key for the popup help window.");
   } else {
      // Every other tab turns the digit keys off before picking its status text; tabs with no
      // message get an empty status.
      keyActions.setDigitKeysEnabled(false);
      if (tabId(getSelectedIndex()) == MACHINE_TAB) {
         getFrame().setStatus("Press arrow keys to move board. To tilt hold Shift and press arrows keys.");
      } else if (tabId(getSelectedIndex()) == MACHINE_PARAMETERS_TAB) {
         getFrame().setStatus("Millimeters are used for setting up the machine parameters.");
      } else {
         getFrame().setStatus("");
      }
   }
   // Last, so the key actions learn the new PanelId only after the rest of the switch is done.
   notifyTabChanged();
   }
}

}
