package com.ca.client.ui;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The texts of the user interface, from messages.properties beside this class. */
public class Messages {

    private static final Messages INSTANCE = new Messages();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ca.client.ui.messages");

    public static Messages getInstance() {
        return INSTANCE;
    }

    /** The text under the key, with {0}, {1}... filled from the arguments. */
    public String getMessage(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
