package com.ca.client.updater;

/** A managed file and the path, relative to the client root, where its content lies now. */
public class FileEntry {

    private final ManagedFile file;
    private final String path;

    public FileEntry(ManagedFile file, String path) {
        this.file = file;
        this.path = path;
    }

    public ManagedFile getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }
}
