/*
 * Talks to the update server, building every request under the client path of the configured
 * address. Each request takes its proxy from the PAC selector and trusts certificates through the
 * given CertTrustManager. It sends the client's version in a header, and any status other than 200
 * becomes an IOException. Text answers are read as UTF-8 lines, and the file list is parsed into
 * installed ManagedFile entries.
 */
package com.ca.client.updater.connectors;

import com.ca.client.proxy.pac.PacProxySelector;
import com.ca.client.security.CertTrustManager;
import com.ca.client.updater.ManagedFile;
import com.ca.client.updater.model.FileChecksum;
import com.ca.client.updater.version.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The update server at an address: GET client/version answers the version on the first line and the
 * description below it; GET client/files lists "size sha256-hex chmod-or-dash name" a line; GET
 * client/files/NAME sends a file's content.
 */
public class HttpServerConnector {

    /**
     * Applies to both connecting and reading, so a stalled download fails after 15 seconds with no
     * data.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final URI serverUrl;
    private final PacProxySelector proxySelector;
    private final CertTrustManager trustManager;
    private final Version clientVersion;
    private final SSLSocketFactory socketFactory;

    public HttpServerConnector(URI serverUrl, PacProxySelector proxySelector, CertTrustManager trustManager,
            Version clientVersion) throws IOException, NoSuchAlgorithmException {
        this.serverUrl = serverUrl;
        this.proxySelector = proxySelector;
        this.trustManager = trustManager;
        this.clientVersion = clientVersion;
        SSLContext context = SSLContext.getInstance("TLS");
        try {
            context.init(null, new TrustManager[] { trustManager }, null);
        } catch (KeyManagementException e) {
            throw new IOException(e);
        }
        socketFactory = context.getSocketFactory();
    }

    public CertTrustManager getTrustManager() {
        return trustManager;
    }

    /** The server's version on the first line, its description on the others. */
    public List<String> getVersionInfo() throws IOException {
        return readLines("version");
    }

    public List<ManagedFile> getFiles() throws IOException {
        List<ManagedFile> result = new ArrayList<>();
        for (String line : readLines("files")) {
            // The limit of 4 keeps spaces inside the name, e.g. "1024 ab12 755 lib/my file.jar"
            // gives the name "lib/my file.jar"; a line with fewer than four fields throws.
            String[] fields = line.split(" ", 4);
            ManagedFile file = new ManagedFile(fields[3],
                    new FileChecksum(Long.parseLong(fields[0]), new BigInteger(fields[1], 16)), true);
            // A dash means no mode, so the attribute stays absent instead of holding "-".
            if (!"-".equals(fields[2])) {
                file.getAttributes().put("chmod", fields[2]);
            }
            result.add(file);
        }
        return result;
    }

    public InputStream openFile(String name) throws IOException {
        return open("files/" + name);
    }

    private List<String> readLines(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), StandardCharsets.UTF_8))) {
            // Blank lines are dropped, so a trailing empty line never reaches a parser as an
            // entry.
            return reader.lines().filter(line -> !line.isEmpty()).collect(Collectors.toList());
        }
    }

    private InputStream open(String path) throws IOException {
        URI uri;
        try {
            uri = new URI(serverUrl.getScheme(), serverUrl.getAuthority(),
                    serverUrl.getPath().replaceAll("/$", "") + "/client/" + path, null, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        // Only the first proxy in the selector's list is tried.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(proxySelector.select(uri).get(0));
        // Plain HTTP connections keep the default factory; only HTTPS ones get the one bound to
        // the CertTrustManager.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("X-Client-Version", clientVersion.toString());
        // getResponseCode sends the request; the returned stream is left open and the caller must
        // close it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server answered " + connection.getResponseCode() + " for " + uri);
        }
        return connection.getInputStream();
    }
}
