package com.selmero.client.persist;

import com.selmero.common.model.MinerConfig;

/**
 * A stored benchmark result: the miner, the config it ran with and the hashrate it reached.
 */
public class MinerResult {
    public String minerId;
    public MinerConfig minerConfig;
    public long hashrate;

    public MinerResult() {
    }

    public MinerResult(String minerId, MinerConfig minerConfig, long hashrate) {
        this.minerId = minerId;
        this.minerConfig = minerConfig;
        this.hashrate = hashrate;
    }
}
