/*
 * Compares dotted versions part by part and pads the shorter one with zeros, so 3.4 equals 3.4.0.
 * toString prints the parts back, or "unknown" when there are none.
 */
package com.ca.client.updater.version;

import java.io.Serializable;

/** Dotted version number such as 3.4.0; missing parts compare as 0. */
public class Version implements Comparable<Version>, Serializable {

    private final int[] parts;

    public Version(int[] parts) {
        // Cloned here and in getParts, so no caller can change a version's parts after
        // construction.
        this.parts = parts.clone();
    }

    /** Parses "3.4.0"; throws IllegalArgumentException for anything else. */
    public static Version parse(String text) {
        // " 3.4.0 " gives [3, 4, 0]; "3.-1" parses -1 and is rejected below, while "3.a" fails in
        // parseInt with a NumberFormatException, itself an IllegalArgumentException.
        String[] items = text.trim().split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i]);
            if (parts[i] < 0) {
                throw new IllegalArgumentException("Invalid version " + text);
            }
        }
        return new Version(parts);
    }

    public int[] getParts() {
        return parts.clone();
    }

    public boolean isNewerThan(Version other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Version other) {
        // For 3.4 against 3.4.1: 3 equals 3 and 4 equals 4, then the missing part counts as 0
        // against 1, giving -1.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        if (parts.length == 0) {
            return "unknown";
        }
        StringBuilder result = new StringBuilder().append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            result.append('.').append(parts[i]);
        }
        return result.toString();
    }
}
