package com.ai.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The library's settings, read once from config.properties beside this class.
 */
public class Config {
    private static final Config instance = new Config();
    private final Properties properties = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("config.properties cannot be read", e);
        }
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * @return the polling interval of diagnosis tests, in seconds
     */
    public int getDefaultPollingFrequency() {
        return Integer.parseInt(properties.getProperty("defaultPollingFrequency"));
    }
}
