/*
 * Carries a file's name, size and hash, and whether it is installed in the root rather than kept
 * as a cached copy. The attribute map starts empty and is mutable, so callers such as the server
 * listing put a chmod value into it directly.
 */
package com.ca.client.updater;

import com.ca.client.updater.model.FileChecksum;
import com.ca.client.updater.model.UpdateItem;

import java.util.HashMap;
import java.util.Map;

/** A client file: installed in the client root, or a copy kept in the cache. */
public class ManagedFile implements UpdateItem {

    private final String name;
    private final FileChecksum checksum;
    private final boolean installed;
    private final Map<String, String> attributes = new HashMap<>();

    public ManagedFile(String name, FileChecksum checksum, boolean installed) {
        this.name = name;
        this.checksum = checksum;
        this.installed = installed;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FileChecksum getChecksum() {
        return checksum;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public boolean isInstalled() {
        return installed;
    }
}
