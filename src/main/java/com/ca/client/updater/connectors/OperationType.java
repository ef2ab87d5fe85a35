/*
 * Kinds of deferred file operation: deleting a file or renaming it.
 */
package com.ca.client.updater.connectors;

public enum OperationType {
    DELETE, RENAME
}
