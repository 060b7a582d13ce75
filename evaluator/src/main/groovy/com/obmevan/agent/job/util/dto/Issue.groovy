/*
 * One finding of a rule: which rule and scan profile raised it, its severity and category, its
 * status, and the file and line it points at.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.builder.Builder

@Builder
class Issue {
    def ruleId
    def scanProfileId
    def severityId
    def categoryId
    String status
    Integer lineNo
    String target
    String description
}
