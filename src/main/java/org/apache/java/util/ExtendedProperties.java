/*
 * Properties read from a file ("key=value" or "key: value" lines, '#' for comments).
 */
package org.apache.java.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties of a configuration file.
 *
 */
public class ExtendedProperties extends Properties {

    /**
     * Empty properties.
     */
    public ExtendedProperties() {
    }

    /**
     * @param file the file to read
     */
    public ExtendedProperties(String file) throws IOException {
	try (FileInputStream in = new FileInputStream(file)) {
	    load(in);
	}
    }
}
