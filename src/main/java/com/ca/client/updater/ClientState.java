package com.ca.client.updater;

/** What a running instance shows. */
public enum ClientState {
    BROWSER_SHOWN
}
