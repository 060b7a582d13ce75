/*
 * The settings of one scan: where the scan server is and how to sign in to it, which application
 * and revision is scanned, where progress is logged, and a config map that carries options in and
 * the scan's results out.
 */
package com.obmevan.falcon.scan.core.dto

import com.obmevan.agent.job.util.services.Logger
import groovy.transform.builder.Builder

@Builder
class ScanContext {
    Logger logger
    String securityToken
    String serviceURL
    String orgId
    String moduleKey
    String projectKey
    String projectName
    String branchName
    String pullRequest
    String extId
    Map config
}
