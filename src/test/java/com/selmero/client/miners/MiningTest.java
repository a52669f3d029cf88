/*
 * Integration tests that run real miner child processes against a local server started once for
 * the class. The benchmark tests check what BenchmarkAll stores in Root. The JobRunner tests watch
 * this JVM's descendant processes and read each miner's --power argument to see what is running.
 * All tests share the WorldManager singleton and its storage, so several of them reset
 * minerResults or wait until no miner runs before they start.
 */
package com.selmero.client.miners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.client.service.StandInServer;
import com.selmero.common.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MiningTest {
    private static StandInServer server;
    private final WorldManager wm = WorldManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterAll
    static void stopServer() {
        // Moves WorldManager out of Regular before the server is closed.
        WorldManager.getInstance().state.set(WorldManager.State.NeedLogin);
        server.close();
    }

    @Test
    void benchmarkStoresCpuResult() {
        BenchmarkAll benchmark = new BenchmarkAll();
        benchmark.start();
        Root root = wm.getStorage().get();
        // Expects exactly one result, the CPU miner's, with a positive rate.
        assertEquals(1, root.minerResults.size());
        assertEquals(MinerRepo.XMR_CL_CPU.getMinerId(), root.minerResults.get(0).minerId);
        assertTrue(root.minerResults.get(0).hashrate > 0);
        assertTrue(benchmark.maxDayEarnCpu.get() > 0);
    }

    @Test
    void benchmarkFailedByBadShareStoresNoRate() throws Exception {
        // a miner that reports a good rate, then submits an invalid share
        Path dir = Files.createTempDirectory("bad-miner");
        File miner = dir.resolve("xmr-cl").toFile();
        // The script prints a 100 H/s rate, prints a rejected share a second later, and then keeps
        // running for 30 s.
        Files.writeString(miner.toPath(), "#!/bin/sh\necho 'Totals: 100 H/s'\nsleep 1\n"
                + "echo 'share rejected: invalid (0/1)'\nsleep 30\n");
        miner.setExecutable(true);
        // Saved here and restored in finally, so later tests look for miners in the usual
        // directory.
        String minersDir = System.getProperty("selmero.minersDir");
        System.setProperty("selmero.minersDir", dir.toString());
        try {
            // Cleared so that the single result found afterwards can only come from this
            // benchmark.
            wm.getStorage().get().minerResults = new ArrayList<>();
            BenchmarkAll benchmark = new BenchmarkAll();
            benchmark.start();
            Root root = wm.getStorage().get();
            assertEquals(1, root.minerResults.size());
            // The rejected share makes the stored rate 0 even though the script printed 100 H/s,
            // and the day-earning estimate stays 0.
            assertEquals(0, root.minerResults.get(0).hashrate);
            assertEquals(0, benchmark.maxDayEarnCpu.get());
        } finally {
            System.setProperty("selmero.minersDir", minersDir);
        }
    }

    private static Stream<ProcessHandle> minerProcesses() {
        // Only live descendants whose command line contains XmrCl.java count as miners; a process
        // whose arguments can't be read gives an empty array and is skipped.
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && String.join(" ", p.info().arguments().orElse(new String[0])).contains("XmrCl.java"));
    }

    /**
     * The power arguments of the miner processes this JVM runs.
     */
    private static List<String> minerPowers() {
        // Example: a single miner at half power gives ["50"].
        return minerProcesses()
                .map(p -> List.of(p.info().arguments().get()))
                .map(args -> args.get(args.indexOf("--power") + 1))
                .collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms for up to about 10 s until the powers equal expected, order included. It
     * returns the last reading, so on timeout the assertion shows what actually ran.
     */
    private static List<String> awaitPowers(List<String> expected) {
        List<String> powers = minerPowers();
        for (int i = 0; i < 100 && !powers.equals(expected); i++) {
            Utils.sleep(100);
            powers = minerPowers();
        }
        return powers;
    }

    /**
     * From no miner running to the JobRunner's miner running at 100 %.
     */
    private void startMiningAtFullPower() {
        // Starting from no running miner means a miner left by an earlier test can't count.
        assertEquals(List.of(), awaitPowers(List.of()));
        // A stored 1000 H/s CPU result gives JobRunner a miner to launch; the config is left null.
        wm.getStorage().get().minerResults = List.of(new MinerResult(MinerRepo.XMR_CL_CPU.getMinerId(), null, 1000));
        wm.setNewMiningPlan(new PlanSchedule(1.0));
        wm.state.set(WorldManager.State.Regular);
        // With the plan at 1.0 and the state Regular, one miner is expected with power 100.
        assertEquals(List.of("100"), awaitPowers(List.of("100")));
    }

    @Test
    void jobRunnerRestartsMinerOnPowerChange() {
        startMiningAtFullPower();

        // A new power restarts the miner: 0.5 appears as 50, and 0.0 leaves no miner running.
        wm.setNewMiningPlan(new PlanSchedule(0.5));
        assertEquals(List.of("50"), awaitPowers(List.of("50")));

        wm.setNewMiningPlan(new PlanSchedule(0.0));
        assertEquals(List.of(), awaitPowers(List.of()));
    }

    @Test
    void jobRunnerStartsMinersWhilePowerIsUnset() {
        assertEquals(List.of(), awaitPowers(List.of()));
        wm.getStorage().get().minerResults = List.of(new MinerResult(MinerRepo.XMR_CL_CPU.getMinerId(), null, 1000));
        JobRunner jobRunner = new JobRunner();
        // The empty property holds a null power, and the miner is still expected to start at 100.
        jobRunner.setPower(new SimpleObjectProperty<>());
        jobRunner.startMining();
        assertEquals(List.of("100"), awaitPowers(List.of("100")));

        jobRunner.stopMining();
        assertEquals(List.of(), awaitPowers(List.of()));
    }

    @Test
    void minerKilledFromOutsideIsLaunchedAgain() {
        startMiningAtFullPower();

        // destroy asks each miner to end; the first wait then sees none, and the second sees a new
        // one launched at 100.
        minerProcesses().forEach(ProcessHandle::destroy);
        assertEquals(List.of(), awaitPowers(List.of()));
        assertEquals(List.of("100"), awaitPowers(List.of("100")));

        // Power 0 stops the relaunched miner, so no process is left for the next test.
        wm.setNewMiningPlan(new PlanSchedule(0.0));
        assertEquals(List.of(), awaitPowers(List.of()));
    }
}
