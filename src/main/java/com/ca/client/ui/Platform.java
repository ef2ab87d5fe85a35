/*
 * Detects Linux by the prefix of the JVM's os.name property.
 */
package com.ca.client.ui;

public class Platform {

    public static boolean isLinux() {
        return System.getProperty("os.name").startsWith("Linux");
    }
}
