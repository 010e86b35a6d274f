package com.obsator.logging;

/**
 * Reports exceptions that the caller handles by going on.
 */
public class ErrorLogger {

	/**
	 * Prints t to System.err; never throws.
	 */
	public static void logException(Throwable t) {
		try {
			System.err.println("[error] " + t);
			if (t != null)
				t.printStackTrace();
		} catch (Throwable ignored) {
			// logging must not fail the caller
		}
	}//logException

}//ErrorLogger
