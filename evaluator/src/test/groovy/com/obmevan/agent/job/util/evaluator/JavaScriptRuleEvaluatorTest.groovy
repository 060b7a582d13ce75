/*
 * Tests JavaScriptRuleEvaluator on one parsed pod config. Each config gets an id, and rule results
 * that name that id and a dotted path become issues on the path's line. The tests cover custom
 * globals, explicit lines, path prefixes, unknown ids, failing rules and configs split over two
 * files.
 */
package com.obmevan.agent.job.util.evaluator

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

class JavaScriptRuleEvaluatorTest {

    static final String POD = '{"spec": {"containers": [{"image": "nginx:latest", "privileged": true}], "hostNetwork": true}}'

    static Map rule(String id, String ruleDef) {
        [rule: [id: id, ruleDef: ruleDef, severity: [id: 'critical'], category: [id: 'security']]]
    }

    @Test
    void rulesTurnTheirFindingsIntoIssuesOnTheirLines() {
        // Plain entries become globals, and EVAL entries run first as script, here defining the
        // helper tagOf.
        def evaluator = new JavaScriptRuleEvaluator([banned: ['latest'], EVAL: ['tagOf = image => image.split(":")[1]']])
        evaluator.parseJsonConfig([pod: POD])
        def result = evaluator.evaluate([
                rule('latest-tag', 'return pod.instance.spec.containers.filter(c => banned.includes(tagOf(c.image))).map((c, i) => ({id: pod.id, path: "spec.containers." + i + ".image", desc: "latest tag"}))'),
                rule('host-network', 'return [{id: pod.id, path: "spec.hostNetwork", desc: "host network"}]'),
        ], 'profile-1')

        assertEquals([], result.errors)
        def issues = result.issues.pod
        assertEquals([['latest-tag', 5, 'latest tag'], ['host-network', 9, 'host network']], issues.collect { [it.ruleId, it.lineNo, it.description] })
        assertTrue(issues.every { it.target == 'pod' && it.status == 'OPEN' && it.scanProfileId == 'profile-1' && it.severityId == 'critical' && it.categoryId == 'security' })
        // One container plus 2 gives 3.
        assertEquals(3, evaluator.evaluateMetricRule('return pod.instance.spec.containers.length + 2').asInt())
    }

    @Test
    void explicitLinesPrefixFallbackAndUnknownIds() {
        def evaluator = new JavaScriptRuleEvaluator([:])
        evaluator.parseJsonConfig([pod: POD])
        def issues = evaluator.evaluate([rule('r', '''return [
                {id: pod.id, path: "spec.hostNetwork", line: 42},
                {id: pod.id, path: "spec.containers.0.securityContext.runAsRoot"},
                {id: pod.id, path: "status.phase"},
                {id: "unknown", path: "spec"}]''')], 'p').issues.pod
        assertEquals([42, 4, 1], issues*.lineNo)
    }

    @Test
    void aThrowingRuleIsRecordedAndTheOthersStillRun() {
        def evaluator = new JavaScriptRuleEvaluator([:])
        evaluator.parseJsonConfig([pod: POD])
        // The rule without a ruleDef adds no error and no issue; only the throwing rule is
        // reported, as 'id - message'.
        def result = evaluator.evaluate([
                rule('broken', 'throw new Error("boom")'),
                [rule: [id: 'no-body']],
                rule('ok', 'return [{id: pod.id, path: "spec"}]'),
        ], 'p')
        assertEquals(1, result.errors.size())
        assertTrue(result.errors[0].startsWith('broken - ') && result.errors[0].contains('boom'))
        assertEquals(['ok'], result.issues.pod*.ruleId)
    }

    @Test
    void theSecondaryIndexPicksTheSecondaryFile() {
        // Paths are looked up first in the secondary index. metadata.name matches the prefix
        // metadata (7) and status matches nothing (1), and both go to extra.json. spec.missing
        // matches spec (2) in main.json.
        def metadata = [shared: [path: 'main.json', index: ['spec': 2], secondaryPath: 'extra.json', secondaryIndex: ['metadata': 7]]]
        def evaluator = new JavaScriptRuleEvaluator([INSTANCES_METADATA: metadata, ref: 'shared'])
        def issues = evaluator.evaluate([rule('r', '''return [
                {id: ref, path: "metadata.name"},
                {id: ref, path: "status"},
                {id: ref, path: "spec.missing"}]''')], 'p').issues
        assertEquals([7, 1], issues['extra.json']*.lineNo)
        assertEquals([2], issues['main.json']*.lineNo)
    }
}
