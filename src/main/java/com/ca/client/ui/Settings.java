/*
 * Loads the properties file once in the constructor and then works on the copy in memory. Each
 * setter changes one key and rewrites the whole file at once. Read and write failures are only
 * logged: a failed read starts with empty settings, and a failed write keeps the change in memory
 * only.
 */
package com.ca.client.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Launcher settings in a properties file: address, client type and recent addresses (newest first). */
public class Settings {

    private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

    private static final String ADDRESS = "address";
    private static final String CLIENT_TYPE = "clientType";
    private static final String RECENT_ADDRESSES = "recentAddresses";

    private final File file;
    private final Properties properties = new Properties();

    public Settings(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOG.error("Reading settings " + file + " failed", e);
            }
        }
    }

    public List<String> getRecentAddresses() {
        String value = properties.getProperty(RECENT_ADDRESSES, "");
        // Recent addresses are kept space-separated in one value; a missing or empty value gives
        // an empty list that callers may change.
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(" ")));
    }

    public void addRecentAddress(String address) {
        List<String> addresses = getRecentAddresses();
        // Removing before inserting keeps each address once, newest first; for example, adding b
        // to "a b c" gives "b a c".
        addresses.remove(address);
        addresses.add(0, address);
        set(RECENT_ADDRESSES, String.join(" ", addresses));
    }

    public String getAddress() {
        return properties.getProperty(ADDRESS);
    }

    public void setAddress(String address) {
        set(ADDRESS, address);
    }

    public String getClientType() {
        return properties.getProperty(CLIENT_TYPE);
    }

    public void setClientType(String clientType) {
        set(CLIENT_TYPE, clientType);
    }

    private void set(String key, String value) {
        properties.setProperty(key, value);
        // Properties.store rewrites the whole file, starting with a timestamp comment line because
        // the comment argument is null.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            LOG.error("Writing settings " + file + " failed", e);
        }
    }
}
