/*
 * Runs the update on a background thread, using the UpdateState that the connect step left on the
 * dialog. The installation's download code reports byte progress back through this worker's
 * IterableActionListener methods. If the client is already shown, the worker builds a new instance
 * folder; otherwise it replaces files in place and keeps the replaced ones in the cache. Both
 * paths set permissions, write the version file into the chosen root and point the restarter
 * there. done() then restarts with auto-connect or shows the error.
 */
package com.ca.client.ui;

import com.ca.client.updater.ClientState;
import com.ca.client.updater.ConnectorContext;
import com.ca.client.updater.FileEntry;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.IterableActionListener;
import com.ca.client.updater.ManagedFile;
import com.ca.client.updater.UpdateState;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Brings the installation to the server's version: first every changed file into the cache (a
 * cached copy or a checked download), so that a failure leaves the installed files as they were;
 * then it installs them, removes the dropped files, and writes the version; then it restarts.
 * While this instance already shows the client, the update goes into a new instance folder.
 */
class UpdateWorker extends SwingWorker<Void, Void> implements IterableActionListener {

    private final LauncherDialogCallbacks callbacks;
    private long totalBytes;
    private long doneBytes;

    UpdateWorker(LauncherDialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected Void doInBackground() throws Exception {
        LauncherXsuiteDialog dialog = callbacks.dialog;
        UpdateState state = dialog.updateState;
        FileSystemInstallationConnector installation = FileSystemInstallationConnector.getInstance();
        for (ManagedFile file : state.getChangedFiles()) {
            // The sizes from the changed files' checksums add up to the total that item() divides
            // by; cached files also report their size, so progress can reach 100.
            totalBytes += file.getChecksum().size;
        }
        Collection<FileEntry> cachedFiles = installation.listCachedFiles();
        List<FileEntry> fetched = new ArrayList<>();
        // Each entry pairs the server's file description with the path of its cached copy or of
        // its download.
        for (ManagedFile file : state.getChangedFiles()) {
            fetched.add(new FileEntry(file, cachedOrDownloaded(file, cachedFiles, installation)));
        }

        File root = installation.getRoot();
        // While the client is shown the current root is left as it is; the new folder gets the
        // unchanged server files copied by name, plus the fetched ones.
        if (dialog.instance.getState() == ClientState.BROWSER_SHOWN) {
            root = installation.createInstanceDirectory();
            for (ManagedFile file : state.getServerFiles()) {
                if (!state.getChangedFiles().contains(file)) {
                    installation.copyFile(new FileEntry(file, file.getName()), root);
                }
            }
            for (FileEntry entry : fetched) {
                installation.copyFile(entry, root);
            }
        } else {
            for (FileEntry entry : fetched) {
                String name = entry.getFile().getName();
                // The installed copy is checksummed and moved into the cache before the new file
                // takes its place, so a later cachedOrDownloaded can find it by name and checksum.
                InputStream installed = installation.openFile(name);
                if (installed != null) {
                    ManagedFile old = new ManagedFile(name, new ConnectorContext().checksum(installed), false);
                    installation.moveToCache(new FileEntry(old, name));
                }
                installation.moveWithinRoot(entry);
                // For a file under a runtime- folder, the top folder name is passed on; for
                // example, runtime-x/bin/java gives runtime-x.
                if (name.startsWith("runtime-")) {
                    installation.replaceJreReferences(name.split("/")[0]);
                }
            }
            for (String name : state.getDroppedFiles()) {
                installation.deleteFile(name);
            }
            // The new metadata lists every server file plus everything now cached, including the
            // copies just moved there.
            List<ManagedFile> entries = new ArrayList<>(state.getServerFiles());
            for (FileEntry cached : installation.listCachedFiles()) {
                entries.add(cached.getFile());
            }
            installation.writeCacheMeta(entries);
            if (installation.hasDeferredOperations()) {
                installation.saveDeferredOperations();
            }
        }
        // Permissions are applied in the chosen root, which is either the new instance folder or
        // the current one.
        for (ManagedFile file : state.getServerFiles()) {
            installation.applyPermissionsIn(file, root);
        }
        Files.writeString(new File(root, FileSystemInstallationConnector.VERSION_FILE_NAME).toPath(),
                state.getServerVersion().toString(), StandardCharsets.UTF_8);
        // The restart then starts from root, which is the new instance folder when one was made.
        dialog.restarter.launchDir = root;
        return null;
    }

    private String cachedOrDownloaded(ManagedFile file, Collection<FileEntry> cachedFiles,
            FileSystemInstallationConnector installation) throws Exception {
        for (FileEntry cached : cachedFiles) {
            // A cached copy is reused only when both name and checksum match, and its whole size
            // counts toward progress at once.
            if (cached.getFile().getName().equals(file.getName()) && cached.getFile().getChecksum().equals(file.getChecksum())) {
                item((int) file.getChecksum().size);
                return cached.getPath();
            }
        }
        try (InputStream in = callbacks.connector.openFile(file.getName())) {
            // This worker is passed as the listener, so the download's item, success and fail
            // calls drive progress and logging; the returned path becomes the entry's path.
            return installation.replaceFile(file, in, this);
        }
    }

    @Override
    public void item(int count) {
        doneBytes += count;
        // Progress is a percentage capped at 100 and is 100 when there is nothing to fetch; for
        // example, 30 of 120 bytes gives 25.
        setProgress(totalBytes == 0 ? 100 : (int) Math.min(100, 100 * doneBytes / totalBytes));
    }

    @Override
    public void success(String name) {
        LauncherXsuiteDialog.LOG.info("Downloaded " + name);
    }

    @Override
    public void fail(Exception e) {
        LauncherXsuiteDialog.LOG.warn("Download failed: " + e.getMessage());
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException e) {
            // The worker's exception arrives wrapped in ExecutionException; its cause supplies the
            // message shown to the user.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LauncherXsuiteDialog.LOG.error("Update failed", cause);
            callbacks.showError(Messages.getInstance().getMessage("UPDATE_ERROR", cause.getMessage()));
            return;
        }
        // Only a successful update reaches the restart, which uses auto-connect.
        callbacks.restart(true);
    }
}
