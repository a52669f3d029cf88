/*
 * Loads client.properties from the classpath root once, into the single INST instance. Each getter
 * reads its key through get on every call, so a "selmero." system property set later still takes
 * effect. The numeric getters throw when a value is missing or malformed. isDevelop reads a
 * missing value as false.
 */
package com.selmero.client.config;

import com.selmero.common.model.Currency;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The client's settings from client.properties; each can be overridden by the system property
 * "selmero." + its key, e.g. -Dselmero.userDir=/tmp/user.
 */
public class Config {
    public static final Config INST = new Config();

    private final Properties props = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("/client.properties")) {
            props.load(in);
        } catch (IOException e) {
            // INST is built in a static field, so a read failure here makes initialization of
            // Config itself fail.
            throw new IllegalStateException("Can't read client.properties", e);
        }
    }

    private String get(String key) {
        // The system property is looked up first, and the file value is only its default. When
        // neither is set the result is null.
        return System.getProperty("selmero." + key, props.getProperty(key));
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(get("locale"));
    }

    public boolean isDevelop() {
        return Boolean.parseBoolean(get("develop"));
    }

    public int getXmrPortOffset() {
        return Integer.parseInt(get("xmrPortOffset"));
    }

    public int getEthPortOffset() {
        return Integer.parseInt(get("ethPortOffset"));
    }

    public Currency getNativeCurrency() {
        return Currency.valueOf(get("nativeCurrency"));
    }

    /**
     * Holds config.json; created when missing.
     */
    public File getUserDir() {
        // Each "~" in the value is replaced, not only a leading one; e.g. "~/.selmero" with home
        // /home/u becomes /home/u/.selmero. The directory is created on each call if it is
        // missing.
        File dir = new File(get("userDir").replace("~", System.getProperty("user.home")));
        dir.mkdirs();
        return dir;
    }

    /**
     * The service addresses a new config starts with.
     */
    public List<String> getInitialProxies() {
        // The value is split at commas without trimming, so "a, b" gives "a" and " b".
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(get("proxies").split(","));
    }

    public File getMinersDir() {
        return new File(get("minersDir"));
    }
}
