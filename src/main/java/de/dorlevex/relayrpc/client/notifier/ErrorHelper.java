/*
 * Strips known exception prefixes from error text so only the message remains. Each name is cut in
 * turn, keeping the text after the last "Name: ". For example, "x.SOAPException: GWTException: bad
 * input" becomes "GWTException: bad input" and then "bad input".
 */
package de.dorlevex.relayrpc.client.notifier;

public class ErrorHelper {

	public static String cleanMessage( Throwable e ) {
		if( e.getMessage() == null ) return "Unknown error ("+e.getClass().getName()+")";
		return cleanMessage( e.getMessage() );
	}
	
	public static String cleanMessage( String message ) {
		if( message == null ) return "Unknown error";

		message = cutException( message, "SOAPException" );
		message = cutException( message, "GWTException" );
		message = cutException( message, "IOlapException" );
		message = cutException( message, "IOlapError" );
		return message;
	}

	private static String cutException(String message, String excpetionName) {
		String pattern = excpetionName+": ";
		int index = message.lastIndexOf( pattern );
		if( index != -1 ) {
			message = message.substring( index +pattern.length() );
		}
		return message;
	}
	

}
