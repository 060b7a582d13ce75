/*
 * Where the scan reports its progress, with a severity such as INFO, WARN or ERROR.
 */
package com.obmevan.agent.job.util.services

interface Logger {

    void log(String message, String severity)

    void log(String message, String severity, String detail)
}
