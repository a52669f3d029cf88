package com.selmero.common.model;

/**
 * What a miner runs with; a benchmark result stores the config that gave it.
 */
public class MinerConfig {
    public int cpuThreads;

    public MinerConfig() {
    }

    public MinerConfig(int cpuThreads) {
        this.cpuThreads = cpuThreads;
    }

    @Override
    public String toString() {
        return "MinerConfig{cpuThreads=" + cpuThreads + "}";
    }
}
