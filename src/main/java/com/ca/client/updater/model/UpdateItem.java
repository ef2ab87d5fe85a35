package com.ca.client.updater.model;

import java.util.Map;

/** A file of the client as the update server lists it. */
public interface UpdateItem {

    /** Path relative to the client root, with '/' separators. */
    String getName();

    FileChecksum getChecksum();

    /** Extra attributes, such as "chmod" (e.g. "755"). */
    Map<String, String> getAttributes();
}
