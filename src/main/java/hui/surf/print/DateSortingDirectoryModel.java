/*
 * A file chooser directory model that, once switched on through setSortByDate, orders the listed
 * files newest first by modification time.
 */
package hui.surf.print;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicDirectoryModel;

public class DateSortingDirectoryModel extends BasicDirectoryModel {

    private boolean sortByDate = false;
    
    public DateSortingDirectoryModel(JFileChooser filechooser) {
        super(filechooser);
    }
    
    /**
     * Returns true when a's lowercase name sorts after b's, so case is ignored; for example
     * "b.txt" against "A.txt" gives true.
     */
    @Override
    public boolean lt(File a, File b) {
    	String aName = a.getName().toLowerCase();
    	String bName = b.getName().toLowerCase();
    	boolean result = ((aName.compareTo(bName)) > 0);
    	return result;
    }
    
    /**
     * Sets whether the list is sorted by modification date.
     * @param inSort
     */
    public void setSortByDate(boolean inSort) {
    	this.sortByDate = inSort;
    }
    
    @Override
    protected void sort(Vector v){
        // With sorting by date off, the vector is left in the order it was given.
        if (sortByDate) {
            Collections.sort(v, new Comparator<Object>(){
                @Override
                public int compare(Object a, Object b){
	            	File aFile = (File)a;
	            	File bFile = (File)b;
	            	long aMod = aFile.lastModified();
	            	long bMod = bFile.lastModified();
	                long delta = aMod - bMod;
	                // Larger timestamps come first: a file changed at 2000 ms against one at 1000
	                // ms gives delta 1000 and returns -1. Only the sign is returned, so a large
	                // long difference needs no narrowing to int.
	                return (delta == 0) ? 0 : (delta < 0) ? 1 : -1;
                }
                
                public boolean isSameDate(Object a, Object b) {
                	return (compare(a, b) == 0);
                }
            });
        }
    }
    
}
