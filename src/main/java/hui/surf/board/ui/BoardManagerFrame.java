/*
 * Shows the boards kept by a BoardManager in a sortable table, with a details pane for the
 * selected row, a text filter and right-click menus. Menu actions go to the manager, the CutLog,
 * the shared CutQueue or the manager's browser (for printing and cutting files). Reloads run on a
 * background thread guarded by the reloading flag. When a reload finishes, applyFilter runs on the
 * event thread to rebuild the table model. The manager reports status through the setStatus
 * callback, and initLayout must run before anything touches the widgets it creates.
 */
package hui.surf.board.ui;

import hui.surf.gcode.BoardFile;
import hui.surf.gcode.Board;
import hui.surf.log.CutLog;
import hui.surf.log.CutQueue;
import hui.surf.log.QueueItem;
import hui.surf.editor.BoardEditor;
import hui.surf.boards.manager.BoardEntry;
import hui.surf.boards.manager.BoardFields;
import hui.surf.boards.manager.BoardManager;
import hui.surf.forms.RememberingFileChooser;
import hui.surf.forms.components.StatusPanel;
import app.completion.CompletionTextField;
import ui.layout.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the widgets built by initLayout plus four flags: three set by the constructors that decide
 * which menu items appear, and one that prevents two reloads from overlapping.
 */
