package hui.surf.editor;

import hui.surf.curve.Outline;
import hui.surf.util.RingBuffer;

/** Support for undo/redo. This manages the state of the undo/redo
 *  actions.
 */
public class UndoManager {

private RingBuffer history = new RingBuffer();
private Outline pendingShaper;
private ShaperFrame2 frame;

public UndoManager(ShaperFrame2 frame) {
   this.frame = frame;
}

public Outline getUndoState() {
   return (Outline)history.peek();
}

/**
 * Undo step: stores a copy of the current state as the redo state and returns the previous state
 * from history. Undo is disabled once the history is empty.
 */
public Outline swapWithHistory(Outline redoState) {
   this.pendingShaper = (Outline)redoState.clone();
   setRedoEnabled(true);
   Outline undoState = (Outline)history.next();
   if (history.isEmpty()) {
      setUndoEnabled(false);
   }
   return undoState;
}

/** Exchanges a redo state for the current undo state. Returns the
 *  most recent redo state.
 */
public Outline exchangeState(Outline currState) {
   Outline redoState = pendingShaper;
   pendingShaper = null;
   history.pushFront(currState.clone());
   setRedoEnabled(false);
   setUndoEnabled(true);
   return redoState;
}

/** Record a new shaper state.
 */
public void pushState(Outline currState) {
   pendingShaper = null;
   history.pushFront(currState);
   setUndoEnabled(true);
   setRedoEnabled(false);
}

public void updateButtons() {
   if (history.isEmpty()) {
      setUndoEnabled(false);
   } else {
      setUndoEnabled(true);
   }
   if (pendingShaper == null) {
      setRedoEnabled(false);
   } else {
      setRedoEnabled(true);
   }
}

public void clearHistory() {
   pendingShaper = null;
   history.clear();
   setUndoEnabled(false);
   setRedoEnabled(false);
}

/**
 * The menu item and the tool bar button share the action, so both follow it.
 */
private void setUndoEnabled(boolean state) {
   frame.getUndoAction().setEnabled(state);
}

private void setRedoEnabled(boolean state) {
   frame.getRedoAction().setEnabled(state);
}
}
