package com.ca;

import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.updater.CacheCleanupPolicy;
import com.ca.client.updater.ConnectorContext;
import com.ca.client.updater.DeferredOperationsProperties;
import com.ca.client.updater.FileSystemInstallationConnector;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sets up the installation of CLIENT_ROOT (or of the code's folder) before anything else runs. */
public class Bootstrap {

    private static final Logger LOG = LoggerFactory.getLogger(Bootstrap.class);

    /** Secondary instance folders unused for this many days are removed at start. */
    private static final int SECONDARY_INSTANCE_MAX_AGE_DAYS = 7;

    public static void init() {
        FileSystemInstallationConnector connector = FileSystemInstallationConnector
                .initializeForClientRoot(new ConnectorContext(), new PacConfig());
        if (connector.deferredOperationsExist()) {
            try {
                new DeferredOperationsProperties(connector).carryOut();
            } catch (IOException e) {
                LOG.error("Deferred file operations failed", e);
            }
        }
        connector.cleanOldInstances(new CacheCleanupPolicy(true, SECONDARY_INSTANCE_MAX_AGE_DAYS));
        FileSystemInstallationConnector.clearWebCache();
    }
}
