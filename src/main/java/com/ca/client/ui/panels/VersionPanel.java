/*
 * Shows three stacked labels: the installed version, the server's version and the server's
 * description. The constructor only copies the owner's opacity, so initialize must run before the
 * labels appear; setVersions can refill them at any time.
 */
package com.ca.client.ui.panels;

import com.ca.client.ui.Messages;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The installed and the server's client version, and the server's description of its version. */
public class VersionPanel extends JPanel {

    private final JLabel current = new JLabel();
    private final JLabel server = new JLabel();
    private final JLabel description = new JLabel();

    public VersionPanel(RequestPanel owner) {
        setOpaque(owner.isOpaque());
    }

    public void initialize() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(current);
        add(server);
        add(description);
    }

    public void setVersions(String currentVersion, String serverVersion, String serverDescription) {
        // The two version lines come from message keys with the version as argument, while the
        // description is shown as received.
        current.setText(Messages.getInstance().getMessage("CURRENT_VERSION", currentVersion));
        server.setText(Messages.getInstance().getMessage("SERVER_VERSION", serverVersion));
        description.setText(serverDescription);
    }
}
