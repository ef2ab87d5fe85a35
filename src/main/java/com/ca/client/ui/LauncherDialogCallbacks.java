/*
 * Implements the panel Callbacks by reading and writing the LauncherXsuiteDialog's fields directly
 * (currentPanel, serverUrl, settings, updateState, instance, restarter) and by delegating to its
 * methods. connect parses the entered address, builds a CertTrustManager and an
 * HttpServerConnector, then hands the work to a ConnectWorker; approveUpdate starts an
 * UpdateWorker the same way. Calls on dialog.instance can throw RemoteException, which is printed
 * or logged, and the getters then return null. getTrustManager reads connector, so it needs an
 * earlier connect call that got past creating the connector.
 */
package com.ca.client.ui;

import com.ca.CommandLine;
import com.ca.client.security.CertTrustManager;
import com.ca.client.security.SessionIds;
import com.ca.client.ui.panels.Callbacks;
import com.ca.client.ui.panels.RequestPanel;
import com.ca.client.updater.ClientState;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.ProcessLauncher;
import com.ca.client.updater.RestartBlockedException;
import com.ca.client.updater.UpdateState;
import com.ca.client.updater.connectors.HttpServerConnector;
import com.ca.client.updater.version.Version;
import com.ca.client.proxy.pac.PacProxySelector;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

class LauncherDialogCallbacks implements Callbacks {

    /**
     * Connector to the server at the entered address.
     *
     */
    HttpServerConnector connector;

    final LauncherXsuiteDialog dialog;

    LauncherDialogCallbacks(LauncherXsuiteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void setPanel(RequestPanel panel) {
        // Stored before showing so that reshowDialog later reloads this same panel.
        dialog.currentPanel = panel;
        dialog.showPanel(panel);
    }

    @Override
    public void setRestartBlocked(boolean blocked) {
        dialog.setRestartBlocked(blocked);
    }

    @Override
    public String[] getItems() {
        return dialog.settings.getRecentAddresses().toArray(new String[dialog.settings.getRecentAddresses().size()]);
    }

    @Override
    public UpdateState getUpdateState() {
        return dialog.updateState;
    }

    @Override
    public void connect(String url, String clientTypeValue) {
        try {
            // serverUrl is assigned first and keeps the new value even if a later step throws;
            // restoreAddress reads it afterwards.
            dialog.serverUrl = UrlParser.parse(url);
            dialog.settings.setClientType(clientTypeValue);
            String sessionId = SessionIds.get();
            CertTrustManager trustManager = new CertTrustManager(dialog, UrlParser.format(dialog.serverUrl),
                    sessionId != null ? new File(FileSystemInstallationConnector.getInstallationDir(), sessionId) : null);
            connector = new HttpServerConnector(dialog.serverUrl, new PacProxySelector(), trustManager,
                    FileSystemInstallationConnector.getVersion());
            // Only reached when every step above succeeded; on any caught exception the user sees
            // an error message and no worker runs.
            new ConnectWorker(this).execute();
        } catch (InvalidAddressException e) {
            LauncherXsuiteDialog.LOG.info("Invalid Address: " + e);
            dialog.showMessage(e.getMessage(), JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            LauncherXsuiteDialog.LOG.info("", e);
            String message = Messages.getInstance().getMessage("CERTIFICATE_ERROR", e.toString());
            dialog.showMessage(message, JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            LauncherXsuiteDialog.LOG.info("", e);
            dialog.showMessage(Messages.getInstance().getMessage("UPDATE_ERROR", e.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void approveUpdate() {
        LauncherXsuiteDialog.LOG.trace("Update approved");
        new UpdateWorker(this).execute();
    }

    @Override
    public Window getWindow() {
        return dialog;
    }

    @Override
    public void showError(String msg) {
        dialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void onBrowserShown() {
        try {
            dialog.instance.setState(ClientState.BROWSER_SHOWN);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        dialog.onBrowserShown();
    }

    @Override
    public String getClientType() {
        // Falls back to WEB when no client type has been stored in the settings.
        return dialog.settings.getClientType() == null ? "WEB" : dialog.settings.getClientType();
    }

    @Override
    public void restart(boolean autoConnect) {
        LauncherXsuiteDialog.LOG.trace("Restart approved. autoConnect = " + autoConnect);

        try {
            // A blocked restart is reported to the user as an error message instead of
            // propagating.
            dialog.restarter.restart(autoConnect);
        } catch (RestartBlockedException restartBlocked) {
            dialog.showMessage(Messages.getInstance().getMessage("RESTART_BLOCKED"), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void reshowDialog(String message) {
        LauncherXsuiteDialog.LOG.info("Reshowing Launcher dialog with message " + message);
        // The panel reloads its data before the dialog becomes visible again; a null message
        // reshows the dialog without an error dialog.
        dialog.currentPanel.load();

        dialog.reshow();
        if (message != null) {
            dialog.showMessage(message, JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public String getArgs() {
        try {
            return dialog.instance.getArgs().getAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CertTrustManager getTrustManager() {
        return connector.getTrustManager();
    }

    @Override
    public void stopInstance() {
        try {
            dialog.instance.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openNewClient(String url) {
        try {
            File exec = new File(this.dialog.instance.getArgs().getExecutable());
            // The new client uses the executable name of the running instance, resolved in the
            // launch directory, and is started with only the given address set.
            String path = FileSystemInstallationConnector.getLaunchDir() + File.separator + exec.getName();
            CommandLine cmd = new CommandLine(new String[] { path });

            cmd.setAddress(url);
            String[] cl = cmd.toArray();
            // macOS application bundles are started through "open"
            if (cl[0].endsWith(".app")) {
                List<String> list = new ArrayList<String>();
                list.add("/usr/bin/open");
                list.add("-n");
                list.add(cl[0]);
                list.add("--args");
                // Arguments after the first are moved behind --args, e.g. ["X.app", "a", "b"]
                // becomes ["/usr/bin/open", "-n", "X.app", "--args", "a", "b"], where -n asks open
                // for a new application instance.
                for (int i = 1; i < cl.length; ++i) {
                    list.add(cl[i]);
                }
                cl = list.toArray(new String[list.size()]);
            }
            ProcessLauncher.launch(cl, FileSystemInstallationConnector.getInstallationDir());
        } catch (Exception e) {
            LauncherXsuiteDialog.LOG.error("Error opening new PAM client for " + url, e);
        }
    }

    @Override
    public Version getVersion() {
        return FileSystemInstallationConnector.getVersion();
    }

    @Override
    public void hideDialog() {
        dialog.showLauncher(false);
    }

    @Override
    public void restoreAddress() {
        // Writes the entered address into settings only when one was entered and it differs from
        // the running instance's address; a null from getArgs after a RemoteException also counts
        // as different.
        if (dialog.serverUrl == null) {
            return;
        }
        String currentAddress = getArgs();
        String origAddress = UrlParser.format(dialog.serverUrl);
        if (currentAddress != null && currentAddress.equals(origAddress)) {
            return;
        }

        dialog.settings.setAddress(origAddress);
    }

    /**
     * Logs the error with its cause and shows the same text to the user.
     */
    private void reportError(final String error, Throwable e) {
        LauncherXsuiteDialog.LOG.error(error, e);

        dialog.showMessage(error, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public CommandLine getLauncherArgs() {
        try {
            // Returns null when the remote call fails, so callers must handle a missing command
            // line.
            return dialog.instance.getArgs();
        } catch (RemoteException e) {
            LauncherXsuiteDialog.LOG.error("", e);
            return null;
        }
    }
}
