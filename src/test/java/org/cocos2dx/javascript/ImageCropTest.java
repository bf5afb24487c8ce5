/*
 * Tests the photo pick, camera and crop flows. Each test calls NativeAPI or ImageCrop, then takes
 * the intent that the code started from Robolectric's shadow activity. It answers that intent as
 * the other app would, with a small PNG written where that app is expected to write it. It then
 * checks the scripts sent to the game and what an HTTP handler captured. The handler is set up
 * before each test and stores the request's query and body in fields that the tests read once the
 * upload script has appeared.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.doormobi.Const;
import org.cocos2dx.javascript.doormobi.ImageCrop;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.junit.Before;
import org.junit.Test;

public class ImageCropTest extends AppTestBase {
    /**
     * The script expected after an upload: it carries "/img/1.png", the text the handler below
     * replies with, so it only matches when the upload reached this handler.
     */
    private static final String UPLOADED = "cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \"/img/1.png\")";
    private String url;
    private String query;
    private String body;

    @Before
    public void startServer() throws Exception {
        url = serve(true, exchange -> {
            query = exchange.getRequestURI().getQuery();
            // ISO_8859_1 maps each byte to exactly one char, so the binary PNG bytes in the
            // multipart body decode without error and text parts such as the filename can still be
            // found with contains.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // For an HttpExchange a length of 0 selects chunked encoding, which lets the reply
            // body written next have any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("/img/1.png".getBytes());
            exchange.close();
        });
    }

    @Test
    public void openPhotoSavesAndUploadsThePickedPicture() throws Exception {
        // Going by the asserts below, "head" becomes the saved and uploaded file name, and 2 and
        // 77 become the imgType and user query values.
        NativeAPI.openPhoto("head", url, 2, 77);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's answer to the activity: a file Uri pointing at an 8x8 PNG in the
        // cache folder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(activity.getCacheDir(), "p.png"))));
        // The success script comes first and names the copy saved under Const.QPPPNGDIR, not the
        // picked file.
        assertEquals("cc.vv.Tools.triggerEvent(\"openPhotoSuccess\", \"" + Const.QPPPNGDIR + "head.png\")", scripts().get(0));
        // The handler fills query and body while serving the request, so they are checked only
        // after the upload script has arrived.
        waitForScript(UPLOADED);
        assertEquals("imgType=2&user=77", query);
        assertTrue(body.contains("filename=\"head.png\""));
    }

    @Test
    public void noUploadWithoutNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity shadow report that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NativeAPI.openPhoto("head", url, 2, 77);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(activity.getCacheDir(), "p.png"))));
        // The picture is still saved locally even though no upload follows.
        assertTrue(new File(Const.QPPPNGDIR, "head.png").exists());
        // JUnit makes a new instance for each test, so query starts out null, and it stays null
        // only if the handler never ran during this wait.
        Thread.sleep(200);
        assertNull(query);
    }

    @Test
    public void openCropPhotoUploadsTheCroppedPicture() throws Exception {
        // openCropPhoto takes no upload URL, so the static UploadUrl is set first; being static,
        // it keeps this value for later tests.
        NativeAPI.UploadUrl = url;
        ImageCrop.openCropPhoto("crop", "onCrop");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(activity.getCacheDir(), "p.png"))));
        crop();
        assertTrue(body.contains("filename=\"crop.png\""));
    }

    @Test
    public void openCameraUploadsTheCroppedShot() throws Exception {
        NativeAPI.UploadUrl = url;
        ImageCrop.openCamera();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its shot to the EXTRA_OUTPUT path before answering, and like a real
        // camera given that extra it returns no data intent.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        crop();
        // "temp.jpg.png" shows that the uploaded name is the camera file's name with ".png" added.
        assertTrue(body.contains("filename=\"temp.jpg.png\""));
    }

    /** Plays the crop app: writes the picture where it is asked to, then answers. */
    private void crop() throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request names its target file in the "output" extra, and ImageCrop reads the
        // cropped picture from that file.
        picture(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Only the prefix is checked, because the file name differs per flow ("crop.png" from a
        // picked photo, "temp.jpg.png" from the camera).
        assertTrue(scripts().get(0).startsWith("cc.vv.Tools.triggerEvent(\"openPhotoSuccess\", \"" + Const.QPPPNGDIR));
        waitForScript(UPLOADED);
    }

    private static Uri picture(File file) throws Exception {
        // Creates any missing parent folders first, since the camera and crop output folders may
        // not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
