/*
 * Checks one ImageLoadTask batch that holds two requests. The first request copies a three-byte
 * file from the cache folder, and the second points at a source that does not exist. The test
 * blocks on the task, then drains the main looper so that any listener calls posted there have
 * run. It then checks the copied file, how the requests were split into succeeded and failed, and
 * the completed counts reported along the way.
 */
package tek.games.net.jigsawpuzzle.modules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {

    @Test
    public void copiesALocalSourceAndReportsAMissingOneAsFailed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File source = new File(activity.getCacheDir(), "source.jpg");
        // Three bytes, so a copy length of 3 shows that the whole content arrived.
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File folder = new File(activity.getFilesDir(), "puzzleImages");

        final List<Integer> progress = new ArrayList<>();
        // A one-slot array lets the anonymous listener hand back the single batch result.
        final ImageLoadTask.DownloadResult[] finished = new ImageLoadTask.DownloadResult[1];
        ImageLoadTask task = new ImageLoadTask(Glide.with(activity), 5, 0, true, new ImageLoadTask.DownloadEventListener() {
            @Override
            public void onItemProgress(ImageLoadTask.DownloadProgress p) {
                progress.add(p.getCompletedCount());
            }

            @Override
            public void onBatchFinished(ImageLoadTask.DownloadResult result) {
                finished[0] = result;
            }
        });
        ImageLoadTask.DownloadRequest copy = new ImageLoadTask.DownloadRequest(source.getPath(), folder.getPath(), "a.jpg");
        // This source lies inside the target folder and is never written, so the request must fail
        // and "b.jpg" must not appear.
        ImageLoadTask.DownloadRequest missing = new ImageLoadTask.DownloadRequest(new File(folder, "none.jpg").getPath(), folder.getPath(), "b.jpg");
        // get() waits for the background work to end; idle() then runs whatever the task queued on
        // the main thread.
        task.execute(copy, missing).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, new File(folder, "a.jpg").length());
        assertEquals(false, new File(folder, "b.jpg").exists());
        assertEquals(copy, finished[0].succeeded.get(0));
        assertEquals(missing, finished[0].failed.get(0));
        // There is one progress report per request, counting 1 and then 2, so the failed request
        // also advances the count.
        assertEquals("[1, 2]", progress.toString());
    }
}
