package hui.surf.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils
{
    /**
     * The argument is opened as a URL, not parsed as JSON text, and a non-object result throws
     * ClassCastException.
     */
    public static JSONObject parseObject(String url) throws IOException, ParseException
    {
        InputStreamReader reader = new InputStreamReader((new URL(url)).openStream());
        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(reader);
    }

    /**
     * Every element must parse as a decimal; an integer literal is a Long in json-simple and the
     * cast throws.
     */
    public static double[] parseDoubleArray(String json) throws ParseException
    {
        double[] results = null;
        Object parsed = JSONValue.parseWithException(json);  // expects a string of JSON
        if(parsed instanceof JSONArray)
        {
            JSONArray array = (JSONArray) parsed;
            int n = array.size();
            results = new double[n];
            for(int i=0; i<n; i++)
                results[i] = (Double) array.get(i);
        }
        else throw new IllegalArgumentException("Not a JSON array: " + json);
        return results;
    }

    public static String toJsonArray(double[] numbers)
    {
        int n = numbers.length;
        ArrayList<Double> list = new ArrayList(n);
        for(int i=0; i<n; i++)
            list.add(numbers[i]);
        return JSONArray.toJSONString(list);
    }

    /**
     * Separators are locale-dependent and grouping is on, so 1234.5 can format as "1,234.50",
     * which breaks the comma-separated output.
     */
    public static String formatArray(double[] coords, int precision)
    {
        if(precision < 1)
            throw new IllegalArgumentException("Precision value of " + precision + "must be greater than zero");
        String comma = ",";
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(precision);


        int n = coords.length;
        StringBuilder sb = new StringBuilder("[");
        for(int i=0; i<n; i++)
        {
            if(i>0 && i < n)
                sb.append(comma);
            sb.append(nf.format(coords[i]));
        }
        sb.append("]");
        return sb.toString();
    }
}
