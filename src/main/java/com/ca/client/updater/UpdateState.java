package com.ca.client.updater;

import com.ca.client.updater.version.Version;

import java.util.List;

/** What a connect found: both versions, the server's description and files, and how the installation differs. */
public class UpdateState {

    private final Version currentVersion;
    private final Version serverVersion;
    private final String description;
    private final List<ManagedFile> serverFiles;
    private final List<ManagedFile> changedFiles;
    private final List<String> droppedFiles;

    public UpdateState(Version currentVersion, Version serverVersion, String description, List<ManagedFile> serverFiles,
            List<ManagedFile> changedFiles, List<String> droppedFiles) {
        this.currentVersion = currentVersion;
        this.serverVersion = serverVersion;
        this.description = description;
        this.serverFiles = serverFiles;
        this.changedFiles = changedFiles;
        this.droppedFiles = droppedFiles;
    }

    public Version getCurrentVersion() {
        return currentVersion;
    }

    public Version getServerVersion() {
        return serverVersion;
    }

    public String getDescription() {
        return description;
    }

    public List<ManagedFile> getServerFiles() {
        return serverFiles;
    }

    /** Server files that are missing from the installation or have other content. */
    public List<ManagedFile> getChangedFiles() {
        return changedFiles;
    }

    /** Files installed by an earlier update that the server no longer lists. */
    public List<String> getDroppedFiles() {
        return droppedFiles;
    }

    public boolean differs() {
        return currentVersion.compareTo(serverVersion) != 0 || !changedFiles.isEmpty() || !droppedFiles.isEmpty();
    }
}
