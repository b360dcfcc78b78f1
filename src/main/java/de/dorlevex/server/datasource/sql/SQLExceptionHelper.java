/*
 * Turns an SQLException into an IOlapException. The message is re-decoded in the database's
 * default charset and stripped to letters, digits and whitespace. When the charset is unknown or
 * the message is null, the message is passed on unchanged.
 */
package de.dorlevex.server.datasource.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class SQLExceptionHelper {

	public static IOlapException createIOlapException(final SQLException e, final Database db) {
		String charset = null;
		try {
			charset = db.getDefaultCharset();
		} catch (IOlapSQLException e1) {
			// swallow exception
		}
		// A failed charset lookup counts as an unknown charset.
		if(charset == null || e.getMessage() == null) {
			return new IOlapError(e.getMessage(), e);
		}
		try {
			// Re-decode the message bytes using the database's charset
			String message = new String(e.getMessage().getBytes(), charset);
			message = filterMessage(message);
			
			return new IOlapError(message, e);
		}
		catch (UnsupportedEncodingException uee) {
			// An unsupported charset name yields a plain IOlapException with a fixed message.
			return new IOlapException("Unable to decode SQLException-message", e);
		}
	}

    /**
     * Keeps only letters, digits and whitespace; for example, 'Error 42: bad table!' becomes
     * 'Error 42 bad table'.
     */
    private static String filterMessage(String message) {
    	final StringBuffer buffer = new StringBuffer();
        for(int n = 0; n < message.length(); n++) {
            final char c = message.charAt(n);
            if(Character.isDigit(c) || Character.isLetter(c) || Character.isWhitespace(c)) {
                buffer.append(c);
            }
        }
    	return buffer.toString();
    }
}
