/*
 * Runs user-written JavaScript rule bodies in a restricted GraalVM context and turns the objects
 * they return into Issue records grouped by file path. The constructor builds the context and
 * seeds it with shared bindings. parseJsonConfig then exposes each JSON config as a global tagged
 * with a random id, and records that id's path and a path-to-line index in INSTANCES_METADATA.
 * evaluateRule maps each returned element's id back to that metadata to pick a target file and
 * line. Every method uses the one context, so configs must be parsed before rules that read them
 * are evaluated.
 */
package com.obmevan.agent.job.util.evaluator

import com.obmevan.agent.job.util.dto.Issue
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.EnvironmentAccess
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotAccess
import org.graalvm.polyglot.ResourceLimits
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JavaScriptRuleEvaluator {

    static final String JAVASCRIPT_KEY = "js"
    static final String PATH_KEY = "path"

    /**
     * Starts from full host access but blocks Class and ClassLoader objects, and the constructor's
     * class lookup filter refuses every name, so scripts cannot reach host classes by reflection
     * or lookup.
     */
    private static final HostAccess SANDBOX_HOST_ACCESS = HostAccess.newBuilder(HostAccess.ALL)
            .denyAccess(Class)
            .denyAccess(ClassLoader)
            .build()

    /**
     * The null filter counts statements from all sources, and no limits are reset here, so the cap
     * applies to the total work of every script run on one evaluator.
     */
    private static final ResourceLimits SANDBOX_LIMITS = ResourceLimits.newBuilder()
            .statementLimit(50_000_000, null)
            .build()

    /**
     * Maps a config id to its path and index, optionally with secondaryIndex and secondaryPath; a
     * sharedBindings entry of the same name replaces it outright.
     */
    Map INSTANCES_METADATA = [:]

    Context context

    private static final Logger log = LoggerFactory.getLogger(JavaScriptRuleEvaluator.class)

    JavaScriptRuleEvaluator(Map sharedBindings) {
        System.setProperty("polyglot.engine.WarnInterpreterOnly", "false")

        context = Context.newBuilder(JAVASCRIPT_KEY, "regex")
                .allowHostAccess(SANDBOX_HOST_ACCESS)
                .allowHostClassLookup({ String className -> false })
                .allowIO(false)
                .allowCreateThread(false)
                .allowCreateProcess(false)
                .allowNativeAccess(false)
                .allowEnvironmentAccess(EnvironmentAccess.NONE)
                .allowPolyglotAccess(PolyglotAccess.NONE)
                .resourceLimits(SANDBOX_LIMITS)
                .build()

        // Lists and maps are assigned as JSON literals so scripts see native arrays and objects,
        // e.g. tags [a, b] runs as `tags = ["a","b"]`; other values go in as host objects. EVAL
        // snippets run at their position in map iteration, so they see only bindings set before
        // them.
        sharedBindings.each {
            if(it.key != "EVAL" && it.key != "INSTANCES_METADATA") {
                def value = it.value
                if(value instanceof List || value instanceof Collection || value instanceof Map) {
                    def jsonStr = JsonOutput.toJson(value)
                    try {
                        context.eval(JAVASCRIPT_KEY, "${it.key} = ${jsonStr}")
                    } catch(Exception e) {
                        log.error("Error setting JS Engine Context", e)
                    }
                } else {
                    context.getBindings(JAVASCRIPT_KEY).putMember(it.key, value)
                }
            } else if(it.key == "INSTANCES_METADATA"){
                INSTANCES_METADATA = sharedBindings.get("INSTANCES_METADATA")
            } else if(it.key == "EVAL") {
                sharedBindings.get("EVAL").each {
                    context.eval(JAVASCRIPT_KEY, "${it}")
                }
            }
        }
    }

    /**
     * An exception in one rule is recorded as "ruleId - message" and the loop continues; issues
     * added by earlier rules stay in the shared map.
     */
    def evaluate(rules, scanProfileId) {
        def issues = [:]
        List errors = []
        rules.each {
            try {
                evaluateRule(it.rule, scanProfileId, issues)
            } catch(Exception e) {
                errors.add("${it.rule.id} - ${e.getMessage()}")
            }
        }
        return [issues: issues, errors: errors]
    }

    def evaluateRule(rule, scanProfileId, issues) {
        if (!rule.ruleDef) return null
        // Wrapping the body in an immediately invoked arrow function lets it use a top-level
        // return and keeps its declarations out of the global scope.
        def resp = context.eval(JAVASCRIPT_KEY, """
            (() => {
                ${rule.ruleDef}
            })()
        """)
        // Only array results produce issues, and elements whose id has no metadata entry are
        // skipped.
        if (resp.hasArrayElements()) {
            resp = resp.as(List)
            resp.each {
                def instanceMetadata = INSTANCES_METADATA.get(it.id)
                if (instanceMetadata) {
                    int lineNumber = it.line ?: 1
                    def filePath = instanceMetadata.get(PATH_KEY)

                    // A resolved line of 1 counts as no match and triggers the secondary index. If
                    // that also gives 1, the file is chosen by root segment: for path "spec.x.y"
                    // with no primary key starting with "spec", the issue targets secondaryPath.
                    if (!it.line) {
                        def pathStr = it.get(PATH_KEY).toString()
                        lineNumber = resolveLineNumber(instanceMetadata.index, pathStr)
                        // Fallback to secondary index if primary had no match
                        if (lineNumber == 1 && instanceMetadata.secondaryIndex) {
                            def secondaryLine = resolveLineNumber(instanceMetadata.secondaryIndex, pathStr)
                            if (secondaryLine != 1) {
                                lineNumber = secondaryLine
                                filePath = instanceMetadata.secondaryPath ?: filePath
                            } else {
                                // Also fell back to line 1 in secondary — choose based on root key
                                def rootSegment = pathStr.split('\\.')[0]
                                boolean primaryHasRoot = instanceMetadata.index.keySet().any { it.startsWith(rootSegment) }
                                if (!primaryHasRoot && instanceMetadata.secondaryPath) {
                                    filePath = instanceMetadata.secondaryPath
                                }
                            }
                        }
                    }

                    def issue = Issue.builder()
                            .ruleId(rule.id)
                            .scanProfileId(scanProfileId)
                            .severityId(rule.severity.id)
                            .categoryId(rule.category.id)
                            .status("OPEN")
                            .lineNo(lineNumber)
                            .target(filePath)
                            .description(it.get("desc"))
                            .build()

                    // Issues are grouped under their target path, creating the list on first use.
                    if (!issues.containsKey(filePath)) {
                        issues.put(filePath, [])
                    }
                    issues.get(filePath).add(issue)
                }
            }
        }
        return issues
    }

    /**
     * Runs a metric body the same way as a rule but returns the raw polyglot Value for the caller
     * to interpret.
     */
    def evaluateMetricRule(metricDef) {
        if (!metricDef) return null
        def resp = context.eval(JAVASCRIPT_KEY, """
            (() => {
                ${metricDef}
            })()
        """)
        return resp
    }

    /**
     * Tries the longest dotted prefix first: for "a.b.c" and index {"a.b": 7} it checks "a.b.c",
     * then "a.b", returning 7; with no match at any level it returns 1.
     */
    private static int resolveLineNumber(Map<String, Integer> index, String path) {
        def parts = path.split('\\.')
        for (int i = parts.length; i > 0; i--) {
            def candidate = parts[0..<i].join('.')
            def line = index.get(candidate)
            if (line != null) return line
        }
        return 1
    }

    /**
     * A value may be a JSON string or an already parsed structure. It is pretty-printed so the
     * index can tie paths to lines of that text, and the global named by the key holds {id,
     * instance}, whose id rules return to locate the file.
     */
    def parseJsonConfig(Map jsonConfig) {
        jsonConfig.each {
            def parsed = it.value
            if (parsed instanceof String) {
                parsed = new JsonSlurper().parseText(parsed)
            }
            def formatted = JsonOutput.prettyPrint(JsonOutput.toJson(parsed))
            String id = UUID.randomUUID().toString()

            def fileLines = formatted.readLines()

            INSTANCES_METADATA.put(id, [
                    index: JsonPathLocator.index(parsed, fileLines),
                    path : it.key
            ])
            context.eval(JAVASCRIPT_KEY, "${it.key} = ${JsonOutput.toJson([id: id, instance: parsed])}")
        }
    }

}
