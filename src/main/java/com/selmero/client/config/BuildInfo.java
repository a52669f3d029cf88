package com.selmero.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version, time and commit of this build, written into build.properties by the build.
 */
public class BuildInfo {
    public static final String version;
    public static final String buildTime;
    public static final String buildHash;

    static {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("build.properties")) {
            props.load(in);
        } catch (IOException | NullPointerException e) {
            // an unbuilt checkout has no build.properties
        }
        version = props.getProperty("version", "dev");
        buildTime = props.getProperty("buildTime", "");
        buildHash = props.getProperty("buildHash", "");
    }
}
