/*
 * Size and hash are compared together for equality; hashCode uses the hash alone, which stays
 * consistent because equal checksums have equal hashes.
 */
package com.ca.client.updater.model;

import java.math.BigInteger;

/** Size and content hash of a file. */
public class FileChecksum {

    public final long size;
    public final BigInteger hash;

    public FileChecksum(long size, BigInteger hash) {
        this.size = size;
        this.hash = hash;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileChecksum && size == ((FileChecksum) other).size
                && hash.equals(((FileChecksum) other).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }
}
