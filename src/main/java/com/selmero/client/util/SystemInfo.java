/*
 * Lists the machine's graphics cards through the OSHI hardware layer, one "vendor name" string per
 * card, and turns any exception or linkage failure into a checked UtilsException.
 */
package com.selmero.client.util;

import java.util.List;
import java.util.stream.Collectors;

import oshi.hardware.GraphicsCard;

public class SystemInfo {

    /**
     * The graphics cards as "vendor name".
     */
    public static List<String> getGpuNames() throws UtilsException {
        try {
            List<GraphicsCard> cards = new oshi.SystemInfo().getHardware().getGraphicsCards();
            return cards.stream().map(c -> c.getVendor() + " " + c.getName()).collect(Collectors.toList());
        } catch (Exception | LinkageError e) {
            throw new UtilsException("Can't read graphics cards", e);
        }
    }
}
