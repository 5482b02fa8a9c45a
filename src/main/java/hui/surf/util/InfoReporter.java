package hui.surf.util;

import hui.surf.app.ShaperApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends program properties to a web service.
 *
 */
public class InfoReporter
{
    /**
     * Both constants name the same endpoint.
     */
    private static  final String PARAMETERS_URL = "http://stats.example/getparameters.html";
    private static  final String REPORT_URL = "http://stats.example/getparameters.html";


    /**
     *    Sends the given properties to the info servlet, encoded in the URL as standard
     *    get parameters.  The response is not read.
     *    @return always null.
     */
    public static InputStream sendProperties(Properties props)
    {
        try
        {
            URL realURL = new URL(PARAMETERS_URL);
            String query = "";
            if(props != null) query = "?" + encodeProperties(props);
            URLConnection connection = new URL(realURL.toExternalForm() + query).openConnection();
            connection.setUseCaches(false);
            connection.connect();
            connection.getInputStream().close();  // fires off the GET request
            return null;
        }
        catch (IOException ex)
        {
            ShaperApp.logger.info("Unable to send properties to info servlet" +
                " : " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Configures a connection but never sends anything, and always returns false.
     */
    public boolean uploadProperties(Properties props, File upload) throws IOException
    {
        boolean result = false;
        URL url = new URL(REPORT_URL);
        URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return result;
    }

    /**
     * Encodes the given properties as parameters suitable for use in a get request.
     * We're just gluing strings of encoded name / value pairs together with ampersand
     * characters to do this.
     *
     */
    private static String encodeProperties(Properties props) throws UnsupportedEncodingException
    {
        StringBuffer buffer = new StringBuffer();
        Enumeration propNames = props.propertyNames();
        String name;
        String value;
        while(propNames.hasMoreElements())
        {
            name = (String) propNames.nextElement();
            value = props.getProperty(name);
            if(value != null)
            {
                name = URLEncoder.encode(name,"UTF-8");
                value = URLEncoder.encode(value,"UTF-8");
                buffer.append(name + "=" + value);
            }
            if(propNames.hasMoreElements())
                buffer.append("&");
        }
        return buffer.toString();
    }


}
