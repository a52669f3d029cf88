/*
 * Stand-in for the installer runtime's variables API, not the real one: the variables are the
 * system properties "install4j.var.<name>".
 */
package com.install4j.api.launcher;

import java.util.HashMap;
import java.util.Map;

public class Variables {
    private static final String PREFIX = "install4j.var.";

    public static Map<String, Object> getInstallerVariables() {
        Map<String, Object> vars = new HashMap<>();
        System.getProperties().stringPropertyNames().stream()
                .filter(n -> n.startsWith(PREFIX))
                .forEach(n -> vars.put(n.substring(PREFIX.length()), System.getProperty(n)));
        return vars;
    }

    public static Object getInstallerVariable(String name) {
        return System.getProperty(PREFIX + name);
    }
}
