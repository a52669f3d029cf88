/*
 * Persisted client settings, written to and read from JSON by Storage. The field defaults are what
 * a fresh install or an unreadable config gets. Storage compares version against CurVersion to
 * decide whether an older layout has to be transformed first.
 */
package com.selmero.client.persist;

import com.selmero.client.config.Config;
import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.common.model.RemoteClientConfig;

import java.util.ArrayList;
import java.util.List;

public class Root {
    /**
     * Raising this makes Storage run stored files with a lower version through transformVersion.
     */
    public static final int CurVersion = 4;

    public int version = CurVersion;
    public String userEmail;
    public String passHash;
    public String deviceId;
    public List<MinerResult> minerResults = new ArrayList<>();
    public Long installTime;
    public List<String> proxies = new ArrayList<>(Config.INST.getInitialProxies());
    public String proxySelector;
    public Object proxySelectorConfig;
    public Boolean minimizedTrayNotificationShown;
    public PlanSchedule smartMiningPlan = new PlanSchedule(new MiningPlan(new MiningPlan.Smart(
        300,
        new MiningPlan.Power(0.9),
        new MiningPlan.Power(0.2, 0.0)
    )));
    /**
     * Both fields start as the same PlanSchedule instance, so the active plan is the smart plan
     * until something assigns a different one.
     */
    public PlanSchedule miningPlan = smartMiningPlan;
    public RemoteClientConfig remoteClientConfig = new RemoteClientConfig();
}
