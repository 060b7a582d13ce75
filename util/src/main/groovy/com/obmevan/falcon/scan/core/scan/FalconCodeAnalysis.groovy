/*
 * Runs one scan: starts it on the scan server, which hands out the application's ids and the
 * rules of its scan profile, has the Scanner go through the source folder, writes the requested
 * reports, and completes the scan with its issues. The ids, the rules and the quality gate's
 * checkpointStatus are left in the context's config for the caller.
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.services.ScanService
import com.obmevan.falcon.scan.core.util.SarifReportGenerator
import com.obmevan.falcon.scan.core.util.ScanUtil
import groovy.json.JsonOutput
import org.apache.commons.io.FileUtils

class FalconCodeAnalysis {

    /** Config key of the map from application type id to its language identifier script. */
    static final String LANGUAGE_IDENTIFIERS_SETTINGS = 'languageIdentifiers'

    ScanContext scanContext

    FalconCodeAnalysis(ScanContext scanContext) {
        this.scanContext = scanContext
    }

    void analyze(File sourceDirectory) {
        def scanService = new ScanService(scanContext)
        def scan = scanService.startScan()
        def config = scanContext.config
        config.putAll([
                appTypeId                      : scan.appTypeId,
                appId                          : scan.appId,
                scanId                         : scan.scanId,
                (Scanner.DUMP_RULES)           : scan.rules.collectEntries { [it.rule.id, it.rule] },
                (LANGUAGE_IDENTIFIERS_SETTINGS): scan.languageIdentifiers ?: [:],
        ])
        scanContext.logger.log("Started scan ${scan.scanId} of ${scanContext.projectKey} with ${scan.rules.size()} rules", 'INFO')

        def scanRequest = new ScanRequest(sourceDirectory: sourceDirectory, scanProfileId: scan.scanProfileId)
        ScanUtil.updateScanLanguageSettings(scanContext, scanRequest, scan.appTypeId as String)
        def issues = new Scanner(scanContext).scan(scanRequest)

        def sarifReport = new SarifReportGenerator(scanContext)
        sarifReport.addRules()
        issues.each { sarifReport.addIssues(it) }
        sarifReport.generate()
        if (config.get('dumpIssues')) {
            FileUtils.write(new File(config.get('dumpIssues')), JsonOutput.prettyPrint(JsonOutput.toJson(issues)), ScanService.UTF_8)
        }

        config.put('checkpointStatus', scanService.completeScan(scan.scanId, issues))
        scanContext.logger.log("Scan ${scan.scanId} completed with ${issues.size()} issues, quality gate ${config.get('checkpointStatus')}", 'INFO')
    }
}
