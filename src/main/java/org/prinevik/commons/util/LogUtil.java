package org.prinevik.commons.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, at the levels of its configuration, one logger per class name.
 */
public class LogUtil {

    /**
     * Records go to this console handler, not to the root logger's handlers: the LogManager removes
     * those in its own shutdown hook, while the module still logs its shutdown.
     */
    private static final Handler HANDLER = new ConsoleHandler();

    static {
        HANDLER.setLevel(Level.ALL);
    }

    public static void info(String className, String message) {
        log(className, Level.INFO, message, null);
    }

    public static void warn(String className, String message) {
        log(className, Level.WARNING, message, null);
    }

    public static void error(String className, Throwable e, String message) {
        log(className, Level.SEVERE, message, e);
    }

    public static void debug(String className, String message) {
        log(className, Level.FINE, message, null);
    }

    public static boolean isDebugEnabled(String className) {
        return Logger.getLogger(className).isLoggable(Level.FINE);
    }

    private static void log(String className, Level level, String message, Throwable e) {
        if (Logger.getLogger(className).isLoggable(level)) {
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(className);
            record.setSourceClassName(className);
            record.setThrown(e);
            HANDLER.publish(record);
        }
    }
}
