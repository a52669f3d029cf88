/*
 * Loads, caches, migrates and saves the client's Root settings as an indented JSON file named
 * config.json in the user directory. The first get() loads the file and keeps the result in cur.
 * Later get() calls return that same object, and save() writes it back. Loading reads the version
 * property first and either parses the file directly or upgrades an older layout through
 * transformVersion. It then drops miner results the miner repository no longer knows and rewrites
 * the file. Any failure along this path falls back to a default Root.
 */
package com.selmero.client.persist;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.selmero.client.config.Config;
import com.selmero.client.logic.WorldManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {
    private static final Logger logger = LoggerFactory.getLogger(Storage.class);

    /**
     * Cached settings; null until the first get() or setJson().
     */
    private Root cur;
    private File storageFile = new File(Config.INST.getUserDir(), "config.json");

    public Storage() {
        logger.info("Storage at path " + storageFile);
    }

    /**
     * Any read failure gives a fresh default Root and moves the file aside to config.json.bak, so
     * the next save does not overwrite it.
     */
    protected Root load() {
        if (!storageFile.canRead()) {
            logger.info("No config at path " + storageFile);
            return new Root();
        } else {
            try {
                logger.info("Reading config from " + storageFile);
                Root ret = convertVersion(storageFile);
                ret = validate(ret);
                // Rewriting right after a successful load stores migrated or validated data in the
                // current layout, so the next load takes the direct path.
                save(ret);
                return ret;
            } catch (Exception e) {
                logger.error("Can't read config", e);
                storageFile.renameTo(new File(storageFile.getPath() + ".bak"));
                return new Root();
            }
        }
    }

    protected void save(Root root) {
        try {
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(storageFile, root);
        } catch (IOException e) {
            logger.error("Can't write config", e);
        }
    }

    /**
     * Lazy load. Callers share and mutate the returned object and persist it with save().
     */
    public Root get() {
        if (cur == null) {
            cur = load();
        }
        return cur;
    }

    /**
     * Does nothing before the first get() or setJson(), so an untouched config is never written.
     */
    public void save() {
        if (cur != null) save(cur);
    }

    public String getJson() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(get());
    }

    /**
     * Replaces the cached settings wholesale without version conversion or validation, then writes
     * them at once. A parse failure throws before cur changes.
     */
    public void setJson(String jsonConfig) throws IOException {
        cur = new ObjectMapper().readValue(jsonConfig, Root.class);
        save();
    }

    /**
     * A missing version throws, which load treats as unreadable. A matching version parses the
     * file as Root; any other value goes through transformVersion.
     */
    private Root convertVersion(File configFile) throws IOException {
        JsonNode jsonNode = new ObjectMapper().readTree(configFile);
        JsonNode version = jsonNode.get("version");

        if (version == null) {
            logger.error("'version' property not found in config file " + configFile + ". Fallback to default config");
            throw new IOException("No version in " + configFile);
        } else {
            // A version that is not a number becomes -1. That is below 3, so it goes through both
            // upgrade blocks.
            int ver = version.asInt(-1);
            if (ver != Root.CurVersion) {
                logger.warn("Saved version doesn't match current: " + ver + " != " + Root.CurVersion + " Trying to transform...");
                Root root = transformVersion(ver, configFile);
                if (root == null) {
                    logger.warn("Unable to upgrade stored config, returning default");
                    throw new IOException("Unknown config version " + ver);
                }
                return root;
            }
        }
        return new ObjectMapper().readValue(configFile, Root.class);
    }

    /**
     * Clears the whole list if any single result names a miner id the repository cannot resolve.
     * For example, one unknown id among five results leaves an empty list.
     */
    public Root validate(Root root) {
        for (MinerResult result : root.minerResults) {
            if (
                WorldManager.getInstance().getMinerRepo()
                        .getDescriptorById(result.minerId) == null)
            {
                logger.warn("Can't find miner from results: " + result.minerId + ", resetting miner results");
                root.minerResults = new ArrayList<>();
                // The list has just been replaced, so checking further entries would be pointless.
                break;
            }
        }
        // todo: validate miningPlan, proxies, etc.
        return root;
    }

    /**
     * Steps add up: a version 2 file goes through both blocks. A version above CurVersion matches
     * neither block and returns null, which the caller fails as unreadable, so load gives a default
     * Root and moves the file aside.
     */
    private Root transformVersion(int oldVer, File savedRoot) throws IOException {
        Root root = null;
        if (oldVer < 3) {
            // reset the proxy list to the initial one
            root = new ObjectMapper().readValue(savedRoot, Root.class);
            root.proxies = new ArrayList<>(Config.INST.getInitialProxies());
        }
        if (oldVer < 4) {
            // map old miner ids to the current ones
            if (root == null) root = new ObjectMapper().readValue(savedRoot, Root.class);
            for (MinerResult oldResult : root.minerResults) {
                // Any id containing "3/GPU_AMD/XMR" also contains "/GPU_AMD/XMR", so the more
                // specific check must come first. For example, "x3/GPU_AMD/XMR" becomes
                // "XmrCl.v3/GPU_AMD/XMR", not "XmrCl/GPU_AMD/XMR". Ids that match no pattern are
                // kept as they are.
                if (oldResult.minerId.contains("3/GPU_AMD/XMR")) {
                    oldResult.minerId = "XmrCl.v3/GPU_AMD/XMR";
                } else if (oldResult.minerId.contains("/GPU_AMD/XMR")) {
                    oldResult.minerId = "XmrCl/GPU_AMD/XMR";
                } else if (oldResult.minerId.contains("/CPU_X64/XMR")) {
                    oldResult.minerId = "XmrCl/CPU_X64/XMR";
                } else if (oldResult.minerId.contains("/GPU_NVIDIA/XMR")) {
                    oldResult.minerId = "XmrCuda/GPU_NVIDIA/XMR";
                } else if (oldResult.minerId.contains("/GPU_NVIDIA/ETH")) {
                    oldResult.minerId = "Eth/GPU_NVIDIA/ETH";
                } else if (oldResult.minerId.contains("/GPU_AMD/ETH")) {
                    oldResult.minerId = "Eth/GPU_AMD/ETH";
                }
            }
        }
        // Stamps the current version so the rewrite in load stores the upgraded layout.
        if (root != null) root.version = Root.CurVersion;
        return root;
    }
}
