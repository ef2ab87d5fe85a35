/*
 * Turns a parsed cache metadata document into ManagedFile entries, one for each file element in
 * document order, at any depth.
 */
package com.ca.client.updater.model.cachemeta;

import com.ca.client.updater.ManagedFile;
import com.ca.client.updater.model.FileChecksum;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CacheMetaReader {

    public static List<ManagedFile> toEntries(Document document) {
        List<ManagedFile> result = new ArrayList<>();
        NodeList files = document.getElementsByTagName(CacheMetaXml.FILE);
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            // Size is read as decimal and hash as hex, as CacheMetaXml writes them; installed is
            // true only for "true" in any case, so a missing attribute gives false.
            result.add(new ManagedFile(file.getAttribute("name"), new FileChecksum(Long.parseLong(file.getAttribute("size")),
                    new BigInteger(file.getAttribute("hash"), 16)), Boolean.parseBoolean(file.getAttribute("installed"))));
        }
        return result;
    }
}
