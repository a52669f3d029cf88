/*
 * Base for miner processes: on top of the process runner it extends, it adds the pool address, the
 * login and the tuning config, and it leaves starting and power control to subclasses. A caller
 * sets the service server, the login and an optional MinerConfig before calling run. The
 * descriptor that a subclass supplies picks the port offset. Rates parsed from log lines reach the
 * listener, which callers may replace before run.
 */
package com.selmero.client.miners;

import com.selmero.client.config.Config;
import com.selmero.client.exetools.Exec;
import com.selmero.client.exetools.ExecProcess;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;
import com.selmero.common.util.Utils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMinerExec extends ExecProcess {
    /**
     * Passed as the GPU index when a reported rate is the sum over all devices rather than the
     * rate of one device.
     */
    public static final int TOTAL_HASHRATE = -1;

    public static enum MinerType {
        CPU_X86,
        CPU_X64,
        GPU_AMD,
        GPU_NVIDIA,
        GPU_ANY,
        DISK;

        public boolean isCpu() {
            return this == CPU_X64 || this == CPU_X86;
        }

        public boolean isGpu() {
            return this == GPU_NVIDIA || this == GPU_AMD || this == GPU_ANY;
        }
    }

    /**
     * Reads the number before the first "H/s" and scales it by the unit. The unit is searched for
     * anywhere in the log, with MH/s tested before kH/s, so "2.5 kH/s" gives 2500. With no "H/s"
     * at all the result is NaN.
     */
    public static double parseHashrate(String log, int from) {
        int idx = log.indexOf("H/s");
        if (idx < 0) {
            return Double.NaN;
        }
        double n = Utils.parseNumberAt(log, idx, false, from);
        if (log.contains("MH/s")) {
            return n * 1_000_000;
        }
        if (log.contains("KH/s") || log.contains("kH/s")) {
            return n * 1000;
        }
        return n;
    }

    protected MinerListener listener = new MinerListener();
    protected String proxyHost;
    protected int proxyPort;
    protected String userLogin;
    protected String passwd;

    public AbstractMinerExec(Exec exec) {
        super(exec);
    }

    public abstract MinerDescriptor getMinerDescriptor();

    public abstract void setPowerPercents(int powerPercents);

    /**
     * Only XMR and ETH descriptors are accepted; each adds its configured offset to the given
     * port, and any other coin throws.
     */
    public void setServiceServer(String host, int port) {
        this.proxyHost = host;
        if (getMinerDescriptor().coin == Currency.XMR) {
            this.proxyPort = port + Config.INST.getXmrPortOffset();
        } else if (getMinerDescriptor().coin == Currency.ETH) {
            this.proxyPort = port + Config.INST.getEthPortOffset();
        } else {
            throw new RuntimeException("Unknown coin: " + getMinerDescriptor().coin);
        }
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setLogin(String user, String pass) {
        setUserLogin(user);
        setPasswd(pass);
    }

    public abstract void run();

    public void setListener(MinerListener listener) {
        this.listener = listener;
    }

    protected MinerConfig createDefaultMinerConfig() {
        return new MinerConfig();
    }

    private MinerConfig minerConfig;
    /**
     * Created lazily from the overridable default on first access, so subclasses can supply their
     * own starting config.
     */
    public MinerConfig getMinerConfig() {
        if (minerConfig == null) {
            setMinerConfig(createDefaultMinerConfig());
        }
        return minerConfig;
    }

    public void setMinerConfig(MinerConfig minerConfig) {
        this.minerConfig = minerConfig;
        getLogger().debug("setMinerConfig: " + minerConfig);
    }

    /**
     * Next config to try during benchmark; null when there is none.
     */
    public MinerConfig getNextBenchMinerConfig() {
        return null;
    }

    /**
     * Static, so every miner instance returns this same map from envVars.
     */
    private static final Map<String,String> COMMON_VARS = new HashMap<>();
    static {
        COMMON_VARS.put("GPU_FORCE_64BIT_PTR", "0");
        COMMON_VARS.put("GPU_MAX_HEAP_SIZE", "100");
        COMMON_VARS.put("GPU_USE_SYNC_OBJECTS", "1");
        COMMON_VARS.put("GPU_SINGLE_ALLOC_PERCENT", "100");
    }

    @Override
    protected Map<String, String> envVars() {
        return COMMON_VARS;
    }
}
