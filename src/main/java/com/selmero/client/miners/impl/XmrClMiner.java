/*
 * Adapts the xmr-cl executable from the miners dir to AbstractMinerExec. run assembles the options
 * from the proxy, login and power set before it and the thread count of the miner config, then
 * hands them to the inherited run(String). Each output line is logged, forwarded raw, then checked
 * in order against the prepare, totals and share forms, and at most one of them becomes a listener
 * call. The exit code reaches the listener through onExit.
 */
package com.selmero.client.miners.impl;

import com.selmero.client.config.Config;
import com.selmero.client.miners.AbstractMinerExec;
import com.selmero.client.miners.MinerDescriptor;
import com.selmero.client.miners.MinerListener;
import com.selmero.client.miners.MinerRepo;
import com.selmero.common.model.MinerConfig;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the xmr-cl program from the miners folder and turns its lines into listener calls.
 */
public class XmrClMiner extends AbstractMinerExec {
    private static final Pattern PREPARE = Pattern.compile("prepare (\\d+)%");
    private static final Pattern SHARE =
            Pattern.compile("share (accepted|rejected: low difficulty|rejected: invalid) \\((\\d+)/(\\d+)\\)");

    private final boolean gpu;
    private int powerPercents = 100;

    public XmrClMiner(boolean gpu) {
        // The Exec lambda reads minersDir each time the command is built, not when the miner is
        // constructed.
        super(() -> List.of(new File(Config.INST.getMinersDir(), "xmr-cl").getPath()));
        this.gpu = gpu;
    }

    @Override
    public MinerDescriptor getMinerDescriptor() {
        return gpu ? MinerRepo.XMR_CL_GPU : MinerRepo.XMR_CL_CPU;
    }

    @Override
    public void setPowerPercents(int powerPercents) {
        this.powerPercents = powerPercents;
    }

    @Override
    protected MinerConfig createDefaultMinerConfig() {
        // The default config uses one thread per available processor.
        return new MinerConfig(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public void run() {
        // The options are joined with single spaces; e.g. power 50 gives "--power 50", and the GPU
        // variant adds "--gpu" at the end.
        run("-o " + proxyHost + ":" + proxyPort + " -u " + userLogin + " -p " + passwd
                + " --power " + powerPercents + " --threads " + getMinerConfig().cpuThreads + (gpu ? " --gpu" : ""));
    }

    @Override
    protected void onOutputLine(String line, boolean stdOut) {
        super.onOutputLine(line, stdOut);
        listener.out(line, stdOut);
        Matcher m = PREPARE.matcher(line);
        // A prepare line returns at once; e.g. "prepare 40%" calls prepareProgress(40).
        if (m.find()) {
            listener.prepareProgress(Integer.parseInt(m.group(1)));
            return;
        }
        int totals = line.indexOf("Totals:");
        if (totals >= 0) {
            double hashrate = parseHashrate(line, totals);
            // A NaN from parseHashrate means no value is reported for that line.
            if (!Double.isNaN(hashrate)) {
                listener.submitHashrate(TOTAL_HASHRATE, hashrate);
            }
            return;
        }
        m = SHARE.matcher(line);
        if (m.find()) {
            // "accepted" maps to OK and an ending of "low difficulty" to LowDifficulty, so only
            // "rejected: invalid" is left for InvalidShare. E.g. "share accepted (12/13)" calls
            // newShare(12, 13, OK).
            MinerListener.ShareStatus status = m.group(1).equals("accepted") ? MinerListener.ShareStatus.OK
                    : m.group(1).endsWith("low difficulty") ? MinerListener.ShareStatus.LowDifficulty
                    : MinerListener.ShareStatus.InvalidShare;
            listener.newShare(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), status);
        }
    }

    @Override
    protected void onExit(int exitCode) {
        listener.exited(exitCode);
    }

    @Override
    public String toString() {
        return getMinerDescriptor().toString();
    }
}
