/**
 * Reports an exception by printing its stack trace to standard error.
 */
public final class ErrorLogger {
	public static void logError(Exception err) {
		err.printStackTrace();
	}
}
