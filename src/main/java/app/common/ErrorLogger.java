/*
 * Logs a throwable at error level under the tag "ErrorLogger"; a null message is logged as the
 * text "null".
 */
package app.common;

import android.util.Log;

public class ErrorLogger {
	public static void log(Throwable ex) {
		Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
	}
}
