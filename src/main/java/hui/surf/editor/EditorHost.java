/*
 * Declares what an editor host must offer: the current board and its model, opening and saving
 * files with or without a name, the current file and format, modified and editable state, panel
 * tabs, and close confirmation.
 */
package hui.surf.editor;

import hui.surf.board.format.BoardFormat;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardModel;

import java.io.File;
import java.util.List;

public interface EditorHost {
  Board getBoard();

  void newBoard();

  boolean openBoard(File file);

  boolean openBoardAs(File file, String name);

  boolean saveBoard(File file);

  boolean saveBoardAs(File file, String name);

  void updateViews();

  boolean hasBoard();

  boolean isModified();

  boolean isEditable();

  File getCurrentFile();

  String getCurrentFileName();

  void setFileFormat(BoardFormat format);

  void setCurrentFile(File file);

  void setBoardWithName(Board board, String name);

  void setBoardFromFile(Board board, File file);

  BoardModel getBoardModel();

  PanelTabs getPanelTabs();

  void openBoards(List<File> files);

  boolean confirmClose();
}
