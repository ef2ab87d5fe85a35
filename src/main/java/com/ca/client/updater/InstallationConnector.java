package com.ca.client.updater;

import com.ca.client.updater.connectors.InstanceConflictException;
import com.ca.client.updater.model.ClientVersion;
import com.ca.client.updater.model.UpdateItem;
import com.ca.client.updater.model.cachemeta.CacheMetaException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/** File operations of an update on one client installation; paths are relative to its root. */
public interface InstallationConnector {

    ClientVersion detectVersion();

    /** Opens an installed file, or returns null when it does not exist. */
    InputStream openFile(String path);

    /** Stores the content in the cache after checking checksum and size; returns its path. */
    String replaceFile(UpdateItem file, InputStream in, IterableActionListener progressListener);

    void applyPermissions(UpdateItem file);

    void applyPermissionsIn(UpdateItem file, File root);

    String moveToCache(FileEntry fileEntry);

    String moveWithinRoot(FileEntry fileEntry);

    Collection<FileEntry> listCachedFiles();

    List<ManagedFile> readCacheMeta() throws CacheMetaException;

    void writeCacheMeta(List<ManagedFile> entries) throws CacheMetaException;

    boolean deleteFile(String path);

    long getFreeSpace();

    File getRoot();

    String getRelativeRootPath();

    String toRelativePath(File file);

    void clearDeferredOperations();

    boolean hasDeferredOperations();

    void saveDeferredOperations();

    boolean deferredOperationsExist();

    void lockInstallation(int port) throws InstanceConflictException;

    boolean isInstallationLocked();

    void copyFile(FileEntry source, File targetRoot);

    File createInstanceDirectory();

    void cleanOldInstances(CacheCleanupPolicy policy);

    void replaceJreReferences(String jreName);

    void unlockInstallation();

    boolean isUpdateEnabled();
}
