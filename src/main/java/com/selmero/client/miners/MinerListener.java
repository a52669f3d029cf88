package com.selmero.client.miners;

/**
 * What a miner reports; every call does nothing unless overridden.
 */
public class MinerListener {

    public enum ShareStatus {
        OK,
        LowDifficulty,
        InvalidShare
    }

    public void out(String s, boolean stdOut) {
    }

    public void prepareProgress(int percents) {
    }

    /**
     * gpu is the GPU index, or AbstractMinerExec.TOTAL_HASHRATE for the miner's total.
     */
    public void submitHashrate(int gpu, double dValue) {
    }

    public void newShare(int accepted, int of, ShareStatus status) {
    }

    public void exited(int exitCode) {
    }
}
