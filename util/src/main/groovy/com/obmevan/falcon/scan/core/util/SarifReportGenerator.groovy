/*
 * Builds a SARIF JSON report from scan findings and writes it to a file. The constructor reads the
 * 'sarifReport' config entry, which both switches the generator on and, in generate, gives the
 * output path. addRules turns every configured rule into a driver rule entry, and addIssues
 * appends one result per finding. generate then wraps both accumulated lists into a single run and
 * writes it, so rules and issues must be added before it is called. Every public step returns at
 * once when the generator is disabled.
 */
package com.obmevan.falcon.scan.core.util

import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.scan.Scanner
import com.obmevan.falcon.scan.core.services.ScanService

import groovy.json.JsonOutput

import org.apache.commons.io.FileUtils

class SarifReportGenerator {

    ScanContext scanContext
    def issues = []
    def rules = []
    boolean isEnabled = false
    String cliVersion

    SarifReportGenerator(ScanContext scanContext) {
        this.scanContext = scanContext
        // Groovy truth applies here: any non-empty path string enables the report, while a missing
        // or empty entry gives false.
        this.isEnabled = scanContext.config.get('sarifReport') as boolean
        this.cliVersion = scanContext.config.getOrDefault('cliVersion', '1.0')
    }

    def addRules() {
        if (!isEnabled) {
            return
        }
        // Entries are appended with no de-duplication, so a second call lists every rule twice.
        rules.addAll(
                scanContext.config.get(Scanner.DUMP_RULES).values().collect { rule ->
                    [
                            id: rule.id,
                            name: rule.name,
                            shortDescription: [text: rule.name],
                            properties: [
                                    tags: mapCategory(rule.category.name),
                                    severity: rule.severity.name,
                                    'security-severity': mapSecuritySeverity(rule.severity.name),
                            ],
                    ]
                }
        )
    }

    def addIssues(def issue) {
        if (!isEnabled) {
            return
        }
        // The rule is found by the issue's ruleId, and the message text is that rule's name rather
        // than anything specific to the issue.
        def rule = scanContext.config.get(Scanner.DUMP_RULES).get(issue.ruleId)
        issues.add([
                ruleId   : rule.id,
                level    : mapSeverity(rule.severity.name),
                message  : [text: rule.name],
                properties: [
                        category: rule.category.name,
                        originalSeverity: rule.severity.name,
                ],
                locations: [
                        [
                                physicalLocation: [
                                        artifactLocation: [uri: issue.target],
                                        region: [startLine: issue.lineNo],
                                ],
                        ],
                ],
        ])
    }

    /**
     * Matching is case-sensitive: 'Critical' gives 'error', 'Info' gives 'note', and 'Major',
     * 'critical' or any unknown name gives 'warning'.
     */
    def mapSeverity(def severity) {
        switch (severity) {
            case 'Blocker':
            case 'Critical':
                return 'error'
            case 'Minor':
            case 'Info':
                return 'note'
            case 'Major':
            default:
                return 'warning'
        }
    }

    /**
     * Returns a one-element tag list, e.g. 'Security Hotspot' gives ['security'] and an unknown
     * category gives ['general'].
     */
    def mapCategory(def category) {
        switch (category) {
            case 'Bug':
                return ['bug']
            case 'Vulnerability':
            case 'Security Hotspot':
                return ['security']
            case 'Code Smell':
                return ['maintainability']
            default:
                return ['general']
        }
    }

    def generate() {
        if (!isEnabled) {
            return
        }
        // An empty or missing entry leaves the path as an empty string and skips file creation.
        def sarifReportPath = scanContext.config.get('sarifReport') ?: ''
        if (sarifReportPath) {
            sarifReportPath = new File(sarifReportPath)
            if (!sarifReportPath.exists()) {
                // getParentFile is null for a bare file name, hence the safe call before creating
                // missing parent directories.
                sarifReportPath.getParentFile()?.mkdirs()
                sarifReportPath.createNewFile()
            }
        }
        def sarif = [
                version: "2.1.0",
                '$schema': "https://json.schemastore.org/sarif-2.1.0.json",
                runs: [
                        [
                                tool: [
                                        driver: [
                                                name: "Falcon Scan",
                                                version: cliVersion,
                                                informationUri: "https://tool.example/",
                                                rules: rules,
                                        ],
                                ],
                                results: issues,
                        ],
                ],
        ]
        // The JSON is pretty-printed before writing, and the method returns whatever
        // FileUtils.write returns.
        return FileUtils.write(sarifReportPath, JsonOutput.prettyPrint(JsonOutput.toJson(sarif)), ScanService.UTF_8)
    }

    /**
     * Lower-casing makes the match case-insensitive, so 'CRITICAL' gives '8.5', and a null
     * severity falls through to '3.0'.
     */
    def mapSecuritySeverity(String severity) {
        switch (severity?.toLowerCase()) {
            case 'blocker':
                return '9.5'
            case 'critical':
                return '8.5'
            case 'major':
                return '6.0'
            case 'minor':
                return '3.0'
            case 'info':
                return '1.0'
            default:
                return '3.0' // fallback value
        }
    }

}
