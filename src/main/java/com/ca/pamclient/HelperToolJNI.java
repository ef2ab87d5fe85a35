/*
 * Declares static native methods for installing a helper tool, file operations, loopback aliases
 * and restarting a program. The static initializer loads the helpertooljni library only when
 * at.b() is true and the class path contains updater__V; otherwise any native call throws
 * UnsatisfiedLinkError.
 */
package com.ca.pamclient;

import com.ca.client.ui.at;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperToolJNI{

    private static final Logger LOG = LoggerFactory.getLogger(HelperToolJNI.class);
    /**
     * Set to 0 by the static initializer; no code in this class reads it.
     */
    public static int result;
    
    public native static void installHelperTool(String source);
    public native static void mkdir(String folder);
    public native static void createNewFile(String file);
    public native static void setFilePermissions(String folder, String permissions);
    public native static void copy(String sourceFile, String destination);
    public native static void remove(String destination);
    public native static void rename(String sourceFile, String destination);
    public native static void addLoopbackAliases(String[] args);
    public native static void removeLoopbackAliases(String[] args);
    public native static void restart(String programPath, String[] argv);

    static {
        System.out.println(System.getProperty("java.library.path"));    
        // Load C library, but only if running from updater
        if (at.b() && System.getProperty("java.class.path").contains("updater__V")) {
            // Searches java.library.path, the path printed above, for the platform-mapped name,
            // such as libhelpertooljni.so on Linux.
            System.loadLibrary("helpertooljni");
        }
        HelperToolJNI.result = 0;
    }
}
