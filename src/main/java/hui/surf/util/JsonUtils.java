package hui.surf.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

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
     * Every element must be a number; json-simple gives a Long for an integer literal and a Double
     * for a decimal one.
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
                results[i] = ((Number) array.get(i)).doubleValue();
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
     * Numbers are written with a point and no grouping, whatever the locale, so 1234.5 formats as
     * "1234.50" and the comma-separated output reads back.
     */
    public static String formatArray(double[] coords, int precision)
    {
        if(precision < 1)
            throw new IllegalArgumentException("Precision value of " + precision + "must be greater than zero");
        String comma = ",";
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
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
