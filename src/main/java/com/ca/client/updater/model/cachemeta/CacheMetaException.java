/*
 * Wraps the exception that made reading or writing cache metadata fail.
 */
package com.ca.client.updater.model.cachemeta;

public class CacheMetaException extends Exception {

    public CacheMetaException(Exception cause) {
        super(cause);
    }
}
