/*
 * Calls the camera_service of a BaseActivity and answers the activities it starts for result
 * through the activity shadow, recording in calls which success or failure Runnable ran. One test
 * picks an album image that the service must copy unchanged to the requested path and then
 * compress into a JPEG smaller than the source. The other takes a photo through a content URI and
 * checks that a second request while one is pending starts nothing. It then shows that a cancelled
 * crop answers neither callback, while another non-OK result answers the failure one.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.valteza.comm.test.activity.BaseActivity;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.gansu.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "camera_service": a photo taken or picked from the album, cropped and compressed.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraImpTest {
    final List<String> calls = new ArrayList<String>();
    /**
     * These initializers run for each test, because JUnit makes a new instance per test method, so
     * every test gets a fresh activity and service.
     */
    Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
    Camera camera = (Camera) activity.getSystemService("camera_service");

    @Before
    public void setUp() throws Exception {
        StandIn.forgetFileProviderRoots();
    }

    @Test
    public void pickedPhotoIsCopiedThenCompressedToASmallerJpeg() throws Exception {
        File src = new File(activity.getCacheDir(), "album.png");
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Random pixels compress poorly as PNG, so the JPEG made later comes out smaller than this
        // file.
        image.setRGB(0, 0, 300, 300, new Random(2).ints(300 * 300).toArray(), 0, 300);
        ImageIO.write(image, "png", src);
        File picked = new File(Environment.getExternalStorageDirectory(), "valteza/photo/picked.png");

        camera.choosePhotoFromAlbum(picked.getPath(), call("picked"), call("fail"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A file: URI answers the pick; the copy may finish later, hence the polling wait.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        awaitCalls(1);
        assertEquals("picked", calls.get(0));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(picked.toPath()));

        File small = new File(picked.getParentFile(), "small.jpg");
        camera.compress(picked.getPath(), small.getPath(), 20, call("compressed"), call("fail"));
        awaitCalls(2);
        assertEquals("compressed", calls.get(1));
        byte[] jpeg = Files.readAllBytes(small.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertTrue(jpeg.length + " of " + src.length(), jpeg.length < src.length());
    }

    @Test
    public void takenPhotoGoesThroughTheProviderAndCropIsAskedAfterIt() throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "valteza/photo/shot.jpg");
        camera.getPhotoFromCamera(shot.getPath(), call("taken"), call("fail"));
        Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The capture output is handed out as a content URI, not a file: URI.
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // a second request while the camera is out is not taken
        camera.choosePhotoFromAlbum(shot.getPath(), call("picked"), call("fail"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        // The OK result is expected to run the success runnable at once, with no looper idling or
        // waiting.
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, null);
        assertEquals("taken", calls.get(0));

        File cropped = new File(shot.getParentFile(), "cropped.jpg");
        camera.crop(shot.getPath(), cropped.getPath(), 1, 1, 200, 200, call("cropped"), call("fail"));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop result is written to a file: URI of the target, and the size extras carry the
        // requested 200 by 200.
        assertEquals(Uri.fromFile(cropped), crop.getParcelableExtra("output"));
        assertEquals(200, crop.getIntExtra("outputX", 0));
        // a cancel answers neither, and frees the camera for the next request, whose failure is told
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(1, calls.size());
        // Zero sizes do not stop this request from being started; RESULT_FIRST_USER here is a
        // result that is neither OK nor cancel.
        camera.crop(shot.getPath(), cropped.getPath(), 0, 0, 0, 0, call("cropped"), call("crop failed"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_FIRST_USER, null);
        assertEquals("crop failed", calls.get(1));
    }

    private Runnable call(String name) {
        return () -> calls.add(name);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper each round so callbacks posted there can
     * run.
     */
    private void awaitCalls(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (calls.size() < count) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
