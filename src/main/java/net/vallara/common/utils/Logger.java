package net.vallara.common.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.AppFramework;

/**
 * Logger class, for control the whole debug info print out.
 */
public class Logger {

    /**
     * Until init() runs, every call asks isDebuggable(). After init() the state stays fixed.
     */
    private static LogState logState = LogState.NOT_SET;
    private static boolean debuggable;
    private static boolean checked;

    /*
        control logging info throughout the debuggable.
     */
    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);

    }

    /*
        control logging info throughout the debuggable.
     */
    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);

    }

    /*
        control logging info throughout the debuggable.
     */
    public static void warning(String tag, String msg) {
        println(Log.WARN, tag, msg);

    }

    /*
        control logging info throughout the debuggable.
     */
    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    /*
       helper method use "DefaultTag" as a default tag.
    */
    public static void debug(String msg) {
        println(Log.DEBUG, "DefaultTag", msg);
    }

    /*
       helper method use "DefaultTag" as a default tag.
    */
    public static void info(String msg) {
        println(Log.INFO, "DefaultTag", msg);
    }

    /*
       helper method use "DefaultTag" as a default tag.
    */
    public static void warning(String msg) {
        println(Log.WARN, "DefaultTag", msg);
    }

    /*
        helper method use "DefaultTag" as a default tag.
     */
    public static void error(String msg) {
        println(Log.ERROR, "DefaultTag", msg);
    }

    /**
     * warn, log and logMessage are aliases that forward to warning and debug.
     */
    public static void warn(String tag, String msg) {
        warning(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void logMessage(String msg) {
        debug(msg);
    }

    /*
        fixes logging on for a debuggable build and off otherwise.
     */
    public static void init() {
        logState = isDebuggable() ? LogState.ENABLED : LogState.DISABLED;
    }

    /**
     * Before init(), this follows the debuggable flag.
     */
    public static boolean isEnabled() {
        if (logState == LogState.NOT_SET) {
            return isDebuggable();
        }
        return logState == LogState.ENABLED;
    }

    /**
     * When logging is off, every message is dropped, errors included.
     */
    private static void println(int priority, String tag, String msg) {
        if (!isEnabled()) {
            return;
        }

        Log.println(priority, tag, msg);
    }

    /**
     * The first call needs AppFramework.getContext() to be non-null. Its result, taken from the
     * manifest's debuggable flag, is cached for the process.
     */
    public static boolean isDebuggable() {
        if (checked) {
            return debuggable;
        }
        debuggable = (0 != (AppFramework.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        checked = true;
        return debuggable;
    }

    private enum LogState {
        NOT_SET,
        ENABLED,
        DISABLED
    }
}
