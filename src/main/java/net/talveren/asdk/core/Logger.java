/*
 * Every public method passes through write, which reads the two settings from ConfigStore on each
 * call, so changing them at run time takes effect on the next message. The Throwable overloads log
 * the full stack trace as the message.
 */
package net.talveren.asdk.core;

import android.util.Log;

import net.talveren.asdk.core.session.ConfigStore;

/**
 * The SDK's log. Messages go to android.util.Log while the "enableLogging" setting is "true"
 * and their level is at least the "logLevel" setting (android.util.Log levels; debug when unset).
 */
public final class Logger {

    private Logger() {
    }

    private static boolean isLoggable(int level) {
        if (!"true".equals(ConfigStore.get("enableLogging"))) {
            return false;
        }
        try {
            // For example, with logLevel "5" (Log.WARN), warn, error and printStackTrace are
            // written, but debug (3) and info (4) are not.
            return level >= Integer.parseInt(ConfigStore.get("logLevel", String.valueOf(Log.DEBUG)));
        } catch (NumberFormatException e) {
            // A logLevel that is not a number falls back to the debug threshold, so the log call
            // does not fail.
            return level >= Log.DEBUG;
        }
    }

    private static void write(int level, String tag, String message) {
        if (isLoggable(level)) {
            // String.valueOf turns a null message into "null", because Log.println rejects a null
            // message.
            Log.println(level, tag, String.valueOf(message));
        }
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void debug(String tag, Throwable e) {
        write(Log.DEBUG, tag, Log.getStackTraceString(e));
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void info(String tag, Throwable e) {
        write(Log.INFO, tag, Log.getStackTraceString(e));
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void error(String tag, Throwable e) {
        write(Log.ERROR, tag, Log.getStackTraceString(e));
    }

    public static void printStackTrace(String tag, Throwable e) {
        write(Log.ERROR, tag, Log.getStackTraceString(e));
    }
}
