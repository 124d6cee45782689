/*
 * Both methods read the whole remaining stream into memory in one call. The string variant always
 * decodes as UTF-8, whatever the platform's default charset.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a stream to its end (the caller closes it). */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
