package com.ca.client.ui.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A page of the launcher dialog: a header, the content of the subclass and one action button.
 * The content is created on the first load; each load refreshes header and button text.
 */
public abstract class RequestPanel extends JPanel {

    protected final Callbacks callbacks;

    /** Holds the state that the panel shows and takes its action. */
    protected final Callbacks stateHolder;

    private final String buttonText;
    private final String header;
    private final JLabel headerLabel = new JLabel();
    private final JButton actionButton = new JButton();
    private JComponent content;

    public RequestPanel(Callbacks callbacks, String buttonText, String actionName, Callbacks stateHolder, String header) {
        super(new BorderLayout(0, 10));
        this.callbacks = callbacks;
        this.buttonText = buttonText;
        this.stateHolder = stateHolder;
        this.header = header;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        actionButton.setName(actionName);
        actionButton.addActionListener(e -> {
            try {
                action();
            } catch (RuntimeException ex) {
                onError();
                callbacks.showError(ex.getMessage());
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(actionButton);
        add(headerLabel, BorderLayout.NORTH);
        add(buttons, BorderLayout.SOUTH);
    }

    public abstract JComponent createContent();

    public abstract void action();

    /** Called when the action failed. */
    public abstract void onError();

    public void load() {
        if (content == null) {
            content = createContent();
            add(content, BorderLayout.CENTER);
        }
        postLoad();
    }

    protected void postLoad() {
        headerLabel.setText(getHeader());
        String text = getActionButtonText();
        actionButton.setText(text);
        actionButton.setVisible(text != null);
    }

    public String getHeader() {
        return header;
    }

    /** The action button's text; null hides the button. */
    public String getActionButtonText() {
        return buttonText;
    }
}
