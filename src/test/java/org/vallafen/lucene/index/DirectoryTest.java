/*
 * Checks Directory on a local temporary folder: that it is not remote, existence of itself and a
 * subfolder, creating a subfolder, file and pattern lookups, and free space.
 */
package org.vallafen.lucene.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checksFilesAndSpaceOfALocalFolder() throws Exception {
        final Directory root = new Directory(folder.getRoot().getPath());
        assertFalse(root.isDirRemote());
        assertTrue(root.exists());
        assertFalse(root.exists("sub"));

        final Directory sub = root.createSubDir("sub");
        assertTrue(root.exists("sub"));
        assertTrue(sub.exists());
        assertTrue(new File(folder.getRoot(), "sub/_0.cfs").createNewFile());
        assertTrue(sub.fileExists("_0.cfs"));
        // fileExists is expected false for a subfolder name and for null.
        assertFalse(root.fileExists("sub"));
        assertFalse(sub.fileExists(null));
        // The pattern .cfs is found once _0.cfs exists; .fdt is not.
        assertTrue(sub.patternExists(".cfs"));
        assertFalse(sub.patternExists(".fdt"));
        assertTrue(root.freeSpace() > 0);
        // A missing subfolder is expected to throw IOException instead of reporting a size.
        try {
            root.freeSpace("missing");
            fail("freeSpace of a missing folder");
        } catch (IOException expected) {
        }
    }
}
