/*
 * Builds a two-row form and refills the address box on each load, from the recent addresses and
 * the address handed over on the command line. The action passes the edited address and client
 * type to connect.
 */
package com.ca.client.ui.panels;

import com.ca.client.ui.Messages;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The first page: the server address (recent ones offered), the client type and the connect button. */
public class AddressPanel extends RequestPanel {

    private static final String DEFAULT_CLIENT_TYPE = "WEB";

    private final JComboBox<String> address = new JComboBox<>();
    /**
     * Both boxes are editable, so the user may type an address or client type that is not in the
     * list.
     */
    private final JComboBox<String> clientType = new JComboBox<>(new String[] { DEFAULT_CLIENT_TYPE });

    public AddressPanel(Callbacks callbacks) {
        super(callbacks, Messages.getInstance().getMessage("CONNECT_BUTTON_TEXT"), "connect", callbacks,
                Messages.getInstance().getMessage("WINDOW_HEADER_CONNECT"));
        address.setName("address");
        address.setEditable(true);
        clientType.setEditable(true);
    }

    @Override
    public JComponent createContent() {
        JPanel content = new JPanel(new GridLayout(2, 2, 8, 8));
        content.add(new JLabel(Messages.getInstance().getMessage("ADDRESS_LABEL")));
        content.add(address);
        content.add(new JLabel(Messages.getInstance().getMessage("CLIENT_TYPE_LABEL")));
        content.add(clientType);
        return content;
    }

    @Override
    protected void postLoad() {
        super.postLoad();
        String[] items = callbacks.getItems();
        String handedOver = callbacks.getArgs();
        address.removeAllItems();
        for (String item : items) {
            address.addItem(item);
        }
        // The command-line address takes priority, then the newest recent address; with neither,
        // the box is left empty.
        address.setSelectedItem(handedOver != null ? handedOver : items.length > 0 ? items[0] : "");
        clientType.setSelectedItem(callbacks.getClientType());
    }

    @Override
    public void action() {
        // The editor's item is read instead of the selection, so typed text that has not been
        // committed is still used.
        callbacks.connect(String.valueOf(address.getEditor().getItem()), String.valueOf(clientType.getSelectedItem()));
    }

    /**
     * There is nothing to undo here on failure; the base class shows the error message.
     */
    @Override
    public void onError() {
    }
}
