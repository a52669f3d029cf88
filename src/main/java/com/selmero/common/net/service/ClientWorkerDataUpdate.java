package com.selmero.common.net.service;

/**
 * One of the user's devices as the server last saw it.
 */
public class ClientWorkerDataUpdate {
    public String machineId;
    public String ipAddress;
    /**
     * BTC this device earned since the previous status.
     */
    public double btcEarned;
}
