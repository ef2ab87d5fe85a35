/*
 * Picks a free loopback port by binding port 0 and closing the socket, then locks the installation
 * under that port for the caller to serve on.
 */
package com.ca.client.updater;

import com.ca.client.updater.connectors.InstanceConflictException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class InstanceManagerImpl implements InstanceManager {

    @Override
    public int start() throws InstanceConflictException, IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        FileSystemInstallationConnector.getInstance().lockInstallation(port);
        return port;
    }
}
