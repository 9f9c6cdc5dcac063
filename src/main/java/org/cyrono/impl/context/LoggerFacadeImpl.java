/*
 * Maps level names and numeric levels onto one SLF4J logger for this class. Names trace, debug,
 * info, warn and error become 600, 500, 400, 300 and 200, and the numeric method picks the
 * matching SLF4J call, with Integer.MAX_VALUE logged as warn and 100 as error. Any other number
 * drops the message, and each convenience method routes through the numeric form. logEnabled uses
 * the same mapping and answers false for unmapped levels.
 */
package org.cyrono.impl.context;

import org.cyrono.context.LoggerFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerFacadeImpl implements LoggerFacade {
    protected static final Logger logger = LoggerFactory.getLogger(LoggerFacadeImpl.class);
    protected final ExecutionContextFactoryImpl ecfi;

    public LoggerFacadeImpl(ExecutionContextFactoryImpl ecfi) { this.ecfi = ecfi; }

    public void log(String levelStr, String message, Throwable thrown) {
        // Matching is exact and case-sensitive, so "INFO" or a null name logs nothing.
        if (levelStr == null) return;
        switch (levelStr) {
            case "trace" -> log(600, message, thrown);
            case "debug" -> log(500, message, thrown);
            case "info" -> log(400, message, thrown);
            case "warn" -> log(300, message, thrown);
            case "error" -> log(200, message, thrown);
            default -> { }
        }
    }
    public void log(int level, String message, Throwable thrown) {
        // The Object cast selects the one-argument formatting overload, so the message is treated
        // as a pattern with a single null argument.
        if (thrown == null) {
            switch (level) {
                case 600 -> logger.trace(message, (Object) null);
                case 500 -> logger.debug(message, (Object) null);
                case 400 -> logger.info(message, (Object) null);
                // Integer.MAX_VALUE shares the warn level with 300.
                case 300, Integer.MAX_VALUE -> logger.warn(message, (Object) null);
                case 200, 100 -> logger.error(message, (Object) null);
                default -> { }
            }
            return;
        }
        // With a throwable, the (String, Throwable) overload passes the exception to SLF4J along
        // with the message.
        switch (level) {
            case 600 -> logger.trace(message, thrown);
            case 500 -> logger.debug(message, thrown);
            case 400 -> logger.info(message, thrown);
            case 300, Integer.MAX_VALUE -> logger.warn(message, thrown);
            case 200, 100 -> logger.error(message, thrown);
            default -> { }
        }
    }

    public void trace(String message) { log(600, message, null); }
    public void debug(String message) { log(500, message, null); }
    public void info(String message) { log(400, message, null); }
    public void warn(String message) { log(300, message, null); }
    public void error(String message) { log(200, message, null); }
    public void trace(String message, Throwable thrown) { log(600, message, thrown); }
    public void debug(String message, Throwable thrown) { log(500, message, thrown); }
    public void info(String message, Throwable thrown) { log(400, message, thrown); }
    public void warn(String message, Throwable thrown) { log(300, message, thrown); }
    public void error(String message, Throwable thrown) { log(200, message, thrown); }

    public boolean logEnabled(int level) {
        // Only exact values match, so for example logEnabled(450) is false even when info logging
        // is on.
        return switch (level) {
            case 600 -> logger.isTraceEnabled();
            case 500 -> logger.isDebugEnabled();
            case 400 -> logger.isInfoEnabled();
            case 300, Integer.MAX_VALUE -> logger.isWarnEnabled();
            case 200, 100 -> logger.isErrorEnabled();
            default -> false;
        };
    }
}
