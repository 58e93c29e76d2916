package net.syralia.util;

/**
 * Marks the classes that read their settings through PropertiesManager.
 */
public interface PropertyConstants {
}
