/*
 * Wraps android.util.Log, either with a tag held per instance or with a tag passed to static
 * methods. The methods that take a Throwable return it, so a caller can log and throw in one
 * expression such as throw Logger.e(TAG, ex, "msg"). The cd and cv variants check Log.isLoggable
 * for the tag before formatting, so String.format runs only when that level is enabled.
 */
package api.ricoh.sv_glcore.util;

import android.util.Log;

@SuppressWarnings("unused")
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Unlike w and i, this static variant takes the throwable before the message.
     */
    public static <T extends Throwable> T e(String tag, T tr, String message) {
        android.util.Log.e(tag, message, tr);
        return tr;
    }

    public static <T extends Throwable> T w(String tag, String message, T tr) {
        android.util.Log.w(tag, message, tr);
        return tr;
    }

    public static <T extends Throwable> T i(String tag, String message, T tr) {
        android.util.Log.i(tag, message, tr);
        return tr;
    }

    public void e(String message) {
        android.util.Log.e(tag, message);
    }

    public void e(String message, Throwable tr) {
        android.util.Log.e(tag, message, tr);
    }

    public void w(String message) {
        android.util.Log.w(tag, message);
    }

    public void w(String message, Throwable tr) {
        android.util.Log.w(tag, message, tr);
    }

    public void i(String message) {
        android.util.Log.i(tag, message);
    }

    public <T extends Throwable> T i(String message, T tr) {
        android.util.Log.i(tag, message, tr);
        return tr;
    }

    public void d(String message) {
        android.util.Log.d(tag, message);
    }

    public <T extends Throwable> T d(String message, T tr) {
        android.util.Log.d(tag, message, tr);
        return tr;
    }

    public void cd(String format, Object... args) {
        if (isLoggable(android.util.Log.DEBUG))
            android.util.Log.d(tag, String.format(format, args));
    }

    public void v(String message) {
        android.util.Log.v(tag, message);
    }

    public <T extends Throwable> T v(String message, T tr) {
        android.util.Log.v(tag, message, tr);
        return tr;
    }

    public void cv(String format, Object... args) {
        if (isLoggable(android.util.Log.VERBOSE))
            android.util.Log.v(tag, String.format(format, args));
    }

    /**
     * Logs at info level despite the generic name.
     */
    public void log(String message, Throwable tr) {
        android.util.Log.i(tag, message, tr);
    }

    public boolean isLoggable(int level) {
        return android.util.Log.isLoggable(tag, level);
    }

}
