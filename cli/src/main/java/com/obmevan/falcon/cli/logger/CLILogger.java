/*
 * Adapts the scan library's Logger interface to SLF4J by mapping severity strings to SLF4J levels.
 */
package com.obmevan.falcon.cli.logger;

import com.obmevan.agent.job.util.services.Logger;

import org.slf4j.LoggerFactory;

public class CLILogger implements Logger {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(CLILogger.class);

    void logMessage(String message, String severity) {

        // Matching is case-sensitive and any unknown severity falls to debug; a null severity
        // throws NullPointerException from the String switch.
        switch (severity) {
            case "INFO":
                LOGGER.info(message);
                break;
            case "WARN":
                LOGGER.warn(message);
                break;
            case "TRACE":
                LOGGER.trace(message);
                break;
            case "ERROR":
                LOGGER.error(message);
                break;
            default:
                LOGGER.debug(message);
        }
    }

    void logMessage(String message, String severity, Exception exception) {
        // The severity argument is ignored here: an exception is always logged at error level.
        LOGGER.error(message, exception);
    }

    @Override
    public void log(String message, String severity) {
        logMessage(message, severity);
    }

    @Override
    public void log(String message, String severity, String detail) {
        // The detail is appended after " - ", and the combined text is logged at the given
        // severity.
        logMessage(message + " - " + detail, severity);
    }

    public void log(String message, String severity, Exception exception) {
        logMessage(message, severity, exception);
    }
}
