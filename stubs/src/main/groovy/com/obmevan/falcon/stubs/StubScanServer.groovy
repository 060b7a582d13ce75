/*
 * STAND-IN for the scan server, not the real one: a small HTTP server that answers the scanner's
 * two GraphQL operations, startScan and completeScan, chosen by operationName (the query text is
 * not parsed). It refuses any token but its own, hands out the scan profile from a JSON file,
 * gives each project key a stable appId and each scan a new scanId, and sets the quality gate to
 * FAILED when a received issue has one of the profile's failing severities.
 *
 * Usage: StubScanServer PORT TOKEN PROFILE_JSON
 */
package com.obmevan.falcon.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.concurrent.atomic.AtomicInteger

class StubScanServer {

    String token
    Map profile
    /** Every scan started, by scanId, with the variables of its startScan and of its completeScan. */
    Map<String, Map> scans = [:].asSynchronized()
    private final AtomicInteger scanCount = new AtomicInteger()
    private HttpServer server

    StubScanServer(String token, File profileFile) {
        this.token = token
        this.profile = new JsonSlurper().parse(profileFile, 'UTF-8')
    }

    static void main(String[] args) {
        if (args.length != 3) {
            System.err.println('Usage: StubScanServer PORT TOKEN PROFILE_JSON')
            System.exit(2)
        }
        int port = new StubScanServer(args[1], new File(args[2])).start(args[0] as int)
        println "Stub scan server listening on http://localhost:${port}"
    }

    /** Starts on the given port of this machine, 0 for a free one, and returns the port. */
    int start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/api/graphql') { HttpExchange exchange -> handle(exchange) }
        server.start()
        return server.address.port
    }

    void stop() {
        server.stop(0)
    }

    private void handle(HttpExchange exchange) {
        if (exchange.requestMethod != 'POST') {
            reply(exchange, 405, [errors: [[message: 'Only POST is served']]])
        } else if (exchange.requestHeaders.getFirst('Authorization') != "Bearer ${token}".toString()) {
            reply(exchange, 401, [errors: [[message: 'Invalid auth token']]])
        } else {
            def request = new JsonSlurper().parse(exchange.requestBody, 'UTF-8')
            try {
                def data = request.operationName == 'startScan' ? startScan(request.variables) : completeScan(request.variables)
                reply(exchange, 200, [data: [(request.operationName): data]])
            } catch (IllegalArgumentException e) {
                reply(exchange, 200, [errors: [[message: e.message]]])
            }
        }
    }

    private Map startScan(Map variables) {
        if (!variables.projectKey) {
            throw new IllegalArgumentException('projectKey is required')
        }
        String scanId = "${scanCount.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"
        scans.put(scanId, [start: variables])
        return [
                appTypeId          : profile.appTypeId,
                appId              : UUID.nameUUIDFromBytes(variables.projectKey.toString().getBytes('UTF-8')).toString(),
                scanId             : scanId,
                scanProfileId      : profile.scanProfileId,
                rules              : profile.rules,
                languageIdentifiers: profile.languageIdentifiers,
        ]
    }

    private Map completeScan(Map variables) {
        def scan = scans.get(variables.scanId)
        if (!scan || !(variables.issues instanceof List)) {
            throw new IllegalArgumentException("Unknown scan ${variables.scanId} or no issue list")
        }
        scan.put('complete', variables)
        def failed = variables.issues.any { it.severityId in profile.failingSeverities }
        def start = scan.start
        println "Scan ${variables.scanId}: key=${start.projectKey} name=${start.projectName} organization=${start.orgId} " +
                "branch=${start.branchName} pullRequest=${start.pullRequest} extId=${start.extId} issues=${variables.issues.size()}"
        return [checkpointStatus: failed ? 'FAILED' : 'PASSED']
    }

    private static void reply(HttpExchange exchange, int status, Map body) {
        def bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withCloseable { it.write(bytes) }
    }
}
