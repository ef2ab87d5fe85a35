package com.ca.client.proxy.pac;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/** Chooses the proxy for the update server: in this plainest form, the JVM's proxy settings (https.proxyHost, ...). */
public class PacProxySelector extends ProxySelector {

    private final ProxySelector system = ProxySelector.getDefault();

    @Override
    public List<Proxy> select(URI uri) {
        return system != null ? system.select(uri) : List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        if (system != null) {
            system.connectFailed(uri, address, e);
        }
    }
}