public class BoardManagerFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private BoardManager manager;
	private JTextField filterField;
	private JCheckBox subfoldersBox;
	private JLabel directoryLabel;
	private JDialog dialog;
	/**
	 * These three are replaced each time createEditPanel runs, so readFields always reads the most
	 * recently built edit dialog.
	 */
	private CompletionTextField shaperField;
	private CompletionTextField riderField;
	private CompletionTextField modelField;
	private File directory;
	private BoardDetails boardDetails;
	private Logger logger;
	private BoardTable boardTable;
	private JSplitPane splitPane;
	private StatusPanel statusBar;
	/**
	 * The cut items in both popup menus appear only when this and advancedEnabled are both true.
	 */
	private boolean cuttingEnabled = false;
	private boolean advancedEnabled = false;
	/**
	 * Only the single-selection menu checks this flag; the multi-selection menu always offers "Add
	 * to log".
	 */
	private boolean logEnabled = false;
	private boolean reloading = false;
	
	/**
	 * The manager is created before initLayout because createDirectoryPanel reads
	 * manager.isIncludeSubfolders(). The label and filter text are set after initLayout because
	 * that is where those widgets are created. This constructor starts no reload, so the table
	 * stays empty until display() or another reload runs.
	 */
	public BoardManagerFrame(BoardEditor e, 
							 Logger logger, boolean cuttingEnabled,boolean advanced,boolean log) {		
		this.logger = logger;
		this.logEnabled = log;
		this.cuttingEnabled = cuttingEnabled;
		this.advancedEnabled = advanced;
		this.manager = new BoardManager(e, this::setStatus, logger);
		initLayout();
		
		listenForNewBoardSet(e);
		
		String dir = manager.getManagedDirectoryPath();
		// A null or empty managed path is shown as "(Not set)" instead of a blank label.
		if (dir == null || dir.equals("")) {
			dir = "(Not set)";
		}
		directoryLabel.setText(dir);
		// Setting the text does not filter anything; the text takes effect the next time a reload
		// finishes and calls applyFilter.
		setFilterText(manager.getFilter());
	}

	/**
	 * Same setup as the other constructor, except the managed directory comes from the caller.
	 * setManagedDirectory gets different flag values here than in setSearchPath. No reload is
	 * started.
	 */
	public BoardManagerFrame(BoardEditor e, 
							 Logger logger, boolean cuttingEnabled,boolean advanced,boolean log, String boardDir) {
		
		
		this.logger = logger;
		this.logEnabled = log;
		this.cuttingEnabled = cuttingEnabled;
		this.advancedEnabled = advanced;
		manager = new BoardManager(e, this::setStatus, logger);
		initLayout();
		
		listenForNewBoardSet(e);
		
		// When no directory is given, the manager's directory is left as it was and neither the
		// label nor the filter field is filled.
		if (boardDir == null || boardDir.equals("")) {
			boardDir = "(Not set)";
		}
		else {
			manager.setManagedDirectory(boardDir,true,false);
			directoryLabel.setText(boardDir);
			setFilterText(manager.getFilter());
		}
	}

	/**
	 * When a new board is set in the editor, marks the editor's current file
	 * as the current board in the board table.
	 */
	private void listenForNewBoardSet(final BoardEditor e) {
		e.getBoardModel().addPropertyChangeListener(
				"newBoardSet",new PropertyChangeListener() {
					
					public void propertyChange(PropertyChangeEvent evt) {
						// Clearing before setting moves the marker to the editor's new file
						// instead of adding a second one.
						boardTable.clearCurrentBoard();
						boardTable.setCurrentBoard(e.getCurrentFile());
					}});
		
	}

	/**
	 * Reads the board quietly; if the file cannot be read (null result), no log entry is written
	 * and nothing is shown to the user.
	 */
	private void addToLog(BoardEntry b) {
		Board board = BoardFile.readBoardQuietly(b.getFile());
		if(board != null){
			CutLog.buildEntry(b.getFile(), board);
		}
	}
		
	/**
	 * Queues the board by its absolute path on the process-wide queue returned by
	 * CutQueue.getQueue().
	 */
	private void selectBoard(BoardEntry b) {
		QueueItem item = new QueueItem(b.getFile().getAbsolutePath());

		CutQueue.getQueue().add(item);
	}

	private void showMessage(String message){
		JOptionPane.showMessageDialog(this, message);
	}
	
	
	private void showEditDialog(BoardEntry b) {
		// The dialog is modal, so this call blocks until OK or Cancel hides it.
		createEditDialog(b).setVisible(true);
	}

	/**
	 * The chooser opens at whatever the label shows. Only directories are listed and selectable.
	 * An approved choice replaces the managed directory and starts a full reload through
	 * setSearchPath.
	 */
	public void browseDirectory() {
		JFileChooser chooser = new JFileChooser(directoryLabel.getText()) {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		};
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select the directory to search");
		int result = chooser.showOpenDialog(this);
		// 0 is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the current path unchanged.
		if (0 == result) {
			File f = chooser.getSelectedFile();
			setSearchPath(f.getAbsolutePath());
		}
	}

	/**
	 * Only "Yes" returns true. "No", "Cancel" and closing the dialog (CLOSED_OPTION) all count as
	 * a refusal. The title is fixed to "Confirm delete" because both callers are deletes.
	 */
	private boolean confirm(String message) {
		String[] options = new String[] { "Yes", "No", "Cancel" };
		    int result = JOptionPane.showOptionDialog(this, message,
		                               "Confirm delete",
		                               JOptionPane.YES_NO_CANCEL_OPTION,
		                               JOptionPane.WARNING_MESSAGE,
		                               null,
		                               options,
		                               options[0]);

		    boolean r = (result == JOptionPane.YES_OPTION);
		    return r;
	}
	/**
	 * Returns true without asking when the file does not exist yet. Otherwise it asks, and only
	 * "Yes" allows the overwrite.
	 */
	private boolean confirmOverwrite(File file) {
		String[] options = new String[] { "Yes", "No", "Cancel" };
		
		if(file.exists()){
		    int result = JOptionPane.showOptionDialog(this, "File exists. Overwrite it?",
		                               "File exists",
		                               JOptionPane.YES_NO_CANCEL_OPTION,
		                               JOptionPane.WARNING_MESSAGE,
		                               null,
		                               options,
		                               options[0]);

		    boolean r = (result == JOptionPane.YES_OPTION);
		    return r;
		}
		return true;
	}

	/**
	 * Builds a modal dialog owned by this frame, with the edit panel in the centre and Cancel/OK
	 * below. The panel is prefilled from b, or empty when b is null. Cancel only hides the dialog
	 * and does not run the listener.
	 */
	private JDialog createDialog(String title,String okLabel,BoardFields b,
								ActionListener listener) {
		final JDialog d = new JDialog(this,title,true);

		JPanel buttonPanel = new JPanel();
		JButton cancelButton = new JButton("Cancel");
		final JButton okButton = new JButton(okLabel);
		// Pressing Enter in any field acts as a click on OK.
		d.getRootPane().setDefaultButton(okButton);
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ev) {
				// OK disables itself before hiding, so a second press cannot run the listener
				// twice. The listener runs after the hide, and the fields still hold their text at
				// that point.
				okButton.setEnabled(false);
				d.setVisible(false);
				listener.actionPerformed(ev);
			}});
	
		d.setLayout(new BorderLayout());
		d.add(createEditPanel(b), BorderLayout.CENTER);
		d.add(buttonPanel,BorderLayout.SOUTH);
		
		d.pack();
		d.setLocationRelativeTo(this);
		
		return d;
	}

	private JDialog createBoardDialog(String title,String okLabel,BoardEntry b,ActionListener listener) {
		// Copies the entry's current values into BoardFields so the dialog opens showing them.
		return createDialog(title, okLabel, new BoardFields(b), listener);
	}

	private JPanel createBoardTablePanel() {
		JPanel panel = new JPanel();
		JScrollPane stext = new JScrollPane();
		
		boardTable = new BoardTable();
		// Multiple rows can be selected. The right-click handler uses the selection count to
		// choose which popup to show.
		boardTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		boardTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				boolean leftPress = SwingUtilities.isLeftMouseButton(e);
				boolean rpress = SwingUtilities.isRightMouseButton(e);

				// Checked when the button is pressed, so the menu acts on the rows already
				// selected at that moment.
				boolean multi = (boardTable.getSelectedRowCount() > 1);
				// A left double-click opens the first selected row in the editor.
				if (e.getClickCount()==2 && leftPress) {
					BoardEntry b = getSelectedBoard();
					BoardManagerFrame.this.openBoard(b);
				}
				else if (rpress) {
					JPopupMenu m = null;
					if (multi) {
						m = createMultiSelectMenu();
					}
					else {
						m = createSingleSelectMenu();
					}
					// The menu appears 10 pixels to the right of the pointer.
					m.show(boardTable, e.getX() + 10, e.getY());
				}
			}});
		
		boardTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while the selection is still being dragged are skipped, so the
				// details pane loads a file only once the selection settles. An empty selection
				// leaves the last details shown.
				if (!e.getValueIsAdjusting()) {
					BoardEntry entry = getSelectedBoard();
					if(entry != null){
						boardDetails.showBoard(entry.getFile());
					}
				}
			}});
		
		stext.setViewportView(boardTable);

		panel.setLayout(new BorderLayout());
		panel.add(stext,BorderLayout.CENTER);
		return panel;
	}

	private JPanel createStatusPanel() {
		JPanel panel = new JPanel();
		// Must exist before any status message arrives. setStatus dereferences it, including calls
		// from reload threads and from the manager's callback.
		statusBar = new StatusPanel();
		
		panel.setLayout(new BorderLayout());
		panel.add(createDirectoryPanel(),BorderLayout.CENTER);
		panel.add(statusBar, BorderLayout.SOUTH);
		return panel;
	}

	private JPanel createDirectoryPanel() {
		JPanel panel = new JPanel();
		JLabel label = new JLabel();
		label.setText("Directory to search:");
		
		JButton browseButton = new JButton();
		browseButton.setText("Browse");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseDirectory();
			}
		});
		
		directoryLabel = new JLabel();
		
		subfoldersBox = new JCheckBox("Include subfolders?");
		// Starts from the manager's stored setting. Toggling it stores the new value in the
		// manager and then starts a full reload so the table shows the new scope.
		subfoldersBox.setSelected(manager.isIncludeSubfolders());
		subfoldersBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manager.setIncludeSubfolders(subfoldersBox.isSelected());
				reloadAllBoards();
			}
		});
		
		panel.setLayout(new FlowLayout());
		panel.add(label);
		panel.add(directoryLabel);
		panel.add(browseButton);
		panel.add(subfoldersBox);
		
		return panel;
	}

	private JComponent createSplitPane() {
		boardDetails = new BoardDetails();
		// The table sits on top and the details pane below. The one-touch arrows let the user
		// collapse either side.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,createBoardTablePanel(),boardDetails);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(0.4);
		return splitPane;
	}	
	
	private JDialog createEditDialog(final BoardEntry b) {
		// The listener reads the text fields when OK is pressed, not when the dialog is built. The
		// update ends with a full reload.
		return createBoardDialog("Edit board info","Edit board info",b,new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateBoard(b,readFields());
			}
		});
	}
	
	private JPanel createFilterPanel() {
		JPanel panel = new JPanel();
		JLabel label = new JLabel();
		label.setText("Filter");
		filterField = new JTextField(20);
		// Only typed keys trigger filtering. Text placed with setFilterText is applied when the
		// next reload calls applyFilter.
		filterField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				filterFromKey(e);
			}});
		panel.setLayout(new FlowLayout());
		panel.add(label);
		panel.add(filterField);
		return panel;
	}

	private JPanel createMainPanel() {
		JPanel panel = new JPanel();
		
		panel.setLayout(new BorderLayout());
		panel.add(createToolbar(),BorderLayout.NORTH);
		panel.add(createSplitPane(), BorderLayout.CENTER);
		panel.add(createStatusPanel(),BorderLayout.SOUTH);
		
		return panel;
	}

	/**
	 * Behind the "Create PDF file" menu item; the work is done by manager.saveBoard.
	 */
	private void registerBoard(BoardEntry b) {
		this.manager.saveBoard(b);
	}
	
	/**
	 * The default file goes in a "sendable_boards" folder beside the managed directory (in its
	 * parent). The folder is created if it is missing. For example, with a managed directory
	 * /x/boards, the default is /x/sendable_boards/ plus the name that generateFileName builds for
	 * "brd". The copy happens only if the user approves the dialog and either the file is new or
	 * they confirm the overwrite.
	 */
	private void createSendableFile(BoardEntry b) {
		String name = b.generateFileName("brd");
		File sendableFileDir = new File(this.manager.getManagedDirectory().getParentFile(), "sendable_boards");
		if(! sendableFileDir.exists()){
			sendableFileDir.mkdir();
		}
		File defaultFile = new File(sendableFileDir, name);
		
        RememberingFileChooser chooser = new RememberingFileChooser("Save sendable board", false);
        
        chooser.setSelectedFile(defaultFile);
        
		int result = chooser.showSaveDialog(this);
		if (0 == result) {
			File f = chooser.getSelectedFile();
			if(confirmOverwrite(f)){
				manager.copyBoard(f, b);
				setStatus("Sendable file created");
			}
		}
	}

	private JPanel createEditPanel(BoardFields bf) {
		JPanel panel = new JPanel();
		JLabel shaperLabel = new JLabel("Shaper");
		JLabel riderLabel = new JLabel("Rider");
		JLabel modelLabel = new JLabel("Model");
		
		// With null fields, each box starts empty. The three boxes complete from the manager's
		// shaper, rider and model indexes.
		shaperField = new CompletionTextField(bf == null ? "" : bf.shaper, 30, manager.getShaperIndex());
		riderField = new CompletionTextField(bf == null ? "" : bf.rider, 30, manager.getRiderIndex());
		modelField = new CompletionTextField(bf == null ? "" : bf.modelName, 30, manager.getModelIndex());
		
		// Six components are added in label/field pairs. makeGrid(panel, 3, 2, 5, 5, 5, 5) then
		// lays them out as 3 rows by 2 columns, with 5-pixel initial offsets and padding.
		panel.setLayout(new SpringLayout());
		
		panel.add(shaperLabel);
		panel.add(shaperField);

		panel.add(riderLabel);
		panel.add(riderField);
		
		panel.add(modelLabel);
		panel.add(modelField);
		
		SpringUtilities.makeGrid(panel, 3, 2, 5,5,5,5 );
		
		return panel;
	}

	private JPanel createRefreshPanel() {
		JPanel panel = new JPanel();
		JButton refreshButton = new JButton("Refresh");
		panel.add(refreshButton);
		
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A full reload rather than a changed-only one. It is ignored, apart from the wait
				// cursor, while another reload is running.
				reloadAllBoards();
			}
		});
		return panel;
	}
	
	private JPanel createToolbar() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(createFilterPanel());
		panel.add(createRefreshPanel());
		return panel;
	}

	/**
	 * Prints first, then makes the cutting files, for the same entries in the same order.
	 */
	private void updateBoards(BoardEntry[] entries) {
		addBoardsToLog(entries);
		sendToCutter(entries);
	}

	/**
	 * The table is reloaded before the confirmation message, so the deleted row is gone or going
	 * by the time the message appears. The result is shown in a dialog, while the multi-delete
	 * reports it in the status bar.
	 */
	private void deleteBoard(BoardEntry b) {
		if(confirm("Are you sure you want to delete this board?")){
			manager.deleteBoard(b);
			reloadAllBoards();
			showMessage(b.getName() + " deleted");
		}
		else{
			showMessage("Delete cancelled");
		}
	}

	private void deleteBoards(BoardEntry[] entries) {
		if(confirm("Are you sure you want to delete these boards?")){
			for(int i = 0; i < entries.length; i++){
				manager.deleteBoard(entries[i]);
			}
			reloadAllBoards();
			// The count is the number of entries passed in, not a count of deletions the manager
			// confirmed.
			setStatus(entries.length + " board(s) deleted");
		}
		else{
			setStatus("Delete cancelled");
		}
	}

	private void updateBoard(BoardEntry b, BoardFields bf) {
		updateBoard(b, bf, true);
	}

	/**
	 * Batch callers pass false for each board and reload once at the end, instead of starting a
	 * reload per board; a per-board reload would mostly be dropped anyway while the first one is
	 * running.
	 */
	private void updateBoard(BoardEntry b, BoardFields bf, boolean reload) {
		manager.updateBoard(b, bf);
		if(reload){
			reloadAllBoards();
		}
	}
	
	private void filterFromKey(KeyEvent e) {
		// keyTyped arrives before the field changes its text, so the filter is applied to the text
		// as the key will leave it: a character replaces the selection at the caret, Backspace and
		// Delete remove the selection or the character before or after the caret, and other keys
		// change nothing.
		String text = filterField.getText();
		int start = filterField.getSelectionStart();
		int end = filterField.getSelectionEnd();
		char c = e.getKeyChar();
		// For example, with text "abc", the caret at 3 and no selection, Backspace moves start to
		// 2 and filters on "ab". Delete with the caret at 1 moves end to 2 and filters on "ac".
		// Typing 'x' while all of "abc" is selected filters on "x".
		if (c == '\b' && start == end && start > 0) {
			start--;
		} else if (c == KeyEvent.VK_DELETE && start == end && end < text.length()) {
			end++;
		}
		if (c == '\b' || c == KeyEvent.VK_DELETE) {
			applyFilter(text.substring(0, start) + text.substring(end));
		} else if (!Character.isISOControl(c) && c != KeyEvent.CHAR_UNDEFINED) {
			applyFilter(text.substring(0, start) + c + text.substring(end));
		}
	}

	/**
	 * Asks the manager for the matching boards and reports the count, for example "Filtered 12
	 * managed boards". It then builds a fresh table model and wraps it in a new sorting model, so
	 * any previous sort order is reset. Index exceptions are logged at FINE with their source and
	 * then rethrown unchanged.
	 */
	private synchronized void applyFilter(String filter)  {
		List<BoardEntry> boards = manager.filterBoards(filter);

		int count = boards.size();
		
		String message = "Filtered " + Integer.toString(count) + " managed boards";
		logger.info(message);
		setStatus(message);

		BoardTableModel m = null;
		try {
			m = new BoardTableModel(boards);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			logger.fine("ArrayIndex exception in ManagedBoardTablemodel" + e.getLocalizedMessage());
			throw e;
		}
		try {
			updateTableModel(m);
		}
		catch (ArrayIndexOutOfBoundsException e){
			logger.fine("ArrayIndex exception in updateTableModel" + e.getLocalizedMessage());
			throw e;
		}
		
	}
	
	/**
	 * Called from reload worker threads as well as the event thread, and by the manager through
	 * the callback passed in the constructor.
	 */
	public void setStatus(String msg) {
		statusBar.showStatus(msg);
	}
	
	/**
	 * Returns whatever text is in the fields, including empty strings. It reads the fields of the
	 * most recently built edit panel.
	 */
	private BoardFields readFields() {
		String shaper = shaperField.getText(); 
		String rider = riderField.getText();
		String modelName = modelField.getText();
		return new BoardFields(shaper,rider,modelName);
	}

	public BoardManager getManager() {
		return manager;
	}

	/**
	 * Each action reads the selection when it is clicked, not when the menu is built. "Add to log"
	 * writes CutLog entries one board at a time, while "Print boards" hands all the files to the
	 * browser in one call.
	 */
	private JPopupMenu createMultiSelectMenu() {
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem itemAddToLog = new JMenuItem("Add to log");
		itemAddToLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				BoardEntry[] entries = getSelectedBoards();
				for(int i = 0; i < entries.length; i++){
					addToLog(entries[i]);
				}
			}
		});
		JMenuItem itemShaper = new JMenuItem("Set shaper");
		itemShaper.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				logger.info("setting shaper");
				setShaperName(getSelectedBoards());
			}
		});
		JMenuItem itemRider = new JMenuItem("Set rider");
		itemRider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setRiderName(getSelectedBoards());
			}
		});
		JMenuItem itemPrint = new JMenuItem("Print boards");
		itemPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				BoardEntry[] entries = getSelectedBoards();
				addBoardsToLog(entries);
			}
		});
		JMenuItem itemCut = new JMenuItem("Make cutting files");
		itemCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				sendToCutter(getSelectedBoards());
			}
		});
		JMenuItem itemCutPrint = new JMenuItem("Make cutting and printing files");
		itemCutPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				updateBoards(getSelectedBoards());
			}
		});
		JMenuItem itemDelete = new JMenuItem("Delete selected");
		itemDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				deleteBoards(getSelectedBoards());
			}
		});

		popup.add(itemAddToLog);
		popup.add(new JSeparator());
		popup.add(itemShaper);
		popup.add(itemRider);
		popup.add(new JSeparator());
		popup.add(itemPrint);
		if(cuttingEnabled && advancedEnabled) {
			popup.add(itemCut);
			popup.add(itemCutPrint);
		}
		popup.add(new JSeparator());
		popup.add(itemDelete);
		
		return popup;
	}
	
	/**
	 * Turns the first selected view row into a model row through the sorting wrapper, so the right
	 * board is returned even when the table is sorted. Returns null when nothing is selected. It
	 * relies on the model installed by updateTableModel.
	 */
	private BoardEntry getSelectedBoard() {
		BoardEntry entry = null;
		
		SortingTableModel m = (SortingTableModel)boardTable.getModel();
		if (boardTable.getSelectedRow() >= 0) {
			int index = m.toModelRow(boardTable.getSelectedRow());
			entry = ((BoardTableModel)m.getSourceModel()).getBoard(index);
		}
		return entry;
	}
	
	/**
	 * Returns one entry per selected row, in ascending view-row order, with each row mapped
	 * through the sorting wrapper.
	 */
	private BoardEntry[] getSelectedBoards() {
			
		SortingTableModel m = (SortingTableModel)boardTable.getModel();
		int[] indexes = boardTable.getSelectedRows();
		BoardEntry[] entries = new BoardEntry[indexes.length];
		
		for(int i = 0; i < indexes.length; i++){
			int index = indexes[i];
			if(index >= 0){
				index = m.toModelRow(index);
				entries[i] = ((BoardTableModel)m.getSourceModel()).getBoard(index);
			}
		}
	
		return entries;
	}

	/**
	 * Every action works on the first selected row. Single-board actions that take arrays wrap
	 * that row in a one-element array.
	 */
	private JPopupMenu createSingleSelectMenu() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem itemOpen = new JMenuItem("Open");
		itemOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				openBoard(getSelectedBoard());
			}
		});
		JMenuItem itemAddToLog = new JMenuItem("Add to log");
		itemAddToLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				BoardEntry entry = getSelectedBoard();
				addToLog(entry);
			}
		});
		JMenuItem itemEdit = new JMenuItem("Edit board info");
		itemEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				showEditDialog(getSelectedBoard());
			}
		});
		JMenu exportMenu = new JMenu("Export");
		JMenuItem itemCreateShop = new JMenuItem("Create sendable .brd file");
		itemCreateShop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				createSendableFile(getSelectedBoard());
			}
		});
		JMenuItem itemRegister = new JMenuItem("Create PDF file");
		itemRegister.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				registerBoard(getSelectedBoard());
			}
		});
		JMenuItem itemPrint = new JMenuItem("Print Board Info");
		itemPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				BoardEntry[] entry = new BoardEntry[] {getSelectedBoard()};
				addBoardsToLog(entry);
			}
		});
		JMenuItem itemCut = new JMenuItem("Make cutting files");
		itemCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				sendToCutter(new BoardEntry[] {getSelectedBoard()});
			}
		});

		JMenuItem itemCutPrint = new JMenuItem("Make cutting file and print");
		itemCutPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				updateBoards(new BoardEntry[] {getSelectedBoard()});
			}
		});
		JMenuItem itemDelete = new JMenuItem("Delete");
		itemDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				deleteBoard(getSelectedBoard());
			}
		});

		if(logEnabled) {
			popup.add(itemAddToLog);
			popup.add(new JSeparator());
		}
		popup.add(itemOpen);
		popup.add(itemEdit);
		popup.add(itemRegister);
		popup.add(itemPrint);
		exportMenu.add(itemCreateShop);
		popup.add(exportMenu);
		if (cuttingEnabled && advancedEnabled) {
			popup.add(itemCut);
			popup.add(itemCutPrint);
		}
		popup.add(new JSeparator());
		popup.add(itemDelete);

		return popup;
	}

	/**
	 * createMainPanel creates boardTable, boardDetails, statusBar, filterField and directoryLabel.
	 * Every later method that uses them depends on this having run.
	 */
	private void initLayout() {
		this.setLayout(new BorderLayout());
		this.setTitle("Aku Shaper Board Manager");
		add(createMainPanel(), BorderLayout.CENTER);
		pack();		
		// After pack the pane has a real size, so the proportional location takes effect now. It
		// replaces the 0.4 set during construction.
		splitPane.setDividerLocation(.5);		
	}

	/**
	 * Passes the files to the machine-parameters panel, reached through the manager's browser,
	 * which makes the cutting files.
	 */
	private void sendToCutter(BoardEntry[] boardEntries) {
		List<File> files = toFiles(boardEntries);
			
		manager.getBrowser().getPanelTabs().getMachineParametersPanel().makeCuttingFiles(files);
	}

	/**
	 * Keeps the order of the entries in the returned list.
	 */
	private List<File> toFiles(BoardEntry[] boardEntries) {
		List<File> files = new ArrayList<File>(boardEntries.length);
		
		for(int i = 0; i < boardEntries.length; i++){
			files.add(boardEntries[i].getFile());
		}
		
		return files;
	}

	/**
	 * On failure the frame is brought to the front so the error dialog is not hidden behind the
	 * editor. On success the frame hides and the table marks the opened file as the current board.
	 */
	private void openBoard(BoardEntry b) {
		if (!manager.openBoard(b)) {
			requestFocus();
			toFront();
			showMessage("Error opening " + b.getName());
		}
		else {
			setVisible(false);
			boardTable.setCurrentBoard(b.getFile());
			
			statusBar.showStatus("Opened " + b.getName());
		}
	}

	private void addBoardsToLog(BoardEntry[] boardEntries) {
		List<File> files = toFiles(boardEntries);
		manager.getBrowser().printBoards(files);
	}


	/**
	 * Reloads changed boards and shows the boardManagerFrame
	 */
	public void display() {
		reloadChangedBoards();
		this.setVisible(true);
		requestFocus();
	}

	/**
	 * Only one reload runs at a time. The flag is set here under the lock and cleared once the
	 * worker's boards are in the table. A request that arrives meanwhile is dropped, not queued; it
	 * only shows the wait cursor.
	 */
	public synchronized void reloadChangedBoards() {
		if (reloading == false) {
			reloading = true;
			ChangedBoardsReloader r = new ChangedBoardsReloader();
			new Thread(r).start();
		}
		else {
			showWaitCursor();
		}
	}

	/**
	 * Same guard as reloadChangedBoards, but the worker rereads every managed board.
	 */
	public synchronized void reloadAllBoards() {
		if(reloading == false){
			reloading = true;
			AllBoardsReloader r = new AllBoardsReloader();
			new Thread(r).start();
		}
		else{
			showWaitCursor();
		}
	}

	/**
	 * Reload all managed boards. The updating of the boards is asynchronous.
	 */
	public void setSearchDirectory(File directory) {
		manager.refreshBoardFile(directory);
		reloadAllBoards();
	}

	public void setDirectory(File _directory) {
		this.directory = _directory;
	}

	public void setFilterText(String filter) {
		filterField.setText(filter);
	}
	
	
	/**
	 * The label changes before the manager is told, and the reload that follows finishes
	 * asynchronously.
	 */
	public void setSearchPath(String path) {
		directoryLabel.setText(path);
		manager.setManagedDirectory(path, false, true);
		reloadAllBoards();
	}
	
	/**
	 * One BoardFields with only the rider set is shared by every board. Cancelling the input
	 * dialog returns null, which is passed on as the rider. A single reload runs after all the
	 * updates.
	 */
	private void setRiderName(BoardEntry[] boards) {
		String riderName = JOptionPane.showInputDialog("Enter the new rider name");
		BoardFields fields = new BoardFields();
		fields.rider = riderName;
		
		for(int i = 0; i < boards.length; i++){
			updateBoard(boards[i], fields, false);
		}
		reloadAllBoards();
	}

	/**
	 * Sets the shaper name on the given boards
	 */
	private void setShaperName(BoardEntry[] boards) {
		String shaperName = JOptionPane.showInputDialog("Enter the new shaper name");
		BoardFields fields = new BoardFields();
		// Only the shaper is set here.
		fields.shaper = shaperName;
		
		for(int i = 0; i < boards.length; i++){
			updateBoard(boards[i], fields, false);
		}
		reloadAllBoards();
	}

	/**
	 * Runs on its own thread, so manager.reload(true) blocks the worker and not the event thread.
	 * The status bar and cursor are updated from this thread before the table is rebuilt on the
	 * event thread.
	 */
	private class AllBoardsReloader implements Runnable {
		private long startTime = 0;

		public AllBoardsReloader() {
		}
		
		public void run() {
			setStatus("Reloading Managed Boards, please wait...");
			BoardManagerFrame.this.showWaitCursor();
			manager.reload(true);
			setStatus("Reload complete...");
			// The table is set on the event thread: that thread also takes this frame's lock for
			// its own listeners, so applyFilter (synchronized) here could deadlock with it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					applyFilter(filterField.getText());

					resetCursor();
					// Cleared only after the table holds the new boards, so a reload request made
					// before this point is dropped.
					reloading = false;
				}
			});
		}
	}

	/**
	 * Same sequence as AllBoardsReloader, but only changed boards are reread.
	 */
	private class ChangedBoardsReloader implements Runnable {
		public void run() {
			setStatus("Reloading Changed Managed Boards, please wait...");
			BoardManagerFrame.this.showWaitCursor();
			manager.reloadChanged(true);
			setStatus("Reload complete...");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					applyFilter(filterField.getText());

					resetCursor();
					reloading = false;
				}
			});
		}
	}

	private void resetCursor() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void showWaitCursor() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * The sorting wrapper is tied to the table header. The widths are set after configureColumns,
	 * so these three override it. getColumn(7) requires at least eight columns in the column
	 * model.
	 */
	private void updateTableModel(BoardTableModel m) {
		SortingTableModel sortingModel = new SortingTableModel(m,boardTable.getTableHeader());
		
		boardTable.setModel(sortingModel);
		boardTable.configureColumns();
		boardTable.getColumnModel().getColumn(7).setPreferredWidth(160);
		boardTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		boardTable.getColumnModel().getColumn(2).setPreferredWidth(150);
	}
}
