package com.selmero.client.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmero.client.config.Config;
import com.selmero.client.logic.WorldManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StorageTest {
    private static final File CONFIG = new File(Config.INST.getUserDir(), "config.json");

    @BeforeAll
    static void initWorld() {
        WorldManager.getInstance();
    }

    private static Root load(String json) throws Exception {
        Files.writeString(CONFIG.toPath(), json);
        return new Storage().get();
    }

    @Test
    void oldVersionIsMigrated() throws Exception {
        Root root = load("{\"version\":2,\"proxies\":[\"http://old.example:1\"],"
                + "\"minerResults\":[{\"minerId\":\"x/CPU_X64/XMR\",\"hashrate\":100}]}");
        assertEquals("XmrCl/CPU_X64/XMR", root.minerResults.get(0).minerId);
        assertEquals(100, root.minerResults.get(0).hashrate);
        assertEquals(Root.CurVersion, root.version);
        assertEquals(Config.INST.getInitialProxies(), root.proxies);
        assertTrue(Files.readString(CONFIG.toPath()).contains("\"version\" : 4"));
    }

    @Test
    void unknownMinerResetsResults() throws Exception {
        Root root = load("{\"version\":4,\"minerResults\":[{\"minerId\":\"XmrCl/CPU_X64/XMR\",\"hashrate\":1},"
                + "{\"minerId\":\"Gone/CPU_X64/XMR\",\"hashrate\":2}]}");
        assertTrue(root.minerResults.isEmpty());
    }

    @Test
    void newerOrMissingVersionIsKeptAside() throws Exception {
        for (String json : List.of("{\"version\":5,\"userEmail\":\"alice@example.com\"}",
                "{\"userEmail\":\"alice@example.com\"}")) {
            Root root = load(json);
            assertNull(root.userEmail);
            assertEquals(json, Files.readString(new File(CONFIG.getPath() + ".bak").toPath()));
        }
    }

    @Test
    void brokenFileGivesDefaults() throws Exception {
        Root root = load("{\"version\":4, broken");
        assertEquals(Root.CurVersion, root.version);
        assertTrue(root.minerResults.isEmpty());
        assertTrue(root.miningPlan.isSmart());
    }
}
