/*
 * Copies the identifier script configured for languageId onto the scan request and returns it. If
 * the language settings map is absent, or it has no entry for that language, the request is left
 * unchanged and null is returned.
 */
package com.obmevan.falcon.scan.core.util

import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.scan.FalconCodeAnalysis

class ScanUtil {

    static def updateScanLanguageSettings(ScanContext scanContext, ScanRequest scanRequest, String languageId) {
        if (scanContext.config.containsKey(FalconCodeAnalysis.LANGUAGE_IDENTIFIERS_SETTINGS)) {
            def langSetting = scanContext.config.get(FalconCodeAnalysis.LANGUAGE_IDENTIFIERS_SETTINGS)
            if (langSetting.containsKey(languageId)) {
                def setting = langSetting.get(languageId)
                scanRequest.languageIdentifierScript = setting
                return setting
            }
        }
        return null
    }
}
