/*
 * Wraps one SHA-256 MessageDigest that is fed through update; digest returns the hash and resets
 * the MessageDigest.
 */
package com.ca.client.updater;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 of file content, as the update server computes it. */
public class DigestCalculator {

    private final MessageDigest digest;

    public DigestCalculator() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] buf, int offset, int count) {
        digest.update(buf, offset, count);
    }

    public BigInteger digest() {
        // Signum 1 reads the hash bytes as a non-negative number, even when the first byte has its
        // high bit set.
        return new BigInteger(1, digest.digest());
    }
}
