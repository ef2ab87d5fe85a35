/*
 * Detects macOS by the prefix Mac of the JVM's os.name property.
 */
package com.ca.client.ui;

public class PlatformUtils {

    public static boolean isMacOs() {
        return System.getProperty("os.name").startsWith("Mac");
    }
}
