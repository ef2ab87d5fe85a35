package com.ca.client.updater.connectors;

/** The installation is locked by another instance, which listens on {@link #getPort()} (-1 when unknown). */
public class InstanceConflictException extends Exception {

    private final int port;

    public InstanceConflictException(String message, int port) {
        super(message);
        this.port = port;
    }

    public InstanceConflictException(String message, Throwable cause, int port) {
        super(message, cause);
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
