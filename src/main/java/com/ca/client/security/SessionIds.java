package com.ca.client.security;

/** Id of the user session, which names the session's file of accepted certificates; null when unknown. */
public class SessionIds {

    public static String get() {
        String user = System.getProperty("user.name", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return user.isEmpty() ? null : "session-" + user;
    }
}
