package hui.surf.app;

import hui.surf.editor.settings.MssField;
import hui.surf.mss.MssSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Imports and exports user preferences to and from 
 * physical files in JSON format.
 */


public class PreferenceTransfer {

    /** A white space separator */
    private static final String SPACE           = " ";

    /** File extension used by JSON files */
    private static final String JSON_EXTENSION  = "jsn";
    
    /** The last most recently visited directory. */
    private static File lastDirectory;

    public static int flags = 1;
    

    /** The end-of-line character is supposed to be platform-specific. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /** A the ASCII quote character string constant.*/
    private static final String QUOTE = "\"";

    /** The JSON file GUI file selection popup filter.*/
    private FileNameExtensionFilter jsonFilter = 
            new FileNameExtensionFilter("JSON File", JSON_EXTENSION);

    private Preferences preferences;

    /**
     *  Constructs a PreferenceTransfer.  
     */
    public PreferenceTransfer(Preferences preferences) {
        this.preferences = preferences;
    }


    public void clearPreferences() {
        try {
            int result = JOptionPane.showConfirmDialog(
                    null, 
                    "Confirm deletion of ALL Aku User Preferences.",
                    "Confirm",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            
            if (result == JOptionPane.YES_OPTION) {
                preferences.clear();
            }
        } catch (BackingStoreException e) {
            ShaperApp.logger.warning( "Unable to clear preferences: " + e.getLocalizedMessage());
        }
    }


    /**
     * Asks the user permission to overwrite specified export file. 
     * 
     * @return true if the user allows the export operation to proceed. 
     */
    private boolean confirmOverwrite(File exportFile) {
        // JOptionPane.YES_OPTION is 0, so a zero default means proceed when no dialog is shown. A
        // null or not-yet-existing file therefore passes this check.
        int dialogValue = 0;  // Yes unless file exists 

        if (exportFile != null && exportFile.exists()) {
            dialogValue = JOptionPane.showConfirmDialog(
                    null, 
                    "Overwrite file \"" + exportFile.getName() + "\" ?");
        }

        // Only Yes returns true; No, Cancel or closing the dialog all refuse the overwrite.
        return dialogValue == 0;
    }

    /**
     * Notifier for recoverable import errors.
     */
    private void showImportError(String message) {
        JOptionPane.showMessageDialog(null,
                message,
                "Import Error ",
                JOptionPane.ERROR_MESSAGE);
    }
    
   /**
    * Selects a file and exports current preferences.
    */
    public void exportPreferences() {
        File exportFile = chooseExportFile();
        
        // A cancelled chooser gives null, which passes the overwrite check; the null test below
        // then skips the write.
        if (! confirmOverwrite(exportFile)) {
            return;
        }

        if (exportFile != null) {
            // Open the selected file for output
            try {
                // PrintStream creates or truncates the file. A failure to open it is only logged,
                // with no dialog.
                PrintStream  ps = new PrintStream(exportFile);
                writeJson(ps);
                ps.close();
            } catch (FileNotFoundException e) {
                ShaperApp.logger.warning( "Cannot find export preferences file: " + exportFile);
            }
        }
    }
    
    /**
     * Provides a JSON text displaying all preferences.
     * 
     * @return JSON file contents
     */
    public String toJsonString() {
        String jsonString = null;
        JSONObject jsonOutput = new JSONObject();
         
        try {
            // Put all these preference values into a JsonObject
            for (String key: preferences.keys() ) {
                jsonOutput.put(key, preferences.get(key, null));
            }
            
            jsonString = jsonOutput.toJSONString();
            // A line break follows each comma that separates entries; commas inside string values
            // are left as they are.
            jsonString = jsonString.replace("\",\"", "\"," + LINE_SEPARATOR + "\"");  // friendlier JSON format
            
        } catch (BackingStoreException e) {
            ShaperApp.logger.warning( "Unable to load preference keys: " + e.getLocalizedMessage());
        }
        
        // If the key listing fails, jsonString is still null and this call throws a
        // NullPointerException.
        return jsonString.toString();
    }

    public void writeJson(PrintStream ps) {
        JSONObject jsonOutput = new JSONObject();
         
        try {
            // Put all these preference values into a JsonObject
            for (String key: preferences.keys() ) {
                jsonOutput.put(key, preferences.get(key, null));
            }
            
            // Same comma-to-newline rewrite as toJsonString, so an export and the text display
            // always match.
            ps.print(jsonOutput.toJSONString().replace("\",\"", "\"," + LINE_SEPARATOR + "\""));
            ps.flush();
            
        } catch (BackingStoreException e) {
            ShaperApp.logger.warning( "Unable to load preference keys: " + e.getLocalizedMessage());
        }
    }


    /**
    *  Selects and imports a saved preferences file.
    */
   public void importPreferences() {
       File importFile = chooseImportFile();
       JSONObject json = null;
       
       if (importFile != null) {
           // Load the selected file
           try {
               // The reader is only closed on the success path; a parse or read failure leaves it
               // open.
               BufferedReader reader = new BufferedReader(new FileReader(importFile));
               JSONParser parser = new JSONParser();
               Object rawObject = parser.parse(reader);

               if (rawObject instanceof JSONObject) {
                   json = (JSONObject) rawObject;                  
               } else {
                   // A file holding a top-level array or scalar leaves json null, which
                   // loadJsonValues then dereferences.
                   ShaperApp.logger.severe( "Parse of import file \"" +
                           importFile + "\" failed to create JSONObject");
              }

               reader.close();
               
               loadJsonValues(json);
               
           } catch (FileNotFoundException e) {
               ShaperApp.logger.warning( "Cannot find import preferences file: " + importFile);
           } catch (IOException e) {
               ShaperApp.logger.warning( "Cannot read from  import preferences file: " + importFile);
           } catch (ParseException e) {
               // The message says MSS file although this reads a preferences file.
               String errorMessage = "Cannot parse MSS file: " + importFile;
               JOptionPane.showMessageDialog(null,
                       errorMessage,
                       "Preferences Import Error",
                       JOptionPane.ERROR_MESSAGE);
               
               ShaperApp.logger.severe(errorMessage);
           }
       }
       
       return;
   }
   

   /**
    * Stores the values of a JSON object in the preferences.
    * 
    * @param json a parsed JSONObject
    */
   public void loadJsonValues(JSONObject json) {
       // json.simple parses integers as Long and decimals as Double; every accepted type is stored
       // as its string form. Nulls, arrays and nested objects match no branch and are skipped
       // silently.
       for (String key:  (Set<String>) json.keySet()) {
           // Store the corresponding value in its string form
           Object value = json.get(key);

           if (value instanceof String) {
               String entry = (String) value;
               preferences.put(key, entry);

           } else if (value instanceof Double) {
               Double entry = (Double) value;
               preferences.put(key, entry.toString());

           } else if (value instanceof Long) {
               Long entry = (Long) value;
               preferences.put(key, entry.toString());

           } else if (value instanceof Boolean) {
               Boolean entry = (Boolean) value;
               preferences.put(key, entry.toString());
           }
       }
   }


    /**
     * Allows user to select output file name.
     * 
     * @return the user-selected output File 
     */
    private File chooseExportFile() {
         JFileChooser fc;
         File selection = null;
         
         // Both choosers start in the last directory, but only an import updates it; exports never
         // change it.
         fc = (lastDirectory == null)?
                 new JFileChooser() : new JFileChooser(lastDirectory);
                 
         fc.setFileFilter(jsonFilter);
         
         // Any name is accepted; the jsn filter only limits what is listed, and no extension is
         // added.
         if (fc.showDialog(null, "Export Preferences" ) == JFileChooser.APPROVE_OPTION ) {
             selection = fc.getSelectedFile();      
         } 
  
         return selection;
     } 


    /**
     * Allows user to select the file to import.
     * 
     * @return the user-selected input File 
     */
    private File chooseImportFile() {
         JFileChooser fc;
         File selection = null;
         
         fc = (lastDirectory == null)?
                 new JFileChooser() : new JFileChooser(lastDirectory);
                 
         fc.setFileFilter(jsonFilter);
         
         if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ) {
             selection = fc.getSelectedFile();
             lastDirectory = selection.getParentFile();
         } 
  
         return selection;
     } 


    /**
     * Extracts the values group of key/value pairs from
     * the parsed JSONObject.
     * 
     * @param json the parsed JSON output
     * @return a MssSettings containing the values group data
     */
    private MssSettings readValues (JSONObject json) {
        MssSettings values = new MssSettings();
  
        // A missing header shows an error dialog and returns empty settings; a header whose value
        // is not an object returns empty settings with no dialog.
        String header = MssField.MssValues.getLabel();
        
        if (json.containsKey(header) ) {
            Object rawItem = json.get(header);
            
            if (rawItem instanceof JSONObject) {
                JSONObject jso = (JSONObject) rawItem;
                
                for (String key: (Set<String>) jso.keySet() ) {
                    values.put(key, jso.get(key));
                }  
            }
           
        } else {
            showImportError("JSON Preferences values group lacks a \"" + header + "\" element.");
        }

        return values;
    }

}
