/*
 * Turns each log record into one line of time, level and message, followed by the stack trace of
 * any attached throwable. format joins the two parts, and the second part is empty when nothing
 * was thrown.
 */
package hui.surf.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
	/**
	 * The time uses a 12-hour clock without AM or PM, so 15:07:09 prints as 3:07:09.
	 */
	private static final MessageFormat messageFormat =
            new MessageFormat("{0,date,h:mm:ss} {1}: {2}\n");
	
	@Override
	public String format(LogRecord record) {
		return formatRecord(record) + formatThrown(record.getThrown());
	}
	
	private String formatRecord(LogRecord record) {
		int i = 0;
        Object[] arguments = new Object[6];
        arguments[i++] = new Date(record.getMillis());
        arguments[i++] = record.getLevel();
        arguments[i++] = record.getMessage();
        return messageFormat.format(arguments);
	}
	
	private String formatThrown(Throwable thrown) {
        if (thrown != null) {
        	StringWriter sw = new StringWriter();
        	thrown.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }	
        return "";
	}
}
