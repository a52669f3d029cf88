package com.selmero.common.model;

/**
 * Client settings sent by the server.
 */
public class RemoteClientConfig {
    public boolean powerOffInvisible;
    public double benchmarkResultMultiplier = 1;
}
