/*
 * Tests CropImageActivity as it is opened from the home screen's build-your-own cards. It covers
 * the gallery and camera pictures, turning and mirroring, cancelling, the static flag set when the
 * gallery is refused, and building a puzzle that costs coins. Helpers open the home screen, tap
 * the card with a given call to action, build the crop screen from the intent that starts, and
 * hand it a picture through receiveResult. Image work finishes on another thread, so await polls a
 * view's visibility between looper idles. shown() reads back the bitmap the cropper view draws,
 * through a Canvas that overrides drawBitmap.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;

/** The jobs of the build-your-own screen, opened from its cards on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CropJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PuzzleListActivity home;
    private ActivityController<CropImageActivity> controller;
    private CropImageActivity crop;

    /** A CropImageActivity whose gallery the system refuses. */
    public static class RefusedGallery extends CropImageActivity {
        /**
         * Every request for a result throws, just as a refused gallery would.
         */
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            throw new SecurityException("refused");
        }
    }

    @After
    public void resetFlag() {
        // The flag is static, so it is cleared after each test so that it cannot carry into the
        // next.
        CropImageActivity.galleryAccessDenied = false;
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the cropper's worker thread to hand its result to the main thread and the view to show it. */
    private void await(int id, int visibility) throws InterruptedException {
        View view = crop.findViewById(id);
        // Up to 500 rounds of 10 ms sleep plus a 10 ms idle, about 5 s, before the final
        // visibility check.
        for (int i = 0; i < 500 && view.getVisibility() != visibility; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(visibility, view.getVisibility());
    }

    /** Opens the home screen and taps its card with this call to action; returns the intent it starts. */
    private Intent tapCard(String callToAction) {
        home = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class)).setup().get();
        idle(2500);
        for (PuzzleListSection section : PuzzleListDatabase.getInstance().getSections(false)) {
            for (StoreItem item : section.getItems()) {
                // Scans every section on the home screen and clicks each item whose call to action
                // matches.
                if (item.getCallToAction().equals(callToAction)) home.onItemClicked(item);
            }
        }
        idle(300);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The clear leaves the queue holding only what later steps start.
        shadowOf(home).clearNextStartedActivities();
        return started;
    }

    /** Opens the crop screen from its home card; returns the intent it starts for its picture. */
    private Intent open(String callToAction) {
        Intent intent = tapCard(callToAction);
        assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        crop = controller.get();
        idle(100);
        // The intent the crop screen started for its picture: the gallery chooser or the camera
        // capture.
        return shadowOf(crop).getNextStartedActivityForResult().intent;
    }

    /** A 400x400 picture in red, green, blue and yellow quarters (top left to bottom right). */
    private static void writePicture(OutputStream out) throws Exception {
        int[] pixels = new int[400 * 400];
        for (int i = 0; i < pixels.length; i++) {
            // i % 400 / 200 is 0 for the left 200 columns and 1 for the right ones, and i / 80000
            // is 1 from row 200 down. For example, row 300 and column 250 give i = 120250 and
            // index 1 + 1 * 2 = 3, which is yellow.
            pixels[i] = new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}[i % 400 / 200 + i / 80000 * 2];
        }
        Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Opens the gallery card and hands back a picked picture. */
    private Intent openWithGalleryPicture() throws Exception {
        Intent chooser = open("galleryCrop");
        File file = new File(context.getFilesDir(), "picked.png");
        writePicture(new FileOutputStream(file));
        // A file Uri stands as the picked picture; 1000 ms lets it load and be shown.
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(1000);
        return chooser;
    }

    /** The picture the cropper draws (legacy graphics draws a BitmapDrawable's bitmap at 0, 0 and no pixels). */
    private Bitmap shown() {
        final Bitmap[] shown = new Bitmap[1];
        // Keeps the last bitmap handed to drawBitmap; it stays null when the view draws none.
        crop.findViewById(R.id.cropperView).draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                shown[0] = bitmap;
            }
        });
        return shown[0];
    }

    /** The colour of the shown picture's top left corner. */
    private int topLeftColour() {
        // (5, 5) lies inside the red top left quarter.
        return shown().getPixel(5, 5);
    }

    private void click(int id) {
        crop.findViewById(id).performClick();
    }

    @Test
    public void galleryPictureShowsAndIsEditedAndACancelledPickClosesTheScreen() throws Exception {
        Intent chooser = openWithGalleryPicture();
        // The chooser wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(Color.RED, topLeftColour());

        // Each edit shows a new bitmap made from the last by its turn or mirror (it maps the vector (1, 2) to these).
        int[][] steps = {{R.id.btnRotateCW, -2, 1}, {R.id.btnRotateCCW, 2, -1},
                {R.id.btnHorizontalFlip, -1, 2}, {R.id.btnVerticalFlip, 1, -2}};
        // Each step compares against the bitmap shown just before it, so the edits chain. For
        // example, a horizontal mirror negates x, so (1, 2) maps to (-1, 2).
        for (int[] step : steps) {
            Bitmap before = shown();
            click(step[0]);
            await(R.id.loadingIndicator, View.GONE);
            Bitmap after = shown();
            assertSame(before, shadowOf(after).getCreatedFromBitmap());
            float[] vector = {1, 2};
            shadowOf(after).getCreatedFromMatrix().mapVectors(vector);
            assertEquals(step[1], vector[0], 0.01);
            assertEquals(step[2], vector[1], 0.01);
        }

        click(R.id.btnCancel);
        assertTrue(crop.isFinishing());

        // Reopened, the screen shows no picture until one arrives, and a cancelled pick finishes
        // it.
        open("galleryCrop");
        assertNull(shown());
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void refusedGallerySetsTheFlagAndHomeThenAsksForStorage() {
        Intent intent = tapCard("galleryCrop");
        // The card's intent is redirected to the refusing subclass, which finishes at once and
        // sets the flag.
        CropImageActivity refused = Robolectric.buildActivity(RefusedGallery.class, intent.setClass(context, RefusedGallery.class)).setup().get();
        assertTrue(refused.isFinishing());
        assertTrue(CropImageActivity.galleryAccessDenied);

        tapCard("galleryCrop");
        // With the flag set, the same tap makes home request a permission with this code instead.
        assertEquals(13446, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cameraPhotoShowsAndItsFileIsDeletedOnClose() throws Exception {
        // Mounted external storage lets the camera path create its photo file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent capture = open("cameraCrop");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes to a content Uri from the app's own FileProvider authority.
        assertEquals("tek.games.net.jigsawpuzzle.provider", output.getAuthority());
        // A declared camera permission that is not granted would make the camera refuse the capture.
        String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertFalse(Arrays.asList(permissions).contains(Manifest.permission.CAMERA));
        writePicture(context.getContentResolver().openOutputStream(output));
        // The photo is named after the crop screen's imageUUID extra and exists once it is written
        // through the Uri.
        File photo = new File(crop.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                crop.getIntent().getStringExtra("imageUUID") + ".jpg");
        assertTrue(photo.exists());

        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(Color.RED, topLeftColour());

        controller.pause().stop().destroy();
        // Destroying the screen deletes the camera photo.
        assertFalse(photo.exists());
    }

    @Test
    public void buildSpendsThePriceOnceAddsTheUsersPuzzleAndPlaysIt() throws Exception {
        openWithGalleryPicture();
        PuzzleListDatabase database = PuzzleListDatabase.getInstance();
        int coins = database.getPurchasedCount();
        RecyclerView homeRows = home.findViewById(R.id.puzzleLists);
        int rows = homeRows.getAdapter().getItemCount();
        // The first slot records the start of the last insertion and the second the start of the
        // last removal; each stays -1 until one happens.
        final int[] insertedAndRemoved = {-1, -1};
        homeRows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                insertedAndRemoved[0] = start;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                insertedAndRemoved[1] = start;
            }
        });
        String uuid = crop.getIntent().getStringExtra("imageUUID");
        File image = new File(AppUtils.getPuzzleImagesPath(crop), uuid + ".jpg");

        // Zoomed in twice and out once, the frame holds a 1.25 times smaller part of the picture.
        click(R.id.btnZoomIn);
        click(R.id.btnZoomIn);
        click(R.id.btnZoomOut);
        click(R.id.btnSelect);
        // Select opens the purchase dialog, whose price text includes 50.
        View confirm = getLatestDialogView(R.id.btnConfirmPurchase);
        assertTrue(((TextView) confirm.getRootView().findViewById(R.id.txtPurchasePrice)).getText().toString().contains("50"));
        confirm.performClick();
        // The second tap must not spend the price twice; the balance drops by exactly 50.
        confirm.performClick();
        await(R.id.pnlPostPurchaseButtonHolder, View.VISIBLE);
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        int[] grid = AppUtils.getPuzzleLayout(crop);
        // 400 / 1.25 = 320 px wide, within 1, with the same shape as the puzzle layout's grid[0] /
        // grid[1] ratio.
        assertEquals(400 / 1.25, saved.getWidth(), 1);
        assertEquals((float) grid[0] / grid[1], (float) saved.getWidth() / saved.getHeight(), 0.01);
        // The saved top left is still mostly red.
        assertTrue(Color.red(saved.getPixel(5, 5)) > 200 && Color.green(saved.getPixel(5, 5)) < 60);
        assertEquals(coins - 50, database.getPurchasedCount());
        // A new row appears at position 0, and its first item is the built puzzle.
        assertEquals(rows + 1, homeRows.getAdapter().getItemCount());
        StoreItem mine = database.getSections(false).get(0).getItems().get(0);
        assertEquals(uuid, mine.getUuid());
        assertEquals(0, insertedAndRemoved[0]);
        assertEquals(View.GONE, crop.findViewById(R.id.pnlPrePurchaseButtonHolder).getVisibility());

        // The ready dialog opened by itself: play starts the game with the new puzzle.
        getLatestDialogView(R.id.btnStartGame).performClick();
        idle(300);
        Intent play = shadowOf(crop).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        // The play intent carries the puzzle as JSON, its uuid, the saved image path, a metadata
        // path and a coin award above 0.
        assertEquals(uuid, new JSONObject(play.getStringExtra("puzzleItem")).getString("uuid"));
        assertEquals(uuid, play.getStringExtra("puzzleUUID"));
        assertEquals(image.getPath(), play.getStringExtra("puzzleImagePath"));
        assertNotNull(play.getStringExtra("metaDataPath"));
        assertTrue(play.getIntExtra("puzzleCoinAward", 0) > 0);
        assertTrue(crop.isFinishing());

        // Deleting it on the home screen empties and hides the section again.
        home.confirmDeleteItem(mine);
        getLatestDialogView(R.id.btnPositiveResponse).performClick();
        idle(100);
        assertEquals(0, insertedAndRemoved[1]);
        // Deleting removes the row at position 0 and restores the earlier row count.
        assertEquals(rows, homeRows.getAdapter().getItemCount());
    }

    @Test
    public void buildWithTooFewCoinsSavesAndSpendsNothing() throws Exception {
        openWithGalleryPicture();
        PuzzleListDatabase database = PuzzleListDatabase.getInstance();
        // Leaves the balance at 49, one coin below the price of 50.
        database.deleteRemoteEntry(database.getPurchasedCount() - 49);
        File image = new File(AppUtils.getPuzzleImagesPath(crop), crop.getIntent().getStringExtra("imageUUID") + ".jpg");

        click(R.id.btnSelect);
        View confirm = getLatestDialogView(R.id.btnConfirmPurchase);
        confirm.performClick();
        // Nothing becomes visible on this path, so the test sleeps and idles instead of calling
        // await.
        Thread.sleep(200);
        idle(1500);
        // No image was saved, no coins were spent, and the pre-purchase buttons are still shown.
        assertFalse(image.exists());
        assertEquals(49, database.getPurchasedCount());
        assertEquals(View.VISIBLE, crop.findViewById(R.id.pnlPrePurchaseButtonHolder).getVisibility());
    }

    private static View getLatestDialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }
}
