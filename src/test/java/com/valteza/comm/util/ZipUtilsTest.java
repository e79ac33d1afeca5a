/*
 * Tests ZipUtils. zipFile and unzipFile round-trip Chinese names and a subfolder, and unzipFile
 * reads an archive whose names are GBK-encoded. Entries whose names climb out of the target with
 * ".." are left unwritten while the others are written. When an entry cannot be written, unzipFile
 * returns false and the archive's file descriptor is released.
 */
package com.valteza.comm.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, String text) throws Exception {
        // Creates the parents, so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void zipUnzipsToTheSameFiles() throws Exception {
        File base = tmp.newFolder("base");
        File a = write(new File(base, "课件.txt"), "甲");
        File b = write(new File(base, "sub/b.txt"), "乙乙");
        String zip = new File(tmp.getRoot(), "out/pack.zip").getPath();
        // Entry names are taken relative to base; the list names the folder sub alongside its
        // file.
        assertTrue(ZipUtils.zipFile(zip, base.getPath(),
                new String[]{a.getPath(), b.getParent(), b.getPath()}));

        File target = new File(tmp.getRoot(), "unzipped");
        assertTrue(ZipUtils.unzipFile(zip, target.getPath()));
        assertEquals("甲", read(new File(target, "课件.txt")));
        assertEquals("乙乙", read(new File(target, "sub/b.txt")));
    }

    @Test
    public void zipWithGbkNamesIsUnzipped() throws Exception {
        File zip = tmp.newFile("gbk.zip");
        // Entry names are encoded in GBK instead of ZIP's usual UTF-8; unzipping must read them
        // back as the same name.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"));
        out.putNextEntry(new ZipEntry("课件.txt"));
        // The content is UTF-8, independent of the charset used for names.
        out.write("甲".getBytes("UTF-8"));
        out.close();

        File target = new File(tmp.getRoot(), "gbk");
        assertTrue(ZipUtils.unzipFile(zip.getPath(), target.getPath()));
        assertEquals("甲", read(new File(target, "课件.txt")));
    }

    @Test
    public void entryPointingOutsideTheTargetIsSkipped() throws Exception {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // "../evil.txt" resolves to the temporary root, and "../target2/evil.txt" to a sibling
        // folder whose name begins with "target", so a check on the string prefix alone would
        // match it.
        for (String name : new String[]{"../evil.txt", "../target2/evil.txt", "ok.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();

        File target = new File(tmp.getRoot(), "target");
        // Skipping entries still counts as success.
        assertTrue(ZipUtils.unzipFile(zip.getPath(), target.getPath()));
        assertEquals("ok.txt", read(new File(target, "ok.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "target2").exists());
    }

    @Test
    public void unzipFailsWhenAnEntryFailsAndClosesTheArchive() throws Exception {
        File base = tmp.newFolder("b");
        String zip = new File(tmp.getRoot(), "a.zip").getPath();
        assertTrue(ZipUtils.zipFile(zip, base.getPath(), new String[]{write(new File(base, "a.txt"), "a").getPath()}));
        File target = new File(tmp.getRoot(), "t");
        // A folder occupies the path a.txt, so writing that entry fails.
        assertTrue(new File(target, "a.txt").mkdirs());
        assertFalse(ZipUtils.unzipFile(zip, target.getPath()));
        // /proc/self/fd lists the process's open descriptors on Linux; none of them resolving to
        // the zip shows the archive was closed on failure.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(new File(zip).getCanonicalPath(), fd.getCanonicalPath());
    }
}
