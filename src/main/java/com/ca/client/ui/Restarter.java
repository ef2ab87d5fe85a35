package com.ca.client.ui;

import com.ca.CommandLine;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.ProcessLauncher;
import com.ca.client.updater.RestartBlockedException;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/** Starts the client again with the instance's command line and ends this instance. */
class Restarter {

    private final LauncherXsuiteDialog dialog;
    private boolean blocked;

    /** Where the client starts from: its launch folder, or the new instance folder of an update. */
    File launchDir = FileSystemInstallationConnector.getLaunchDir();

    Restarter(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** With autoConnect the new client connects to the current server address at once. */
    void restart(boolean autoConnect) throws RestartBlockedException {
        if (blocked) {
            throw new RestartBlockedException();
        }
        try {
            CommandLine commandLine = new CommandLine(dialog.instance.getArgs().toArray());
            commandLine.setAddress(autoConnect && dialog.serverUrl != null ? UrlParser.format(dialog.serverUrl) : null);
            FileSystemInstallationConnector.getInstance().unlockInstallation();
            ProcessLauncher.launch(commandLine.toArray(), launchDir);
            dialog.instance.stop();
        } catch (IOException e) {
            LauncherXsuiteDialog.LOG.error("Restart failed", e);
            dialog.showMessage(Messages.getInstance().getMessage("UPDATE_ERROR", e.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
    }
}
