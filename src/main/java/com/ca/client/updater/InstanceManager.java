package com.ca.client.updater;

import com.ca.client.updater.connectors.InstanceConflictException;

import java.io.IOException;

public interface InstanceManager {

    /** Locks the installation for this process and returns the port to serve it on. */
    int start() throws InstanceConflictException, IOException;
}
