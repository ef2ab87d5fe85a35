package com.ca.client.updater;

import com.ca.client.updater.model.FileChecksum;

import java.io.IOException;
import java.io.InputStream;

/** What the connectors share: the checksum algorithm. */
public class ConnectorContext {

    public DigestCalculator newDigestCalculator() {
        return new DigestCalculator();
    }

    /** Size and hash of the stream's content; closes the stream. */
    public FileChecksum checksum(InputStream in) throws IOException {
        DigestCalculator hash = newDigestCalculator();
        byte[] buf = new byte[8192];
        long size = 0;
        try (InputStream stream = in) {
            for (int count; (count = stream.read(buf)) >= 0; size += count) {
                hash.update(buf, 0, count);
            }
        }
        return new FileChecksum(size, hash.digest());
    }
}
