/*
 * Filters log messages against one process-wide minimum priority and sends the ones that pass,
 * prefixed with a letter and the tag, to both the Crashlytics log and standard output. Static
 * methods take an explicit tag, and instance methods pass the tag given to the constructor on to
 * them. Object overloads turn the argument into text, and Throwable overloads append its stack
 * trace, before reaching the String form. Only the String form checks the level and calls the
 * printer. The level is a static field, so setLevel affects every Logger at once.
 */
package com.jalnevo.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    /**
     * The only printer; every message that passes a level check goes through it.
     */
    private static final LogPrinter mPrinter = new CrashlyticsPrinter();

    private static interface LogPrinter {
        void println(int priority, String tag, String msg);
    }

    private static class CrashlyticsPrinter implements LogPrinter {
        @Override
        public void println(int priority, String tag, String msg) {
            String formatted;
            // Unknown priorities such as Log.ASSERT fall into the default arm with VERBOSE and get
            // the "V/" prefix; for example, priority WARN, tag "Net" and msg "timeout" become
            // "W/Net: timeout".
            switch (priority) {
                case Log.VERBOSE:
                default:
                    formatted = String.format("V/%s: %s", tag, msg);
                    break;
                case Log.DEBUG:
                    formatted = String.format("D/%s: %s", tag, msg);
                    break;
                case Log.INFO:
                    formatted = String.format("I/%s: %s", tag, msg);
                    break;
                case Log.WARN:
                    formatted = String.format("W/%s: %s", tag, msg);
                    break;
                case Log.ERROR:
                    formatted = String.format("E/%s: %s", tag, msg);
                    break;
            }
            // Crashlytics keeps the line as a custom log entry, and the same text is echoed to
            // standard output.
            FirebaseCrashlytics.getInstance().log(formatted);
            System.out.println(formatted);
        }
    }

    /**
     * Minimum priority shared by all instances; a message prints when its Log constant is at least
     * this value. The default DEBUG means v() and cv() output is dropped until
     * setLevel(Log.VERBOSE) is called.
     */
    private static int mLevel = Log.DEBUG;
    private final String mTag;

    public static int getLevel() {
        return mLevel;
    }

    public static void setLevel(int level) {
        mLevel = level;
    }

    public Logger(String tag) {
        mTag = tag;
    }

    public static void e(String tag, String msg) {
        // Log priorities rise from VERBOSE (2) to ERROR (6), so this check passes with level WARN
        // and fails with level ASSERT (7).
        if (mLevel <= Log.ERROR) {
            mPrinter.println(Log.ERROR, tag, msg);
        }
    }

    public static void e(String tag, Object obj) {
        // Checking the level here as well avoids calling toString on an object whose message would
        // be dropped; null prints as "(null)".
        if (mLevel <= Log.ERROR) {
            e(tag, obj != null ? obj.toString() : "(null)");
        }
    }

    /**
     * Returns tr unchanged whether or not anything printed, so a caller can write throw
     * Logger.e(tag, msg, ex); the stack trace string is built only when the level allows.
     */
    public static <T extends Throwable> T e(String tag, String msg, T tr) {
        if (mLevel <= Log.ERROR) {
            String s = msg + "\n" + Log.getStackTraceString(tr);
            e(tag, s);
        }
        return tr;
    }

    /**
     * Instance overloads hand the constructor's tag to the static forms, so filtering and
     * formatting are identical either way.
     */
    public void e(String msg) {
        e(mTag, msg);
    }
    public void e(Object obj) {
        e(mTag, obj);
    }
    public <T extends Throwable> T e(String msg, T tr) {
        return e(mTag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (mLevel <= Log.WARN) {
            mPrinter.println(Log.WARN, tag, msg);
        }
    }

    public static void w(String tag, Object obj) {
        if (mLevel <= Log.WARN) {
            w(tag, obj != null ? obj.toString() : "(null)");
        }
    }

    public static <T extends Throwable> T w(String tag, String msg, T tr) {
        if (mLevel <= Log.WARN) {
            w(tag, msg + "\n" + Log.getStackTraceString(tr));
        }
        return tr;
    }

    public void w(String msg) {
        w(mTag, msg);
    }
    public void w(Object obj) {
        w(mTag, obj);
    }
    public <T extends Throwable> T w(String msg, T tr) {
        return w(mTag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (mLevel <= Log.INFO) {
            mPrinter.println(Log.INFO, tag, msg);
        }
    }

    public static void i(String tag, Object obj) {
        if (mLevel <= Log.INFO) {
            i(tag, obj != null ? obj.toString() : "(null)");
        }
    }

    public static <T extends Throwable> T i(String tag, String msg, T tr) {
        if (mLevel <= Log.INFO) {
            i(tag, msg + "\n" + Log.getStackTraceString(tr));
        }
        return tr;
    }

    public void i(String msg) {
        i(mTag, msg);
    }
    public void i(Object obj) {
        i(mTag, obj);
    }
    public <T extends Throwable> T i(String msg, T tr) {
        return i(mTag, msg, tr);
    }

    /**
     * DEBUG is the default level, so this is the lowest priority printed until the level is
     * changed.
     */
    public static void d(String tag, String msg) {
        if (mLevel <= Log.DEBUG) {
            mPrinter.println(Log.DEBUG, tag, msg);
        }
    }
    public void d(String msg) {
        d(mTag, msg);
    }

    public static void d(String tag, Object obj) {
        if (mLevel <= Log.DEBUG) {
            d(tag, obj != null ? obj.toString() : "(null)");
        }
    }
    public void d(Object obj) {
        d(mTag, obj);
    }

    public static <T extends Throwable> T d(String tag, String msg, T tr) {
        if (mLevel <= Log.DEBUG) {
            d(tag, msg + "\n" + Log.getStackTraceString(tr));
        }
        return tr;
    }

    public <T extends Throwable> T d(String msg, T tr) {
        return d(mTag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (mLevel <= Log.VERBOSE) {
            mPrinter.println(Log.VERBOSE, tag, msg);
        }
    }

    public void v(String msg) {
        v(mTag, msg);
    }

    public static void v(String tag, Object obj) {
        if (mLevel <= Log.VERBOSE) {
            v(tag, obj != null ? obj.toString() : "(null)");
        }
    }

    public void v(Object obj) {
        v(mTag, obj);
    }

    public static <T extends Throwable> T v(String tag, String msg, T tr) {
        if (mLevel <= Log.VERBOSE) {
            v(tag, msg + "\n" + Log.getStackTraceString(tr));
        }
        return tr;
    }

    public <T extends Throwable> T v(String msg, T tr) {
        return v(mTag, msg, tr);
    }

    /**
     * check Log level to print log
     */
    public void cd(String format, Object... args) {
        // Output needs both the Android per-tag check and the shared level to pass; String.format
        // runs only after the per-tag check succeeds, so arguments are never formatted for a
        // disabled tag.
        if (Log.isLoggable(mTag, Log.DEBUG)) {
            d(mTag, String.format(format, args));
        }
    }

    /**
     * check Log level to print log
     */
    public void cv(String format, Object... args) {
        if (Log.isLoggable(mTag, Log.VERBOSE)) {
            v(mTag, String.format(format, args));
        }
    }


    /**
     * return true if logging is on
     * @param level Log.DEBUG | Log.INFO | Log.WARN | Log.ERROR | Log.ASSERT
     * @return true if log level is right
     */
    public boolean isLoggable(int level) {
        // Reads the static level, not anything per instance; with the default DEBUG,
        // isLoggable(Log.INFO) is true and isLoggable(Log.VERBOSE) is false.
        return level >= mLevel;
    }

}
