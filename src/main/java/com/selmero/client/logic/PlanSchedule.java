/*
 * Holds the default MiningPlan that storage persists. The two derived getters are JsonIgnore, so
 * Jackson does not write them as properties. Both read defaultPlan without a null check.
 */
package com.selmero.client.logic;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The plan the miners follow.
 */
public class PlanSchedule {
    public MiningPlan defaultPlan;

    public PlanSchedule() {
    }

    public PlanSchedule(double power) {
        this(new MiningPlan(new MiningPlan.Power(power)));
    }

    public PlanSchedule(MiningPlan defaultPlan) {
        this.defaultPlan = defaultPlan;
    }

    @JsonIgnore
    public boolean isSmart() {
        return defaultPlan.smart != null;
    }

    /**
     * The CPU power of a simple plan.
     */
    @JsonIgnore
    public double getSimplePower() {
        // Valid only when isSmart is false, because a smart plan leaves power null.
        return defaultPlan.power.getCpu();
    }
}
