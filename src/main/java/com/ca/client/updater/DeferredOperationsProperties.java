package com.ca.client.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The deferred operations file of a client root: "size", then "operation.N" (delete or rename) with
 * "operation.N.file" and "operation.N.destination", paths relative to the root.
 */
public class DeferredOperationsProperties extends Properties {

    private final transient InstallationConnector connector;

    public DeferredOperationsProperties(InstallationConnector connector) {
        this.connector = connector;
    }

    /** Carries out the saved operations, then removes the file. */
    public void carryOut() throws IOException {
        File root = connector.getRoot();
        try (InputStream in = new FileInputStream(new File(root, FileSystemInstallationConnector.DEFERRED_OPERATIONS_FILE_NAME))) {
            load(in);
        }
        int size = Integer.parseInt(getProperty("size", "0"));
        for (int i = 0; i < size; i++) {
            String prefix = "operation." + i;
            File file = new File(root, getProperty(prefix + ".file"));
            if ("delete".equals(getProperty(prefix))) {
                file.delete();
            } else {
                File destination = new File(root, getProperty(prefix + ".destination"));
                destination.getParentFile().mkdirs();
                file.renameTo(destination);
            }
        }
        connector.clearDeferredOperations();
    }
}
