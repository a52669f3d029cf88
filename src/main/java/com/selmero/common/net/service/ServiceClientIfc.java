package com.selmero.common.net.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's calls to the service server.
 */
public interface ServiceClientIfc {

    /**
     * Opens a session for this device, as the stored user when email and pass hash are stored,
     * anonymous otherwise; gets the rates, the remote client config and the no-GPU advice.
     */
    void initConnect() throws IOException, NoSuchUserException, IncorrectPasswordException;

    /**
     * Connects after delaySeconds, retrying on network failures; fails on the two login exceptions.
     */
    ListenableFuture<Boolean> initConnectAsync(int delaySeconds);

    /**
     * Returns the pass hash to store for this email.
     */
    String loginWithPlainPassword(String email, String password)
            throws IOException, NoSuchUserException, IncorrectPasswordException;

    void dropCurrentSession();

    URI getCurProxy();

    /**
     * Sends this device's hashrates and gets what happened since the previous status.
     */
    Status status(double cpuHashrate, double gpuHashrate) throws IOException;

    class MinedShare {
        public double btcCost;
        /**
         * 1 for CPU, else GPU.
         */
        public int minerType;
    }

    class FriendsUpdate {
        public int friendsOnline;
        public double btcFriendsEarned;
    }

    class Status {
        public List<ClientWorkerDataUpdate> workers = new ArrayList<>();
        public List<MinedShare> shares = new ArrayList<>();
        public FriendsUpdate friends = new FriendsUpdate();
        public double balanceBtc;
        public double usdPerBtc;
    }
}
