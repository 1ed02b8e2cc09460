/*
 * Checks that CropperImageView loads a photo, crops a centred square and saves it as a JPEG,
 * reporting Boolean.TRUE to its callback. await polls the result while idling the main looper. The
 * saved file is checked for the JPEG start bytes, a square shape and the colours at its left and
 * right edges.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class CropperImageViewTest {

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, and idles the main looper each
     * round so that callbacks posted there can deliver the result; it returns null if nothing
     * arrives in time.
     */
    private static Object await(final Object[] result) throws InterruptedException {
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void savesTheFramedCentreOfThePhotoAsAJpeg() throws Exception {
        // 400x200 photo: green outer quarters, red and blue halves in the middle
        int[] pixels = new int[400 * 200];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 400;
            // For x in 0–99 or 300–399 the pixel is green, for 100–199 red and for 200–299 blue. A
            // square as tall as the photo, 200 px wide and centred, spans exactly x 100–299, so
            // its left edge is red and its right edge is blue.
            pixels[i] = x < 100 || x >= 300 ? Color.GREEN : x < 200 ? Color.RED : Color.BLUE;
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 400, 200, Bitmap.Config.ARGB_8888);
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropperImageView cropper = new CropperImageView(RuntimeEnvironment.getApplication());
        // a grid this big loads the photo unsampled, so its pixels can be checked in legacy graphics
        cropper.setGridSize(300, 300);
        cropper.setImageUri(Uri.fromFile(source));
        String target = RuntimeEnvironment.getApplication().getFilesDir() + "/puzzleImages/own.jpg";
        final Object[] result = new Object[1];
        cropper.cropAndSave(target, 720, 550, new ResultCallback() {
            @Override
            public void onResult(Object saved) {
                result[0] = saved;
            }
        });

        assertEquals(Boolean.TRUE, await(result));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(target)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so this proves the file was written as
            // a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        try (FileInputStream in = new FileInputStream(target)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(saved.getWidth(), saved.getHeight());
        // The samples sit 2 and 3 px inside the edges, and the thresholds are loose, to allow for
        // JPEG compression blurring the colours at the border.
        int left = saved.getPixel(2, saved.getHeight() / 2);
        int right = saved.getPixel(saved.getWidth() - 3, saved.getHeight() / 2);
        // A green value below 60 on both sides rules out a frame that was off-centre or wider than
        // the middle half, since that would pull in the green quarters.
        assertTrue(Color.red(left) > 200 && Color.green(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.green(right) < 60);
    }
}
