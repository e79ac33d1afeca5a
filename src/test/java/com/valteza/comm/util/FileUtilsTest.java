/*
 * Checks that FileUtils.replaceEndWith swaps only the file name's suffix, adding one when there is
 * none, and that createFile accepts a bare name with no folder.
 */
package com.valteza.comm.util;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileUtilsTest {
    @Test
    public void onlyTheFileNamesSuffixIsReplaced() {
        // The dots in the folder names are left untouched.
        assertEquals("/data/com.valteza.gansu/files/a.txt", FileUtils.replaceEndWith("/data/com.valteza.gansu/files/a.mp4", "txt"));
        assertEquals("f.txt", FileUtils.replaceEndWith("f.mp4", "txt"));
        // With no dot, the suffix is appended after a new dot.
        assertEquals("f.txt", FileUtils.replaceEndWith("f", "txt"));
    }

    @Test
    public void aBareFileNameIsCreated() {
        // A bare name resolves in the working directory, which is why the file is deleted there
        // afterwards.
        assertTrue(FileUtils.createFile("bare.tmp", true));
        assertTrue(new File("bare.tmp").delete());
    }
}
