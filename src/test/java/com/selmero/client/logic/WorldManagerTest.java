/*
 * Checks how WorldManager turns a plan into its power and smart state, driving idle time and
 * battery through SystemHealthMonitor's static properties. The tests share the singleton, so reset
 * puts both properties back after each test, and one test's idle or battery setting can't leak
 * into the next.
 */
package com.selmero.client.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmero.client.util.SystemHealthMonitor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldManagerTest {
    private final WorldManager wm = WorldManager.getInstance();

    @AfterEach
    void reset() {
        SystemHealthMonitor.onBattery.set(false);
        SystemHealthMonitor.idleSeconds.set(0);
    }

    @Test
    void simplePlanGivesItsPower() {
        wm.setNewMiningPlan(new PlanSchedule(0.5));
        assertEquals(new MiningPlan.Power(0.5), wm.power.get());
        assertEquals(WorldManager.SmartState.NotSmart, wm.smartState.get());
    }

    @Test
    void smartPlanFollowsIdleAndBattery() {
        MiningPlan.Power full = new MiningPlan.Power(0.9);
        MiningPlan.Power light = new MiningPlan.Power(0.2, 0);
        // With 60 idle seconds required, an idle time of 0 gives Light, and reaching exactly 60
        // gives Full, so the threshold is inclusive. Battery overrides both and gives zero power.
        wm.setNewMiningPlan(new PlanSchedule(new MiningPlan(new MiningPlan.Smart(60, full, light))));
        assertEquals(WorldManager.SmartState.Light, wm.smartState.get());
        assertEquals(light, wm.power.get());

        SystemHealthMonitor.idleSeconds.set(60);
        assertEquals(WorldManager.SmartState.Full, wm.smartState.get());
        assertEquals(full, wm.power.get());

        SystemHealthMonitor.onBattery.set(true);
        assertEquals(WorldManager.SmartState.Battery, wm.smartState.get());
        assertEquals(new MiningPlan.Power(0), wm.power.get());
    }
}
