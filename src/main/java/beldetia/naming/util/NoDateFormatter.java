/*
 * Formats each log record as one line with level, thread name, source class, method and message,
 * without a timestamp.
 */
package beldetia.naming.util;

import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class NoDateFormatter extends Formatter {
	
	private static final MessageFormat messageFormat = new MessageFormat("[{0}\t|{1}] {2}.{3}: {4} \n");

	public NoDateFormatter() {
		super();
	}

	@Override
	public String format(LogRecord rec) {
		Object arguments[] = new Object[6];
		arguments[0] = rec.getLevel();
		arguments[1] = Thread.currentThread().getName();
		arguments[2] = rec.getSourceClassName();
		arguments[3] = rec.getSourceMethodName();
		// The raw message is used, so record parameters are not substituted.
		arguments[4] = rec.getMessage();
		return messageFormat.format(arguments);
	}

}
