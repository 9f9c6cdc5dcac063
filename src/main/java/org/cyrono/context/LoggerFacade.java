/*
 * Writes messages to the log at a level, either named or numeric. Lower numbers are more severe,
 * so error has the smallest value.
 */
package org.cyrono.context;

/**
 * Logging by level. Levels are ints: 600 trace, 500 debug, 400 info, 300 warn, 200 error.
 */
public interface LoggerFacade {
    void log(String levelStr, String message, Throwable thrown);
    void log(int level, String message, Throwable thrown);

    void trace(String message);
    void debug(String message);
    void info(String message);
    void warn(String message);
    void error(String message);

    void trace(String message, Throwable thrown);
    void debug(String message, Throwable thrown);
    void info(String message, Throwable thrown);
    void warn(String message, Throwable thrown);
    void error(String message, Throwable thrown);

    /**
     * Call this before building a costly message; for example, check logEnabled(500) before a
     * debug message.
     */
    boolean logEnabled(int level);
}
