/*
 * Tests FileUtil under a JUnit temporary folder. The fixtures are built with writeStringToFile and
 * overwrite true, which creates the nested folders on the way.
 */
package com.esri.arcgis.portal.util;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyDirCopiesTreeAndReplacesOnlyWhenAsked() throws Exception {
        String src = tmp.getRoot() + "/src";
        String dst = tmp.getRoot() + "/dst";
        FileUtil.writeStringToFile(src + "/a.txt", "new a", true);
        FileUtil.writeStringToFile(src + "/sub/deep/b.txt", "b", true);
        new File(src + "/empty").mkdirs();
        // An existing destination file that shows whether copyDir skips or replaces.
        FileUtil.writeStringToFile(dst + "/a.txt", "old a", true);

        // With overwrite false, a.txt keeps its old content, while the new files and the empty
        // folder are still copied.
        FileUtil.copyDir(src, dst, false);
        assertEquals("old a", FileUtil.readFileAsString(dst + "/a.txt"));
        assertEquals("b", FileUtil.readFileAsString(dst + "/sub/deep/b.txt"));
        assertTrue(new File(dst + "/empty").isDirectory());

        // A second pass with overwrite true replaces a.txt with the source content.
        FileUtil.copyDir(src, dst, true);
        assertEquals("new a", FileUtil.readFileAsString(dst + "/a.txt"));
    }

    @Test
    public void deleteDirRemovesWholeTree() throws Exception {
        String dir = tmp.getRoot() + "/gone";
        FileUtil.writeStringToFile(dir + "/x/y/z.txt", "z", true);
        assertTrue(FileUtil.deleteDir(dir));
        assertFalse(new File(dir).exists());
        // Only the named folder goes; its parent, the temporary root, must remain.
        assertTrue(new File(tmp.getRoot().getPath()).isDirectory());
    }
}
