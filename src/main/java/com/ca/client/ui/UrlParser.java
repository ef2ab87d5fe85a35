/*
 * Validation relies on java.net.URI, and every rejection, including a syntax error, becomes
 * InvalidAddressException naming the text as typed.
 */
package com.ca.client.ui;

import java.net.URI;
import java.net.URISyntaxException;

/** Server addresses: "host", "host:port" or "https://host:port/path"; https is the default scheme. */
public class UrlParser {

    public static URI parse(String address) throws InvalidAddressException {
        String text = address == null ? "" : address.trim();
        if (!text.contains("://")) {
            text = "https://" + text;
        }
        try {
            URI uri = new URI(text);
            if (uri.getHost() == null || uri.getPort() > 65535 || uri.getQuery() != null || uri.getFragment() != null
                    || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
                throw new InvalidAddressException(address);
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new InvalidAddressException(address);
        }
    }

    public static String format(URI url) {
        return url.toString();
    }
}
