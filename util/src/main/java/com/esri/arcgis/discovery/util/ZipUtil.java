/*
 * Streams the entries of a zip archive one at a time and writes each to disk under a destination
 * folder, so the whole archive is never held in memory.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /** Extracts the zip file into destDir (created if needed), replacing files already there. */
    public static void unzip(String zipPath, String destDir) throws IOException {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(Paths.get(zipPath)); ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Entry names resolve against the absolute, normalized destination, so a nested
                // name such as a/b.txt lands at destDir/a/b.txt.
                Path p = dest.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent folders are made for every file, because an archive need not list a
                    // directory entry before the files inside it.
                    Files.createDirectories(p.getParent());
                    // Files.copy reads only the current entry's bytes from zin, and the next
                    // getNextEntry call moves the stream on to the following entry.
                    Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
