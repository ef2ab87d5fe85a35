/*
 * Checked error whose message is the localized invalid-address text naming the address.
 */
package com.ca.client.ui;

public class InvalidAddressException extends Exception {

    public InvalidAddressException(String address) {
        super(Messages.getInstance().getMessage("INVALID_ADDRESS", address));
    }
}
