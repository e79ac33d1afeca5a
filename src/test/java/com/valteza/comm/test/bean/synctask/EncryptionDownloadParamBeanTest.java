/*
 * Runs EncryptionDownloadParamBean's SyncTask synchronously through call(), against a server that
 * serves a temporary folder, and records each listener callback as a "STATE progress" string in
 * order. One test checks that the file is stored DES-encrypted with Constant's key and that no
 * .temp file is left behind. It also checks the callback order (START 0 first, then STOP 100 and
 * complete last), and that a second run with the server stopped reports success without fetching
 * anything. The other test checks that a file the server lacks ends in ERROR 0 with no destination
 * file.
 */
package com.valteza.comm.test.bean.synctask;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.test.Constant;
import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncryptionDownloadParamBeanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StandInServer server;
    String url;
    /**
     * 307205 bytes, which is not a multiple of 8.
     */
    byte[] served = new byte[300 * 1024 + 5];
    /**
     * Both stateChange overloads write the same form, so the assertions do not depend on which one
     * the task calls.
     */
    final List<String> states = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content on every run.
        new Random(9).nextBytes(served);
        File files = folder.newFolder("files");
        Files.write(new File(files, "lesson.bin").toPath(), served);
        server = StandIn.start(files);
        url = RuntimeEnvironment.getApplication().getString(R.string.host) + "files/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Object run(String name, File dest) throws Exception {
        SyncTask<?> task = new EncryptionDownloadParamBean(url + name, dest.getPath()).getSyncTask();
        task.setStateListener(new SyncTask.StateListener() {
            public void stateChange(SyncTask<?> syncTask, SyncTask.State state, int progress, String param) {
                states.add(state + " " + progress);
            }

            public void stateChange(SyncTask<?> syncTask, SyncTask.State state, int progress) {
                states.add(state + " " + progress);
            }

            public void handleException(SyncTask<?> syncTask, Throwable throwable) {
                states.add("exception " + throwable);
            }

            public void complete(SyncTask<?> syncTask) {
                states.add("complete");
            }
        });
        // Runs on the test thread, so every listener call has been recorded by the time the result
        // returns.
        return task.call();
    }

    @Test
    public void storesTheDownloadDesEncrypted() throws Exception {
        // The "down" folder does not exist beforehand, so a successful run has also created it.
        File dest = new File(folder.getRoot(), "down/lesson.des");
        assertEquals(true, run("lesson.bin", dest));
        // The partial file, the destination path plus ".temp", is gone after success.
        assertFalse(new File(dest.getPath() + ".temp").exists());
        Cipher cipher = Constant.getDESCipher();
        cipher.init(Cipher.DECRYPT_MODE, Constant.DESKEY);
        // Decrypting with the same cipher and key gives back exactly the served bytes.
        assertArrayEquals(served, cipher.doFinal(Files.readAllBytes(dest.toPath())));
        assertEquals("START 0", states.get(0));
        assertEquals("complete", states.get(states.size() - 1));
        assertEquals("STOP 100", states.get(states.size() - 2));

        // a finished file is not fetched again
        states.clear();
        // With the server stopped, any fetch would fail; a true result with only "STOP 100,
        // complete" shows that the finished file was taken as done.
        server.stop();
        assertEquals(true, run("lesson.bin", dest));
        assertEquals("[STOP 100, complete]", states.toString());
    }

    @Test
    public void aMissingFileEndsInError() throws Exception {
        File dest = new File(folder.getRoot(), "down/none.des");
        assertEquals(false, run("none.bin", dest));
        assertFalse(dest.exists());
        // A failed download still ends with complete, after an ERROR at progress 0.
        assertEquals("[ERROR 0, complete]", states.toString());
    }
}
