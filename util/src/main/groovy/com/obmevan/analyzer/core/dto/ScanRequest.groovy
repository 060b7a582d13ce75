/*
 * What the scanner goes through: the source folder, the profile the issues belong to, and the
 * script that tells whether a file is of the scanned kind.
 */
package com.obmevan.analyzer.core.dto

class ScanRequest {
    File sourceDirectory
    def scanProfileId
    String languageIdentifierScript
}
