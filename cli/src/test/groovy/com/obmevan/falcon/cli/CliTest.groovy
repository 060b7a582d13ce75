/*
 * Drives the command line end to end against one StubScanServer, started on a free loopback port
 * for the whole class, while each test scans its own fresh copy of the example folder. The scan
 * helper fills in the required options and runs Cli.execute with standard output and error sent to
 * one buffer. It returns the exit code and that text. Tests then check the code, the log, the
 * files in the folder, and the startScan and completeScan variables the server kept in its scans
 * map. That map is shared by all tests, so a test reads its own scan as the last entry.
 */
package com.obmevan.falcon.cli

import com.obmevan.agent.job.util.writer.ProjectDirectoryWriter
import com.obmevan.falcon.stubs.StubScanServer
import groovy.json.JsonSlurper
import org.apache.maven.plugin.MojoFailureException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertNull
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class CliTest {

    static StubScanServer stub
    static String host
    File folder

    @BeforeAll
    static void startStub() {
        // The profile and, below, the example folder are resolved against the working directory,
        // so these tests must run from a folder beside stubs and example.
        stub = new StubScanServer('token', new File('../stubs/profile.json'))
        // Port 0 lets the server take any free port; host holds only scheme, host and port, and is
        // also the base of the results link checked later.
        host = "http://localhost:${stub.start(0)}"
    }

    @AfterAll
    static void stopStub() {
        stub.stop()
    }

    /** A scratch copy of the example folder. */
    @BeforeEach
    void copyExample() {
        folder = ProjectDirectoryWriter.getTempPath()
        // Only the top-level entries of example are copied, by name, so a test may rewrite or
        // delete them without touching the originals.
        new File('../example').eachFile { ProjectDirectoryWriter.writeData(folder, it.text, it.name) }
    }

    @AfterEach
    void deleteCopy() {
        ProjectDirectoryWriter.deleteTempPath(folder)
    }

    /** The required options, unless given, followed by the given ones. */
    String[] arguments(String... options) {
        def required = ['--applicationKey': 'demo', '--serviceHost': host, '--authToken': 'token', '--source': folder.path]
        // A required option the caller also gives is dropped here, so the caller's value wins:
        // arguments('--authToken', '') gives applicationKey, serviceHost and source first, then
        // '--authToken' with ''.
        required.keySet().removeAll(options.toList())
        return (required.collectMany { [it.key, it.value] } + options.toList()) as String[]
    }

    /** Runs the command line with the arguments above and returns its code and what it logged. */
    Map scan(String... options) {
        // The real streams are kept so the finally block restores them even when execute throws.
        def (out, err) = [System.out, System.err]
        def logged = new ByteArrayOutputStream()
        // Autoflush pushes every println into the buffer before it is read.
        def capture = new PrintStream(logged, true)
        System.setOut(capture)
        System.setErr(capture)
        try {
            int code = Cli.execute(arguments(options))
            return [code: code, log: logged.toString()]
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
    }

    @Test
    void aScanLogsItsIssuesAndSendsItsSettingsToTheServer() {
        // 'stray' is an extra positional argument, which must be logged as unrecognized without
        // failing the run.
        def result = scan('--scmBranchName', 'main', '--organization', 'acme', '--extId', 'build-7', 'stray')
        assertEquals(0, result.code)
        def started = stub.scans.values().last()
        assertEquals([projectKey: 'demo', projectName: 'demo', orgId: 'acme', branchName: 'main', pullRequest: null, extId: 'build-7'],
                started.start.subMap('projectKey', 'projectName', 'orgId', 'branchName', 'pullRequest', 'extId'))
        assertEquals([8, 10, 12, 14], started.complete.issues.findAll { it.target == 'web-pod.json' }*.lineNo.sort())
        assertEquals(4, started.complete.issues.size())
        // The expected appId is the name-based UUID of the project key, as the server derives it.
        def appId = UUID.nameUUIDFromBytes('demo'.bytes)
        def scanId = stub.scans.keySet().last()
        assertTrue(result.log.contains("web-pod.json:14 [Critical] privileged-container - Container web runs privileged"))
        assertTrue(result.log.contains("Browse the project results at ::  ${host}/scan/applications/kubernetes-pod/${appId}/${scanId}/issues"))
        assertTrue(result.log.contains('Unrecognized parameters: [stray]'))
        assertFalse(result.log.contains('ERROR'))

        // When a pull request id is given, the recorded start has no branch name and the pull
        // request '12'.
        assertEquals(0, scan('--scmBranchName', 'main', '--pullRequestId', '12').code)
        assertEquals([null, '12'], stub.scans.values().last().start.with { [it.branchName, it.pullRequest] })
    }

    @Test
    void theQualityGateAbortsOnlyWhenItFails() {
        // The example's issues fail the quality gate, so the abort option turns the run into exit
        // code 1.
        assertEquals(1, scan('--abortOnQualityGateFailure', 'true').code)
        // The same check runs in a separate JVM through Cli's main method, using this JVM's java
        // command and class path, so the real process exit status is tested too.
        def main = new ProcessBuilder([ProcessHandle.current().info().command().get(), '-cp', System.getProperty('java.class.path'), Cli.name]
                + arguments('--abortOnQualityGateFailure', 'true').toList())
        assertEquals(1, main.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor())
        // Without the only file that has issues, nothing fails the gate and the run ends with 0.
        new File(folder, 'web-pod.json').delete()
        assertEquals(0, scan('--abortOnQualityGateFailure', 'true').code)
    }

    @Test
    void invalidOptionsAndHelpStartNoScan() {
        // None of the runs below may reach startScan, so the scan count must not change.
        int scans = stub.scans.size()
        def blank = scan('--authToken', '')
        assertEquals(1, blank.code)
        assertTrue(blank.log.contains('--authToken must not be blank') && blank.log.contains('Usage:'))
        // Without applicationKey and source, the run fails before any scan.
        assertEquals(1, Cli.execute(['--serviceHost', host, '--authToken', 'token'] as String[]))
        def help = scan('--help')
        assertEquals(1, help.code)
        assertTrue(help.log.contains('Usage:') && !help.log.contains('Exception'))
        assertEquals(1, Cli.execute(['-h'] as String[]))
        assertEquals(scans, stub.scans.size())
    }

    @Test
    void serverErrorsEndTheScan() {
        // The server refuses the token with HTTP 401, and ScanService's error text reaches the
        // log.
        def refused = scan('--authToken', 'wrong')
        assertEquals(1, refused.code)
        assertTrue(refused.log.contains('startScan failed: HTTP 401'))
        // A port that was just bound and released has no listener, so the connection is refused
        // and the run exits with 1.
        def closed = new ServerSocket(0)
        closed.close()
        assertEquals(1, scan('--serviceHost', "http://localhost:${closed.localPort}").code)
    }

    @Test
    void noOptionNoFile() {
        // A snapshot of name to text shows that a run with no options writes or changes no file.
        def before = folder.listFiles().collectEntries { [it.name, it.text] }
        assertEquals(0, scan().code)
        assertEquals(before, folder.listFiles().collectEntries { [it.name, it.text] })
    }

    @Test
    void sarifReportHoldsRulesAndFindings() {
        // The report goes into a subfolder the copy does not have, so the run has to create it.
        def report = new File(folder, 'out/report.sarif')
        assertEquals(0, scan('--sarifReport', report.path).code)
        def run = new JsonSlurper().parse(report).runs[0]
        assertEquals(4, run.tool.driver.rules.size())
        assertTrue(run.results.any { it.ruleId == 'host-network' && it.level == 'error' && it.locations[0].physicalLocation == [artifactLocation: [uri: 'web-pod.json'], region: [startLine: 8]] })
        assertEquals(4, run.results.size())
    }

    @Test
    void dumpIssuesWritesEveryIssue() {
        def dump = new File(folder, 'issues.out')
        assertEquals(0, scan('--dumpIssues', dump.path).code)
        assertEquals([8, 10, 12, 14], new JsonSlurper().parse(dump)*.lineNo.sort())
    }

    @Test
    void fixAllIssuesRewritesOnlyFixableFiles() {
        def before = folder.listFiles().collectEntries { [it.name, it.text] }
        assertEquals(0, scan('--fixAllIssues', 'true').code)
        def fixed = new JsonSlurper().parse(new File(folder, 'web-pod.json'))
        // After the fixes, the container is no longer privileged and hostNetwork is gone, while
        // the image, which has no fix, stays as it was.
        assertEquals([false, null, 'nginx:latest'], [fixed.spec.containers[0].securityContext.privileged, fixed.spec.hostNetwork, fixed.spec.containers[0].image])
        assertEquals(before.findAll { it.key != 'web-pod.json' }, folder.listFiles().findAll { it.name != 'web-pod.json' }.collectEntries { [it.name, it.text] })
    }

    @Test
    void theMavenGoalRunsTheScan() {
        // The Maven goal takes the same settings as bean properties, with the folder under the
        // name src.
        def mojo = new ScanMojo(applicationKey: 'maven-demo', src: folder.path, serviceHost: host, authToken: 'token')
        mojo.execute()
        assertEquals('maven-demo', stub.scans.values().last().start.projectKey)
        mojo.authToken = 'wrong'
        // A server refusal surfaces as a MojoFailureException.
        assertThrows(MojoFailureException) { mojo.execute() }
    }
}
