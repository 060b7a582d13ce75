/*
 * Goes through every JSON file under the source folder with a rule evaluator of its own: the file
 * is given to the rules as the global 'input', files that the language identifier script refuses
 * are skipped, and each issue targets the file's path relative to the source folder. With the
 * fixAllIssues option, the fixes of the rules that found something are run on the file's config,
 * which is then written back over the file.
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.agent.job.util.dto.Issue
import com.obmevan.agent.job.util.evaluator.JavaScriptRuleEvaluator
import com.obmevan.agent.job.util.writer.ProjectDirectoryWriter
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.services.ScanService
import groovy.io.FileType

class Scanner {

    /** Config key of the profile's rules by rule id. */
    static final String DUMP_RULES = 'dumpRules'

    static final String CONFIG_NAME = 'input'

    ScanContext scanContext

    Scanner(ScanContext scanContext) {
        this.scanContext = scanContext
    }

    List<Issue> scan(ScanRequest scanRequest) {
        Map rules = scanContext.config.get(DUMP_RULES)
        def profileRules = rules.values().collect { [rule: it] }
        List<Issue> issues = []
        def source = scanRequest.sourceDirectory
        source.eachFileRecurse(FileType.FILES) { File file ->
            if (!file.name.endsWith('.json')) {
                return
            }
            String target = source.toPath().relativize(file.toPath()).toString()
            def evaluator = new JavaScriptRuleEvaluator([:])
            evaluator.parseJsonConfig([(CONFIG_NAME): file.getText(ScanService.UTF_8)])
            if (scanRequest.languageIdentifierScript && !evaluator.evaluateMetricRule(scanRequest.languageIdentifierScript).asBoolean()) {
                scanContext.logger.log("Skipping ${target}: not of this application type", 'DEBUG')
                return
            }
            def result = evaluator.evaluate(profileRules, scanRequest.scanProfileId)
            result.errors.each { scanContext.logger.log("Rule error in ${target}: ${it}", 'ERROR') }
            List<Issue> found = result.issues.values().flatten()
            found.each { Issue issue ->
                issue.target = target
                scanContext.logger.log("${target}:${issue.lineNo} [${rules.get(issue.ruleId).severity.name}] ${issue.ruleId} - ${issue.description}", 'WARN')
            }
            issues.addAll(found)
            if (scanContext.config.get('fixAllIssues') == 'true') {
                fix(evaluator, file, found*.ruleId.unique().collect { rules.get(it).fixDef }.findAll())
            }
        }
        return issues
    }

    private void fix(JavaScriptRuleEvaluator evaluator, File file, List fixDefs) {
        if (!fixDefs) {
            return
        }
        fixDefs.each { evaluator.evaluateMetricRule(it) }
        def fixed = evaluator.evaluateMetricRule("return JSON.stringify(${CONFIG_NAME}.instance, null, 4)").asString()
        ProjectDirectoryWriter.writeData(file.parentFile, fixed, file.name)
        scanContext.logger.log("Fixed ${file} with ${fixDefs.size()} rule fixes", 'INFO')
    }
}
