/*
 * Fixed catalogue of two descriptors, the CPU and AMD GPU variants of XmrCl. getSuitableMiners
 * filters them by the detected hardware, and getBestMiners picks from the benchmark results stored
 * through WorldManager's singleton. createMinerById and getDescriptorById map stored ids back to a
 * miner or a descriptor.
 */
package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.impl.XmrClMiner;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.util.SystemInfo;
import com.selmero.client.util.UtilsException;
import com.selmero.common.model.Currency;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The miners this client knows, and which of them suit this machine.
 */
public class MinerRepo {
    private static final Logger logger = LoggerFactory.getLogger(MinerRepo.class);

    public static final MinerDescriptor XMR_CL_CPU =
            new MinerDescriptor(Currency.XMR, AbstractMinerExec.MinerType.CPU_X64).withName("XmrCl");
    public static final MinerDescriptor XMR_CL_GPU =
            new MinerDescriptor(Currency.XMR, AbstractMinerExec.MinerType.GPU_AMD).withName("XmrCl");

    /**
     * Also the search order of getDescriptorById, where the first match wins.
     */
    private final List<MinerDescriptor> descriptors = List.of(XMR_CL_CPU, XMR_CL_GPU);

    /**
     * The CPU miner always, the GPU miner when an AMD card is found.
     */
    public List<MinerDescriptor> getSuitableMiners() {
        List<MinerDescriptor> ret = new ArrayList<>();
        ret.add(XMR_CL_CPU);
        try {
            // A case-insensitive whole-word match: "AMD Radeon RX 580" and "ATI Technologies"
            // match, while a name like "Radeonic" does not, because \b needs a word boundary after
            // "radeon".
            if (SystemInfo.getGpuNames().stream().anyMatch(n -> n.matches("(?i).*\\b(amd|ati|radeon)\\b.*"))) {
                ret.add(XMR_CL_GPU);
            }
        } catch (UtilsException e) {
            logger.error("Unable to get GPUs", e);
        }
        return ret;
    }

    /**
     * The best stored CPU result and the best stored GPU result, where their hashrate is above 0.
     */
    public List<MinerDescriptor> getBestMiners() {
        MinerResult bestCpu = null;
        MinerResult bestGpu = null;
        for (MinerResult result : WorldManager.getInstance().getStorage().get().minerResults) {
            MinerDescriptor descr = getDescriptorById(result.minerId);
            // Skips results whose id matches no descriptor and results with a hashrate of 0 or
            // below.
            if (descr == null || result.hashrate <= 0) {
                continue;
            }
            if (descr.type.isCpu()) {
                // The comparison is strict, so among equal hashrates the first stored result wins;
                // e.g. CPU results of 120, 150 and 150 keep the first 150.
                bestCpu = bestCpu == null || result.hashrate > bestCpu.hashrate ? result : bestCpu;
            } else {
                bestGpu = bestGpu == null || result.hashrate > bestGpu.hashrate ? result : bestGpu;
            }
        }
        List<MinerDescriptor> ret = new ArrayList<>();
        // The list holds at most one CPU miner and one GPU miner, with the CPU miner first.
        if (bestCpu != null) ret.add(getDescriptorById(bestCpu.minerId));
        if (bestGpu != null) ret.add(getDescriptorById(bestGpu.minerId));
        return ret;
    }

    public AbstractMinerExec createMinerById(String minerId) {
        if (XMR_CL_CPU.getMinerId().equals(minerId)) {
            return new XmrClMiner(false);
        }
        if (XMR_CL_GPU.getMinerId().equals(minerId)) {
            return new XmrClMiner(true);
        }
        // An unknown id throws here, unlike getDescriptorById, which returns null.
        throw new IllegalArgumentException("Unknown miner: " + minerId);
    }

    /**
     * Null when the id is unknown.
     */
    public MinerDescriptor getDescriptorById(String minerId) {
        return descriptors.stream().filter(d -> d.getMinerId().equals(minerId)).findFirst().orElse(null);
    }
}
