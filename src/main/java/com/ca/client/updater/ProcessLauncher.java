package com.ca.client.updater;

import java.io.File;
import java.io.IOException;

/** Starts a client process with the given folder as its working folder and client root. */
public class ProcessLauncher {

    public static Process launch(String[] commandLine, File clientRoot) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(clientRoot).inheritIO();
        builder.environment().put("CLIENT_ROOT", clientRoot.getAbsolutePath());
        return builder.start();
    }
}
