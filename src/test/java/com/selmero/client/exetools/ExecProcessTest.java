/*
 * Runs the Unix false command through ExecProcess, polls for up to about 10 s in 100 ms steps
 * until it exits, and checks that exit code 1 is reported.
 */
package com.selmero.client.exetools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmero.common.util.Utils;

import org.junit.jupiter.api.Test;

class ExecProcessTest {

    @Test
    void testRunReportsExitCode() {
        ExecProcess process = new ExecProcess(new ExecSimple("false"));
        process.run("");
        for (int i = 0; i < 100 && !process.isExited(); i++) {
            Utils.sleep(100);
        }
        assertTrue(process.isExited());
        assertEquals(1, process.getExitCode());
    }
}
