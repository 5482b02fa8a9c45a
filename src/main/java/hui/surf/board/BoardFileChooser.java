/*
 * Runs the Swing dialogs for opening and saving board files. Open requests share one long-lived
 * chooser, built in the constructor with a combined board-extension filter, an accept-all filter
 * and a preview accessory; its filters are rebuilt whenever the license manager notifies its
 * observers. Save requests build a fresh chooser on each call from a list of per-format filters,
 * then loop until the user gives a usable name with a board filter selected, or cancels. Opens and
 * board saves return Options, the plain save prompt returns a bare File, and a cancel yields null
 * in every case.
 */
package hui.surf.board;

import hui.surf.app.PrefKey;
import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.board.format.BoardFormat;
import hui.surf.editor.BoardPreview;
import hui.surf.editor.ShaperFrame2;
import hui.surf.print.ErrorMessages;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class BoardFileChooser
{
    /**
     * Name proposed by the save dialog when no default file is passed in; it has no extension
     * until withBoardExtension adds one after the dialog closes.
     */
    public final static String DEFAULT_BOARD_NAME = "Untitled_Board";
    public static final String SAVE_AS_TITLE = "Save as";
    public static final String EXTENSION_SEPARATOR = ".";

    private ShaperFrame2 frame;
    /**
     * Used only by the open methods; save dialogs never touch it and get their own chooser from
     * createChooser.
     */
    private JFileChooser fileChooser;
    /**
     * Puts a blank line between the two sentences of the empty-name and extension-only messages.
     */
    private String lineSeparator = System.getProperty("line.separator");


    /**
     * Any later license change replaces this chooser's filters through resetFileFilters; save
     * choosers are unaffected because they are rebuilt on each call.
     */
    public BoardFileChooser(ShaperFrame2 frame) {
        this.frame = frame;
        ShaperApp.getLicenseManager().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                resetFileFilters();
            }
        });
        initChooser();
    }

    /**
     * Turning off Swing's own all-files entry before the filters are added leaves the custom
     * AcceptAllFilter as the only catch-all, with the board filter selected.
     */
    private void initChooser() {
        fileChooser = new JFileChooser();
        fileChooser.setPreferredSize(new Dimension(1024, 600));
        fileChooser.setAcceptAllFileFilterUsed(false);
        addBoardFilters();
        addAccessory();
    }

    /**
     * Unlike chooseBoard, the chosen file's folder is not stored as the last open directory.
     * Returns null on cancel or when nothing is selected.
     */
    public Options chooseBoardInDirectory(File directory) {
        Options options = null;

        fileChooser.setCurrentDirectory(directory);
        int choice = fileChooser.showOpenDialog(frame);

        // 0 means user entered a selection
        // does not test button names or validity of filename or filetype
        if (0 == choice) {
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile == null)
                options = null;
            else {
                options = new Options(selectedFile);
            }
        }
        return options;
    }
    
    /**
     * On approval, the selected file's parent is stored as the last open directory, so the next
     * call starts in the same folder. Returns null on cancel or when nothing is selected.
     */
    public Options chooseBoard() {
        Options options = null;
        
        fileChooser.setCurrentDirectory(PreferenceStore.getLastOpenDir());
        int choice = fileChooser.showOpenDialog(frame);
        
        // 0 means user entered a selection
        // does not test button names or validity of filename or filetype
        if (0 == choice) {
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile == null)
                options = null;
            else {
                PreferenceStore.setLastOpenDir(selectedFile.getParent());
                options = new Options(selectedFile);
            }
        }
        return options;
    }
    
    /**
     * Same as chooseBoard; nothing here checks that the chosen file exists.
     */
    public Options chooseExistingBoard() {
        return chooseBoard();
    }
    
    /**
     * Passing null makes the dialog propose DEFAULT_BOARD_NAME.
     */
    public Options saveNewBoard() {
        return saveBoard(null);
    }
    
    /**
     * Offers every format's filter and starts in the last save directory; the result carries both
     * the file and the format chosen.
     */
    public Options saveBoard(File defaultFile) {
        // pick up last used save dir
        Vector<BoardFileFilter> filters = BoardFileFilter.allFormats();
        File startDir = PreferenceStore.getLastSaveDir();
        Dimension dim = new Dimension(1024, 600);
        // allFormats() starts with the .brd format's filter, the default for saving
        return saveBoardDialog(defaultFile, startDir, filters.get(0), filters, dim, frame);
    }
    
    /**
     * Loops until an approved name passes the checks or the dialog is cancelled. Example:
     * "Fish.s3d" typed with a format filter selected becomes Fish plus that format's extension,
     * since withBoardExtension swaps a known board extension, while "Fish.txt" keeps its name and
     * gets the extension appended after it. Returns null on cancel, or when the canonical path
     * cannot be built.
     */
    private Options saveBoardDialog(File defaultFile, File startDir, BoardFileFilter defaultFilter, Vector<BoardFileFilter> filters, Dimension dimension, JFrame frame) {
        Options options = null;
        BoardFormat format;
        if (defaultFile == null) {
            defaultFile = new File(DEFAULT_BOARD_NAME);
        }
        File selectedFile = defaultFile;
        
        try {
            String filename = ""; 
            // getCanonicalFile can throw IOException, which skips the dialog entirely and makes
            // the method return null; a relative name resolves against the working directory,
            // though createChooser keeps only the name.
            selectedFile = defaultFile.getCanonicalFile();
            boolean gotFilename = false;
            BoardFileFilter selectedFilter = null;
            
            JFileChooser chooser = createChooser(selectedFile, startDir, defaultFilter, filters, dimension);
            while(!gotFilename) {
                int choice = chooser.showSaveDialog(frame);
                if (choice == JFileChooser.APPROVE_OPTION) {
                    selectedFile = chooser.getSelectedFile();
                    // Trimming makes a name made only of spaces count as empty. extPos is 0 only
                    // when the last dot is the first character, as in ".brd"; a name with no dot
                    // gives -1 and passes.
                    String name = selectedFile.getName().trim();
                    int length = name.length();
                    int extPos = name.lastIndexOf(EXTENSION_SEPARATOR);
                    if (length == 0) {
                        showError(frame, emptyNameMessage().toString());
                        // Refills the field with the default name so the reopened dialog is not
                        // blank; the extension-only case below leaves the user's text as it is.
                        chooser.setSelectedFile(defaultFile);
                        continue;
                    }
                    if (extPos == 0) {
                        showError(frame, extensionOnlyMessage().toString());
                        continue;
                    }
                    // Any filter that is not a BoardFileFilter shows the unsupported-format
                    // message and reopens the dialog.
                    FileFilter fileFilter = chooser.getFileFilter();
                    if (fileFilter instanceof BoardFileFilter) {
                        selectedFilter = (BoardFileFilter)fileFilter;
                        gotFilename = true;
                    } else {
                        showError(frame, ErrorMessages.getErrorMessage(ErrorMessages.UNSUPPORTED_FORMAT));
                    }
                } else {
                    ShaperApp.logger.finest("OpenDialog::file prompt cancelled");
                    // Null marks the cancel for the check after the loop.
                    selectedFile = null;
                    gotFilename = true;
                }
            }
            if (selectedFile == null) {
                options = null;
            } else {
                // selectedFilter is always set here, because the only exit from the loop that
                // leaves it unset also sets selectedFile to null.
                format = selectedFilter.getFormat();
                options = new Options(format.withBoardExtension(selectedFile), format);
            }
            ShaperApp.logger.fine("OpenDialog::save is returning: " + selectedFile);
        } catch (IOException e) {
            ShaperApp.logger.severe("OpenDialog::save had error creating selectedFile:" + e.getMessage());
        }
        return options;
    }
    
    /**
     * Prompts for a file to save to, offering the board format filter only.
     * Returns null if the prompt is cancelled or the path is rejected.
     */
    public File chooseSaveFile(File startFile) {
        // Offers one plain BoardFileFilter, which is both the default and the only choice.
        File startDir = PreferenceStore.getLastSaveDir();
        Dimension dimension = new Dimension(1024, 600);
        BoardFileFilter defaultFilter = new BoardFileFilter();
        Vector<BoardFileFilter> filters = new Vector<BoardFileFilter>();
        filters.add(defaultFilter);        
        if (filters.size() > 0) {
            defaultFilter = filters.get(0);
        } 
        return promptSaveFile(startFile, startDir, defaultFilter, filters, dimension, frame);
    }

    /**
     * Unlike saveBoardDialog, the result is the file exactly as chosen, with no extension added
     * and no format attached. A null start file leaves the name field empty; DEFAULT_BOARD_NAME is
     * used only to refill the field after an empty entry.
     */
    private File promptSaveFile(File selectedFile, File startDir, BoardFileFilter defaultFilter, Vector<BoardFileFilter> filters, Dimension dimension, JFrame frame) {
        File file = selectedFile;
        if (selectedFile == null) {
            selectedFile = new File(DEFAULT_BOARD_NAME);
        }
        
        String filename = "";
        boolean gotFilename = false;
        JFileChooser chooser = createChooser(file, startDir, defaultFilter, filters, dimension);
        while(!gotFilename) {
            int choice = chooser.showSaveDialog(frame);
            if (choice == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();
                String name = file.getName();
                int length = name.length();
                int extPos = name.lastIndexOf(EXTENSION_SEPARATOR);
                // With this preference on, an invalid path shows the message and ends the prompt
                // with null instead of reopening the dialog. The check runs before the empty-name
                // and extension checks and validates the name against startDir.
                if (PrefKey.WARN_IF_INVALID_FILEPATH.readBoolean(ShaperApp.preferences)) {
                    PathValidator validator = new PathValidator();
                    String msg = validator.describeErrors(startDir, name);
                    if (msg != null) {
                        showError(frame, msg);
                        return null;
                    }
                }
                if (length == 0) {
                    showError(frame, emptyNameMessage().toString());
                    chooser.setSelectedFile(selectedFile);
                    continue;
                }
                if (extPos == 0) {
                    showError(frame, extensionOnlyMessage().toString());
                    continue;
                }
                // Any other filter shows the unsupported-format message and reopens the dialog.
                if (chooser.getFileFilter() instanceof BoardFileFilter) {
                    gotFilename = true;
                } else {
                    showError(frame, ErrorMessages.getErrorMessage(ErrorMessages.UNSUPPORTED_FORMAT));
                }
            } else {
                file = null;
                gotFilename = true;
            }
        }    
        return file;   
    }
    
    /**
     * Built fresh on each call; callers turn it into a String for the dialog.
     */
    private StringBuilder emptyNameMessage() {
        StringBuilder warning = new StringBuilder("Filename may not be empty.");
        warning.append(lineSeparator).append(lineSeparator).append("Please enter a valid file name or press Cancel.");
        return warning;
    }
    
    private StringBuilder extensionOnlyMessage() {
        StringBuilder warning = new StringBuilder("Filename may not conatin only a file type extension.");
        warning.append(lineSeparator).append(lineSeparator).append("Please enter a valid file name or press Cancel.");
        return warning;
    }
    
    /**
     * Setting a bare name rather than the full path keeps the dialog in startDir, because the
     * chooser changes directory only when the selected file is absolute.
     */
    private JFileChooser createChooser(File selectedFile, File startDir, BoardFileFilter defaultFilter, Vector<BoardFileFilter> filters, Dimension dimension) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setAcceptAllFileFilterUsed(false);
        
        for (BoardFileFilter filter : filters) {
            chooser.addChoosableFileFilter(filter);
        }
        chooser.setFileFilter(defaultFilter);
        if (selectedFile != null) {
            chooser.setSelectedFile(new File(selectedFile.getName()));
        }
        chooser.setPreferredSize(dimension);
        
        return chooser;
    }
    
    /**
     * Removes every choosable filter, the accept-all one included, then adds both back, so the
     * board filter ends up selected again.
     */
    private void resetFileFilters() {
        FileFilter  [] filters = fileChooser.getChoosableFileFilters();
        for (FileFilter filter : filters)
        {
            fileChooser.removeChoosableFileFilter(filter);
        }
        addBoardFilters();
    }
    
    
    /**
     * The description text and the extension list are built side by side and must be kept in step
     * when a format is added. exts is FileConstants.BOARD_EXTENSIONS itself, so each call,
     * including each reset, appends to that shared list.
     */
    private void addBoardFilters() {
        StringBuilder description = new StringBuilder("Board Files (");
        description.append("*.brd, *.brx");

        List<String> exts = FileConstants.BOARD_EXTENSIONS;
        exts.add(FileConstants.AKU_BRD);
        exts.add(FileConstants.AKU_BRX);
        
        description.append(", *.s3d, *.s3dx");
        exts.add(FileConstants.SHAPE3D);        
        exts.add(FileConstants.SHAPE3DX);
        description.append(", *.srf");
        exts.add(FileConstants.SRF);
        description.append(")");
        
        FileConstants boardFilter = new FileConstants(description.toString(), exts);
        AcceptAllFilter allFilter = new AcceptAllFilter();
        
        // The board filter is added last and then selected, so it is the filter shown when the
        // dialog opens.
        fileChooser.addChoosableFileFilter(allFilter);
        fileChooser.addChoosableFileFilter(boardFilter);
        fileChooser.setFileFilter(boardFilter);
    }

    private void addAccessory() {
        BoardPreview preview = new BoardPreview(frame, fileChooser);
        fileChooser.setAccessory(preview);
    }
    
    /**
     * Every message shows under the "Save As" title with the error icon, including messages from
     * the save prompts.
     */
    private void showError(JFrame frame, String message) {
        JOptionPane.showMessageDialog(frame, message, "Save As", JOptionPane.ERROR_MESSAGE);
    }
}
