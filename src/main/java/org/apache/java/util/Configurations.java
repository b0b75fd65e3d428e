/*
 * Typed reads of configuration properties, each with a default for an absent key.
 */
package org.apache.java.util;

/**
 * Configuration values.
 *
 */
public class Configurations {

    /**
     * The properties read.
     */
    private ExtendedProperties properties;

    public Configurations(ExtendedProperties properties) {
	this.properties = properties;
    }

    /**
     * @return the value of key, or defaultValue when it is absent
     */
    public String getString(String key, String defaultValue) {
	String value = properties.getProperty(key);
	return value == null ? defaultValue : value.trim();
    }

    /**
     * @return the value of key as a number, or defaultValue when it is absent
     */
    public long getLong(String key, long defaultValue) {
	String value = getString(key, null);
	return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * @return true when key is "true" in any case, or defaultValue when it is absent
     */
    public boolean getBoolean(String key, boolean defaultValue) {
	String value = getString(key, null);
	return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }
}
