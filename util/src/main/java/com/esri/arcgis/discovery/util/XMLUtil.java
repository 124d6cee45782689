/*
 * Parses the XML file at a path into a DOM document with namespaces kept. A missing file or
 * malformed XML propagates as an exception.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLUtil {

    public static Document openXMLDocument(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new File(path));
    }
}
