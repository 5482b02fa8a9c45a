/*
 * Renders any value as text, turning arrays of any element type, nested ones too, into bracketed
 * comma lists by reflection, e.g. int[][]{{1,2},{3}} gives "[[1,2],[3]]"; null and non-arrays go
 * through String.valueOf.
 */
package hui.surf.util;

import java.lang.reflect.Array;

public class ArrayFormatter {

    public static String format(Object object) {
        if(object != null && object.getClass().isArray()) {
            StringBuffer buff = new StringBuffer();
            int n = Array.getLength(object);
            buff.append('[');
            for(int i = 0; i < n; i++) {
                if(i > 0) buff.append(',');
                buff.append(format(Array.get(object, i)));    // nested arrays handled by recursion
            }
            buff.append(']');
            return buff.toString();
        }
        else return String.valueOf(object);
    }
}
