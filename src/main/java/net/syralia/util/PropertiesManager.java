package net.syralia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the settings of the server, read once from one properties file: the file named by the
 * system property "syralia.properties", or "syralia.properties" in the working directory. A
 * missing file leaves every key unset, so callers fall back to their defaults.
 */
public class PropertiesManager {

    private static final String FILE_PROP = "syralia.properties";

    private static PropertiesManager instance = null;

    private Properties properties = new Properties();

    private PropertiesManager() {
        String file = System.getProperty(FILE_PROP, FILE_PROP);
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            System.err.println("PropertiesManager: no settings read from " + file + ": " + e.getMessage());
        }
    }

    public static synchronized PropertiesManager getInstance() {
        if (instance == null) {
            instance = new PropertiesManager();
        }
        return instance;
    }

    /**
     * @return the trimmed value of key, or null when it is not set.
     */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    public String getProperty(String key, String def) {
        String value = getProperty(key);
        return value == null ? def : value;
    }

    /**
     * @return the value of key as an int, or def when it is not set.
     * @throws NumberFormatException when the value is set but is not a number.
     */
    public int getNumericProperty(String key, int def) {
        String value = getProperty(key);
        return value == null ? def : Integer.parseInt(value);
    }
}
