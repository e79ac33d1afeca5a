package com.valteza.comm.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyTheFileNamesSuffixIsReplaced() {
        assertEquals("/data/com.valteza.gansu/files/a.txt", FileUtils.replaceEndWith("/data/com.valteza.gansu/files/a.mp4", "txt"));
        assertEquals("f.txt", FileUtils.replaceEndWith("f.mp4", "txt"));
        assertEquals("f.txt", FileUtils.replaceEndWith("f", "txt"));
    }

    @Test
    public void aBareFileNameIsCreated() {
        assertTrue(FileUtils.createFile("bare.tmp", true));
        assertTrue(new File("bare.tmp").delete());
    }

    @Test
    public void mergeIntoAFolderLeavesTheFolder() throws Exception {
        File dir = tmp.newFolder("d");
        assertFalse(FileUtils.merge(dir.getPath(), tmp.newFile("p").getPath()));
        assertTrue(dir.isDirectory());
    }
}
