/*
 * Reads and writes cache metadata XML with the JDK DOM and transformer APIs. parse yields a
 * Document for CacheMetaReader, and write builds a cache element holding the root path, with one
 * file child per entry.
 */
package com.ca.client.updater.model.cachemeta;

import com.ca.client.updater.CacheMetaDocument;
import com.ca.client.updater.ManagedFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Cache metadata as XML: {@code <cache root=".."><file name size hash installed/></cache>}. */
public class CacheMetaXml {

    /**
     * Shared with CacheMetaReader, so both sides use the same element name.
     */
    static final String FILE = "file";

    public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    public static void write(CacheMetaDocument document, OutputStream out)
            throws ParserConfigurationException, TransformerException {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element cache = xml.createElement("cache");
        cache.setAttribute("root", document.getRoot());
        xml.appendChild(cache);
        for (ManagedFile entry : document.getEntries()) {
            Element file = xml.createElement(FILE);
            file.setAttribute("name", entry.getName());
            file.setAttribute("size", String.valueOf(entry.getChecksum().size));
            // toString(16) drops leading zeros, and CacheMetaReader parses the text back with
            // radix 16, so the value round-trips unchanged.
            file.setAttribute("hash", entry.getChecksum().hash.toString(16));
            file.setAttribute("installed", String.valueOf(entry.isInstalled()));
            cache.appendChild(file);
        }
        // The identity transformer writes the tree to out, which stays open for the caller to
        // close.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(out));
    }
}
