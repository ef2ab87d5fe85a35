package com.ca.client.updater.model;

import com.ca.client.updater.version.Version;

/** Version of an installed client, read from its version file. */
public class ClientVersion extends Version {

    /** Used when the version file is missing or empty; older than any real version. */
    public static final ClientVersion UNKNOWN = new ClientVersion(new int[0]);

    public ClientVersion(int[] parts) {
        super(parts);
    }

    public static ClientVersion parse(String text) {
        return new ClientVersion(Version.parse(text).getParts());
    }
}
