package com.ca.client.updater;

import java.util.List;

/** The cache metadata of one client root: its installed files and its cached copies. */
public class CacheMetaDocument {

    private final String root;
    private final List<ManagedFile> entries;

    public CacheMetaDocument(InstallationConnector connector, List<ManagedFile> entries) {
        this.root = connector.getRelativeRootPath();
        this.entries = entries;
    }

    public String getRoot() {
        return root;
    }

    public List<ManagedFile> getEntries() {
        return entries;
    }
}
