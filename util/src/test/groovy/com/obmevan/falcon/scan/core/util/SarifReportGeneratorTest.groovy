/*
 * Checks how SarifReportGenerator maps severity and category names to SARIF levels, tags and
 * security-severity scores.
 */
package com.obmevan.falcon.scan.core.util

import com.obmevan.falcon.scan.core.dto.ScanContext
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals

class SarifReportGeneratorTest {

    def generator = new SarifReportGenerator(ScanContext.builder().config([:]).build())

    @Test
    void severitiesAndCategoriesMapToSarifLevelsTagsAndScores() {
        // Matching is case-sensitive: 'critical' in lower case becomes a warning, not an error.
        assertEquals(['error', 'note', 'warning', 'warning'], ['Critical', 'Minor', 'Major', 'critical'].collect { generator.mapSeverity(it) })
        assertEquals([['security'], ['general']], ['Security Hotspot', 'Other'].collect { generator.mapCategory(it) })
        // A null severity still gets a score, '3.0'.
        assertEquals(['8.5', '3.0'], ['CRITICAL', null].collect { generator.mapSecuritySeverity(it) })
    }
}
