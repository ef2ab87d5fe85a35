package com.ca.client.ui;

/** Guard of the native helper, which exists for macOS only. */
public class at {

    public static boolean b() {
        return PlatformUtils.isMacOs();
    }
}
