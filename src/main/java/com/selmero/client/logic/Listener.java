/*
 * Callback that WorldManager keeps in its WeakListeners and calls on the JavaFX thread with each
 * status reply from the service.
 */
package com.selmero.client.logic;

import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;

import java.util.List;

/**
 * Told of each status the server sends.
 */
public interface Listener {
    void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate,
                      ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalanceBtc);
}
