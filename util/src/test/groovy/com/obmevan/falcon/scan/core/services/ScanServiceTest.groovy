/*
 * Checks that a GraphQL error sent back with HTTP 200 still ends a ScanService call with an
 * IOException carrying the server's message.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.stubs.StubScanServer
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class ScanServiceTest {

    @Test
    void aGraphQLErrorEndsTheCallWithItsMessage() {
        def stub = new StubScanServer('token', new File('../stubs/profile.json'))
        try {
            def context = ScanContext.builder().serviceURL("http://localhost:${stub.start(0)}/api/graphql").securityToken('token').config([:]).build()
            // 'nope' was never started, so the server refuses the completion.
            def error = assertThrows(IOException) { new ScanService(context).completeScan('nope', []) }
            assertEquals('completeScan failed: Unknown scan nope or no issue list', error.message)
        } finally {
            stub.stop()
        }
    }
}
