package com.ca.client.ui.panels;

import com.ca.CommandLine;
import com.ca.client.security.CertTrustManager;
import com.ca.client.updater.UpdateState;
import com.ca.client.updater.version.Version;

import java.awt.Window;

/** What the panels of the launcher dialog ask of the launcher. */
public interface Callbacks {

    void setPanel(RequestPanel panel);

    void setRestartBlocked(boolean blocked);

    /** Recent server addresses, newest first. */
    String[] getItems();

    UpdateState getUpdateState();

    void connect(String url, String clientTypeValue);

    void approveUpdate();

    Window getWindow();

    void showError(String msg);

    void onBrowserShown();

    String getClientType();

    void restart(boolean autoConnect);

    void reshowDialog(String message);

    /** The address on the running instance's command line, or null. */
    String getArgs();

    CertTrustManager getTrustManager();

    void stopInstance();

    void openNewClient(String url);

    Version getVersion();

    void hideDialog();

    void restoreAddress();

    CommandLine getLauncherArgs();
}
