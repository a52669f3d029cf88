/*
 * Checks that parseHashrate scales the number before H/s by its unit prefix, so 12.5 MH/s gives
 * 12500000 and 950 KH/s gives 950000, and that a line without a rate gives NaN.
 */
package com.selmero.client.miners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AbstractMinerExecTest {

    @Test
    void parseHashrateReadsUnits() {
        assertEquals(12_500_000, AbstractMinerExec.parseHashrate("Totals: 12.5 MH/s", 0), 1e-6);
        assertEquals(950_000, AbstractMinerExec.parseHashrate("Totals: 950 KH/s", 0), 1e-6);
        assertEquals(80.5, AbstractMinerExec.parseHashrate("Totals: 80.5 H/s", 0), 1e-6);
        assertTrue(Double.isNaN(AbstractMinerExec.parseHashrate("prepare 50%", 0)));
    }
}
