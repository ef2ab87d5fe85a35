package com.ca.client.updater;

/** A restart was asked for while restarts are blocked. */
public class RestartBlockedException extends Exception {
}
