package com.ca.client.ui;

import com.ca.client.ui.panels.AddressPanel;
import com.ca.client.ui.panels.RequestPanel;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.Instance;
import com.ca.client.updater.UpdateState;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher window of an instance: it asks for a server address, offers the update that the
 * server requires and restarts the client. Its panels reach it through {@link LauncherDialogCallbacks}.
 */
public class LauncherXsuiteDialog extends JDialog {

    static final Logger LOG = LoggerFactory.getLogger(LauncherXsuiteDialog.class);

    /** Settings file in the installation folder, kept across starts. */
    private static final String SETTINGS_FILE_NAME = "launcher.properties";

    RequestPanel currentPanel;
    URI serverUrl;
    final Settings settings = new Settings(new File(FileSystemInstallationConnector.getInstallationDir(), SETTINGS_FILE_NAME));
    UpdateState updateState;
    final Instance instance;
    final Restarter restarter = new Restarter(this);
    private final LauncherDialogCallbacks callbacks = new LauncherDialogCallbacks(this);

    public LauncherXsuiteDialog(Instance instance) {
        super((java.awt.Frame) null, Messages.getInstance().getMessage("APP_TITLE"));
        this.instance = instance;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                callbacks.stopInstance();
            }
        });
    }

    /** Shows the address page with the address of the instance's command line; connects to it at once when asked. */
    public void open(boolean autoConnect) {
        callbacks.setPanel(new AddressPanel(callbacks));
        reshow();
        String address = callbacks.getArgs();
        LOG.info("Launcher shown" + (address != null ? " with address " + address : ""));
        if (autoConnect && address != null) {
            callbacks.connect(address, callbacks.getClientType());
        }
    }

    void showPanel(RequestPanel panel) {
        panel.load();
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    void setRestartBlocked(boolean blocked) {
        restarter.setBlocked(blocked);
    }

    void showMessage(String message, int messageType) {
        JOptionPane.showMessageDialog(this, message, getTitle(), messageType);
    }

    /** The client itself runs in an embedded browser, which this build does not hold: a label stands in for it. */
    void onBrowserShown() {
        LOG.info("Client shown for " + serverUrl);
        JLabel browser = new JLabel(Messages.getInstance().getMessage("BROWSER_STAND_IN", UrlParser.format(serverUrl)),
                SwingConstants.CENTER);
        browser.setName("browser");
        setContentPane(browser);
        pack();
    }

    void reshow() {
        showLauncher(true);
        toFront();
    }

    void showLauncher(boolean visible) {
        setVisible(visible);
    }
}
