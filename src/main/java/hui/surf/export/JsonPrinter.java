/*
 * Writes a JSON object as one "key : value" line per entry, with keys in sorted order, and flushes
 * the stream. BoardJsonExporter and ExtendedJsonPrinter inherit this static method.
 */
package hui.surf.export;

import java.io.PrintStream;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonPrinter
   {
   public static void print( JSONObject root, PrintStream out )
      {
      // print the base properties
      Set keySet = new TreeSet( root.keySet() );
      for (Object element : keySet)
         {
         String key = (String)element;
         Object value = root.get( key );
         if (value instanceof JSONArray)
            {
            JSONArray array = (JSONArray)value;
            
            
            out.println( key + " : " + array );
            }
         else
            out.println( key + " : " + value );
         }
      
      // Flushing makes all lines appear even when the stream is buffered.
      out.flush();
      }

   }
