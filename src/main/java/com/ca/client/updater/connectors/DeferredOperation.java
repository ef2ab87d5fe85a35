package com.ca.client.updater.connectors;

/** A file operation that could not be done during an update; it is carried out at the next start. */
public class DeferredOperation {

    private final OperationType type;
    private final String file;
    private final String destination;

    private DeferredOperation(OperationType type, String file, String destination) {
        this.type = type;
        this.file = file;
        this.destination = destination;
    }

    public static DeferredOperation delete(String file) {
        return new DeferredOperation(OperationType.DELETE, file, null);
    }

    public static DeferredOperation rename(String file, String destination) {
        return new DeferredOperation(OperationType.RENAME, file, destination);
    }

    public OperationType getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public String getDestination() {
        return destination;
    }
}
