/*
 * The client of the scan server. Each call POSTs one GraphQL operation as JSON to the context's
 * service URL, signed with its security token, and returns that operation's data. An HTTP error or
 * a GraphQL error ends the scan with the server's message.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.dto.ScanContext
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ScanService {

    static final String UTF_8 = 'UTF-8'

    /**
     * Only projectKey is required. The selection covers what FalconCodeAnalysis and Scanner read
     * back: the ids, the language identifiers and, for each rule, its definition, its fix and the
     * severity name they log.
     */
    static final String START_SCAN = '''mutation startScan($projectKey: String!, $projectName: String, $orgId: String, $moduleKey: String, $branchName: String, $pullRequest: String, $extId: String, $scmCommit: String, $cliVersion: String) {
        startScan(projectKey: $projectKey, projectName: $projectName, orgId: $orgId, moduleKey: $moduleKey, branchName: $branchName, pullRequest: $pullRequest, extId: $extId, scmCommit: $scmCommit, cliVersion: $cliVersion) {
            appTypeId appId scanId scanProfileId languageIdentifiers
            rules { rule { id name ruleDef fixDef severity { id name } category { id name } } }
        }
    }'''

    static final String COMPLETE_SCAN = '''mutation completeScan($scanId: ID!, $issues: [IssueInput!]!) {
        completeScan(scanId: $scanId, issues: $issues) { checkpointStatus }
    }'''

    ScanContext scanContext

    ScanService(ScanContext scanContext) {
        this.scanContext = scanContext
    }

    def startScan() {
        // Without a project name, the key is sent as the name, so key 'demo' is started as name
        // 'demo'.
        return call('startScan', START_SCAN, [
                projectKey : scanContext.projectKey,
                projectName: scanContext.projectName ?: scanContext.projectKey,
                orgId      : scanContext.orgId,
                moduleKey  : scanContext.moduleKey,
                branchName : scanContext.branchName,
                pullRequest: scanContext.pullRequest,
                extId      : scanContext.extId,
                scmCommit  : scanContext.config.get('scmCommit'),
                cliVersion : scanContext.config.get('cliVersion'),
        ])
    }

    String completeScan(scanId, List issues) {
        return call('completeScan', COMPLETE_SCAN, [scanId: scanId, issues: issues]).checkpointStatus
    }

    private def call(String operationName, String query, Map variables) {
        // The service URL is used as given, so it must already end with the GraphQL endpoint path.
        def connection = new URL(scanContext.serviceURL).openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        connection.setRequestProperty('Content-Type', 'application/json')
        connection.setRequestProperty('Authorization', "Bearer ${scanContext.securityToken}")
        // The body is written and closed before responseCode is read, which is when the request is
        // actually sent.
        connection.outputStream.withWriter(UTF_8) {
            it << JsonOutput.toJson([query: query, operationName: operationName, variables: variables])
        }
        // Any status of 300 or more ends the call. The error body may be missing, hence the
        // null-safe read, and trim drops the trailing space left when it is empty. A 401 reads as
        // 'startScan failed: HTTP 401' followed by the body.
        if (connection.responseCode >= 300) {
            throw new IOException("${operationName} failed: HTTP ${connection.responseCode} ${connection.errorStream?.getText(UTF_8) ?: ''}".trim())
        }
        def response = new JsonSlurper().parse(connection.inputStream, UTF_8)
        // GraphQL errors arrive with status 200, so they are checked only after the status;
        // several messages are joined with '; '.
        if (response.errors) {
            throw new IOException("${operationName} failed: ${response.errors*.message.join('; ')}")
        }
        // The data is keyed by operation name, e.g. data.completeScan.
        return response.data.get(operationName)
    }
}
