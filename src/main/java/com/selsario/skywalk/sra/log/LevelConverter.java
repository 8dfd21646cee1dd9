package com.selsario.skywalk.sra.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Custom layout to handle SRA log levels
 * (trivia, verbose, info, warning, error)
 * SRA log levels corresponding to the translation to logback follows:
 *    trivia    : TRACE
 *    verbose   : DEBUG
 *    info      : INFO
 *    warning   : WARN
 *    error     : ERROR
 */
public class LevelConverter extends ClassicConverter {

    public static final String ERROR = "error";
    public static final String WARNING = "warning";
    public static final String INFO = "info";
    public static final String VERBOSE = "verbose";
    public static final String TRIVIA = "trivia";

    /**
     * Renders the event's logback level as an SRA level name. Any level value outside the five
     * listed prints as "unknown".
     */
    @Override
    public String convert(ILoggingEvent event) {
        String level = "unknown";
        // Switches on the int value because the *_INT fields are compile-time constants that can
        // serve as case labels, while Level objects cannot.
        switch (event.getLevel().toInt()) {
            case Level.ERROR_INT: // 40000
                level = LevelConverter.ERROR;
                break;
            case Level.WARN_INT:
                level = LevelConverter.WARNING;
                break;
            case Level.INFO_INT:
                level = LevelConverter.INFO;
                break;
            case Level.DEBUG_INT:
                level = LevelConverter.VERBOSE;
                break;
            case Level.TRACE_INT:
                level = LevelConverter.TRIVIA;
                break;
            default: // Nothing
                break;
        }
        return level;
    }

    /**
     * Convert the supplied string level into a logback level.
     * @param sraLevel the SRA log level
     * @return the logback log level
     */
    public static Level sraLogLevelToLevel(String sraLevel) {
        // Null or unrecognized names fall back to DEBUG, the same as "verbose". Matching ignores
        // case, so "INFO" and "info" both give INFO.
        Level level = Level.DEBUG;
        if (LevelConverter.TRIVIA.equalsIgnoreCase(sraLevel)) {
            level = Level.TRACE;
        } else if (LevelConverter.VERBOSE.equalsIgnoreCase(sraLevel)) {
            level = Level.DEBUG;
        } else if (LevelConverter.INFO.equalsIgnoreCase(sraLevel)) {
            level = Level.INFO;
        } else if (LevelConverter.WARNING.equalsIgnoreCase(sraLevel)) {
            level = Level.WARN;
        } else if (LevelConverter.ERROR.equalsIgnoreCase(sraLevel)) {
            level = Level.ERROR;
        }

        return level;
    }

    /**
     * Like {@link #sraLogLevelToLevel(String)} but returns a String object.
     * @param sraLevel the SRA log level
     * @return the logback log level, as a string
     */
    public static String sraLogLevelToLevelString(String sraLevel) {
        // Returns logback's name for the level, e.g. "warning" gives "WARN" and an unknown name
        // gives "DEBUG".
        Level level = sraLogLevelToLevel(sraLevel);
        return level.toString();
    }

}
