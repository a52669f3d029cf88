package com.selmero.client.logic;

import java.util.Objects;

/**
 * How hard to mine: a simple Power, or a Smart plan that picks one by idle time and battery.
 */
public class MiningPlan {
    public Power power;
    public Smart smart;

    public MiningPlan() {
    }

    public MiningPlan(Power power) {
        this.power = power;
    }

    public MiningPlan(Smart smart) {
        this.smart = smart;
    }

    @Override
    public String toString() {
        return smart != null ? smart.toString() : String.valueOf(power);
    }

    /**
     * Shares of full power, 0 to 1, for the CPU and for the GPUs.
     */
    public static class Power {
        public double cpu;
        public double gpu;

        public Power() {
        }

        public Power(double power) {
            this(power, power);
        }

        public Power(double cpu, double gpu) {
            this.cpu = cpu;
            this.gpu = gpu;
        }

        public double getCpu() {
            return cpu;
        }

        /**
         * All GPUs run at one power.
         */
        public double getGpu(int gpuIdx) {
            return gpu;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Power && ((Power) o).cpu == cpu && ((Power) o).gpu == gpu;
        }

        @Override
        public int hashCode() {
            return Objects.hash(cpu, gpu);
        }

        @Override
        public String toString() {
            return "Power{cpu=" + cpu + ", gpu=" + gpu + "}";
        }
    }

    /**
     * Full power once the user has been idle for idleSeconds, light power while they work, off on
     * battery.
     */
    public static class Smart {
        public int idleSeconds;
        public Power full;
        public Power light;

        public Smart() {
        }

        public Smart(int idleSeconds, Power full, Power light) {
            this.idleSeconds = idleSeconds;
            this.full = full;
            this.light = light;
        }

        @Override
        public String toString() {
            return "Smart{idleSeconds=" + idleSeconds + ", full=" + full + ", light=" + light + "}";
        }
    }
}
