package de.dorlevex.util.error;

/**
 * Error texts for users: the message without the exception class prefixes the services add.
 */
public class ErrorHelper {

	/**
	 * "GWTException: IOlapError: bad cube" gives "bad cube"; a throwable without a message gives
	 * "Unknown error (class name)".
	 */
	public static String getErrorMessage(Throwable e) {
		return de.dorlevex.relayrpc.client.notifier.ErrorHelper.cleanMessage(e);
	}
}
