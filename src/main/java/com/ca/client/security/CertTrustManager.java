/*
 * Wraps the platform's default X509 trust manager. Client checks and the issuer list go straight
 * to it. A failed server check falls back to a set of fingerprints that the constructor loads from
 * the store file. An unknown fingerprint opens a modal yes/no dialog on the Swing event thread. A
 * yes adds it to the in-memory set and appends it to the file, so later checks in this run or a
 * later one pass without asking.
 */
package com.ca.client.security;

import com.ca.client.ui.Messages;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Trusts what the JDK trusts. Another server certificate is shown to the user, who may accept it;
 * accepted certificates are kept by their SHA-256 fingerprint, one a line, in the store file.
 */
public class CertTrustManager implements X509TrustManager {

    private final X509TrustManager jdkTrustManager;
    private final Window owner;
    private final String url;
    private final File store;
    /**
     * Holds the fingerprints accepted so far, both from the file and from this run; since it is a
     * set, a fingerprint repeated in the file counts once.
     */
    private final Set<String> accepted = new HashSet<>();

    public CertTrustManager(Window owner, String url, File store)
            throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JDK's default trust material, and the first
        // manager it returns is taken as the X509 one.
        factory.init((KeyStore) null);
        this.jdkTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        this.owner = owner;
        this.url = url;
        this.store = store;
        // A null store or a missing file starts with no accepted fingerprints; a file that cannot
        // be read throws IOException out of the constructor.
        if (store != null && store.exists()) {
            accepted.addAll(Files.readAllLines(store.toPath(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdkTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Only a CertificateException from the JDK check leads to the fallback below; other
            // exceptions pass through unchanged.
            jdkTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException untrusted) {
            // Only the leaf certificate, chain[0], is fingerprinted and compared here.
            String fingerprint = fingerprint(chain[0]);
            if (accepted.contains(fingerprint)) {
                return;
            }
            // A refused prompt rethrows the JDK's original exception, so the handshake fails with
            // that reason.
            if (!askUser(chain[0], fingerprint)) {
                throw untrusted;
            }
            // The fingerprint goes into memory before the file write, so it stays accepted for
            // later checks in this run even when the write below throws.
            accepted.add(fingerprint);
            if (store != null) {
                try {
                    // CREATE with APPEND makes the file on first use and adds one line per
                    // acceptance, the same format the constructor reads back.
                    Files.writeString(store.toPath(), fingerprint + System.lineSeparator(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    throw new CertificateException("Accepted certificate could not be stored in " + store, e);
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return jdkTrustManager.getAcceptedIssuers();
    }

    private boolean askUser(X509Certificate certificate, String fingerprint) throws CertificateException {
        String message = Messages.getInstance().getMessage("CERTIFICATE_UNTRUSTED", url,
                certificate.getSubjectX500Principal().getName(), certificate.getIssuerX500Principal().getName(),
                String.valueOf(certificate.getNotAfter()), fingerprint);
        // A one-element array lets the lambda hand the dialog's answer back to this method.
        int[] answer = new int[1];
        Runnable ask = () -> answer[0] = JOptionPane.showConfirmDialog(owner, message,
                Messages.getInstance().getMessage("APP_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        try {
            // Swing dialogs must run on the event dispatch thread; on it the dialog runs directly,
            // because invokeAndWait would throw there, otherwise this thread blocks until the user
            // answers.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            // An interrupt or a failure inside the dialog becomes a CertificateException, so the
            // handshake fails instead of trusting.
            throw new CertificateException(e);
        }
        // Closing the dialog without choosing counts as a refusal, the same as No.
        return answer[0] == JOptionPane.YES_OPTION;
    }

    private static String fingerprint(X509Certificate certificate) throws CertificateException {
        try {
            // The SHA-256 digest of the DER encoding is 32 bytes, which becomes 32 upper-case hex
            // pairs joined by colons (AB:01:…); this is the form stored and compared.
            return HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }
}
