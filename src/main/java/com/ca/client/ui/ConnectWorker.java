/*
 * The background step compares the server's version info and file list with the local installation
 * and builds an UpdateState. done() then runs on the event thread and takes one of three paths: it
 * reports a failure, moves to the update request page, or records the address and shows the
 * client. The dialog is reached through the callbacks object, and done() stores the state in the
 * dialog's updateState for later pages to read.
 */
package com.ca.client.ui;

import com.ca.client.ui.panels.UpdateRequestPanel;
import com.ca.client.updater.ConnectorContext;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.ManagedFile;
import com.ca.client.updater.UpdateState;
import com.ca.client.updater.version.Version;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Reads the server's version and file list and compares them with the installation; then offers
 * the update, or goes on to the client when nothing differs or updates are disabled.
 */
class ConnectWorker extends SwingWorker<UpdateState, Void> {

    private final LauncherDialogCallbacks callbacks;

    ConnectWorker(LauncherDialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected UpdateState doInBackground() throws Exception {
        FileSystemInstallationConnector installation = FileSystemInstallationConnector.getInstance();
        // The first line of the version info is the server version; the remaining lines are joined
        // below as the version text.
        List<String> versionInfo = callbacks.connector.getVersionInfo();
        List<ManagedFile> serverFiles = callbacks.connector.getFiles();
        List<ManagedFile> changedFiles = new ArrayList<>();
        Set<String> serverNames = new HashSet<>();
        for (ManagedFile file : serverFiles) {
            serverNames.add(file.getName());
            InputStream installed = installation.openFile(file.getName());
            // A file counts as changed when it is not installed (openFile gave null) or when its
            // local checksum differs from the server's.
            if (installed == null || !new ConnectorContext().checksum(installed).equals(file.getChecksum())) {
                changedFiles.add(file);
            }
        }
        List<String> droppedFiles = new ArrayList<>();
        // A file is dropped only when the cache metadata marks it installed, the server no longer
        // lists it, and it still exists under the root.
        for (Object entry : installation.readCacheMeta()) {
            ManagedFile file = (ManagedFile) entry;
            if (file.isInstalled() && !serverNames.contains(file.getName())
                    && new File(installation.getRoot(), file.getName()).exists()) {
                droppedFiles.add(file.getName());
            }
        }
        // An empty version info makes get(0) throw, and done() then reports that as a connection
        // failure.
        return new UpdateState(FileSystemInstallationConnector.getVersion(), Version.parse(versionInfo.get(0)),
                String.join("\n", versionInfo.subList(1, versionInfo.size())), serverFiles, changedFiles, droppedFiles);
    }

    @Override
    protected void done() {
        LauncherXsuiteDialog dialog = callbacks.dialog;
        try {
            dialog.updateState = get();
        } catch (InterruptedException | ExecutionException e) {
            // get() wraps the background exception in ExecutionException, so its cause carries the
            // real error; an interrupt has no cause and is used itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LauncherXsuiteDialog.LOG.info("Connecting to " + dialog.serverUrl + " failed", cause);
            // A certificate problem anywhere in the cause chain gets its own message; any other
            // error shows its message text.
            dialog.showMessage(isCertificateError(cause)
                    ? Messages.getInstance().getMessage("CERTIFICATE_ERROR", cause.toString())
                    : Messages.getInstance().getMessage("UPDATE_ERROR", cause.getMessage()), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // With updates disabled the client is shown even if files differ; only this branch adds
        // the address to the recent ones.
        if (dialog.updateState.differs() && FileSystemInstallationConnector.getInstance().isUpdateEnabled()) {
            callbacks.setPanel(new UpdateRequestPanel(callbacks, callbacks));
        } else {
            dialog.settings.addRecentAddress(UrlParser.format(dialog.serverUrl));
            callbacks.onBrowserShown();
        }
    }

    private static boolean isCertificateError(Throwable error) {
        // Walks the whole cause chain, so an SSL exception that wraps a CertificateException still
        // counts.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }
}
