/*
 * Saves a batch of images on the AsyncTask background thread, one item at a time. Each item is
 * either only checked where it already is, or copied to its target path from a local file or from
 * Glide's download of a remote or asset source. Every item then goes into the succeeded or failed
 * list of one DownloadResult. A progress object is published after each item, and the finished
 * result is passed to the listener on the main thread through AsyncTask's callbacks.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.util.AppUtils;

/**
 * Saves images into a folder one after another: a source that is a file path is copied, any other
 * source (a URL or an asset Uri) is fetched through Glide. Reports progress after each item and,
 * at the end, which items succeeded and which failed.
 */
public class ImageLoadTask extends AsyncTask<ImageLoadTask.DownloadRequest, ImageLoadTask.DownloadProgress, ImageLoadTask.DownloadResult> {

    /**
     * AsyncTask calls both methods on the main thread: onItemProgress once per item handled, and
     * onBatchFinished once if the task is not cancelled.
     */
    public interface DownloadEventListener {
        void onItemProgress(DownloadProgress progress);

        void onBatchFinished(DownloadResult result);
    }

    /**
     * One image to save as targetDir/fileName. With an empty folder and name the source is
     * already where it is used (isLocal) and is only checked.
     */
    public static class DownloadRequest {
        private final String sourcePath;
        private final String targetDir;
        private final String fileName;

        public DownloadRequest(String sourcePath, String targetDir, String fileName) {
            this.sourcePath = sourcePath;
            this.targetDir = targetDir;
            this.fileName = fileName;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        /**
         * The folder and name are joined with "/", so targetDir should not end with a slash.
         */
        public String getTargetPath() {
            return targetDir + "/" + fileName;
        }

        /**
         * Both parts must be empty; a folder with no file name still counts as a copy target.
         */
        public boolean isLocal() {
            return targetDir.length() == 0 && fileName.length() == 0;
        }
    }

    public static class DownloadProgress {
        private final DownloadRequest item;
        private final int completedCount;

        DownloadProgress(DownloadRequest item, int completedCount) {
            this.item = item;
            this.completedCount = completedCount;
        }

        public DownloadRequest getItem() {
            return item;
        }

        public int getCompletedCount() {
            return completedCount;
        }
    }

    public static class DownloadResult {
        public final ArrayList<DownloadRequest> succeeded = new ArrayList<>();
        public final ArrayList<DownloadRequest> failed = new ArrayList<>();
    }

    /**
     * Sources that start with this prefix count as present in check-only mode without being looked
     * up.
     */
    private static final String ASSET_URI = "file:///android_asset/";

    private final RequestManager requestManager;
    private final int timeoutSeconds;
    private final int delayBetweenItemsMs;
    private final boolean overwriteExisting;
    private final DownloadEventListener listener;

    /**
     * @param timeoutSeconds longest wait for one download
     * @param delayBetweenItemsMs pause before each item after the first
     * @param overwriteExisting when false, an image already in the folder counts as saved
     */
    public ImageLoadTask(RequestManager requestManager, int timeoutSeconds, int delayBetweenItemsMs,
                         boolean overwriteExisting, DownloadEventListener listener) {
        this.requestManager = requestManager;
        this.timeoutSeconds = timeoutSeconds;
        this.delayBetweenItemsMs = delayBetweenItemsMs;
        this.overwriteExisting = overwriteExisting;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... requests) {
        DownloadResult result = new DownloadResult();
        // Cancellation is checked before each item, so items not yet reached when the task is
        // cancelled end up in neither list.
        for (int i = 0; i < requests.length && !isCancelled(); i++) {
            // The pause comes before every item except the first, so n items wait n−1 times.
            if (i > 0 && delayBetweenItemsMs > 0) {
                SystemClock.sleep(delayBetweenItemsMs);
            }
            (save(requests[i]) ? result.succeeded : result.failed).add(requests[i]);
            // completedCount counts every handled item, failed ones included; for three requests
            // it runs 1, 2, 3.
            publishProgress(new DownloadProgress(requests[i], i + 1));
        }
        return result;
    }

    private boolean save(DownloadRequest request) {
        String source = request.getSourcePath();
        // Any source without "://" is treated as a file path, while URLs and asset Uris go through
        // Glide.
        boolean isFile = !source.contains("://");
        if (request.isLocal()) {
            // In check-only mode, a remote URL always fails, because neither test can pass for it.
            return source.startsWith(ASSET_URI) || (isFile && new File(source).exists());
        }
        File target = new File(request.getTargetPath());
        // The existing file is taken as good without checking its size or content.
        if (target.exists() && !overwriteExisting) {
            return true;
        }
        FutureTarget<File> download = null;
        try {
            File sourceFile;
            if (isFile) {
                sourceFile = new File(source);
            } else {
                download = requestManager.load(source).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                // This blocks for at most timeoutSeconds; a timeout or load error throws and is
                // caught below, and the item is reported as failed.
                sourceFile = download.get(timeoutSeconds, TimeUnit.SECONDS);
            }
            target.getParentFile().mkdirs();
            // The bytes go to a ".part" file first and are renamed at the end, so the target path
            // never holds a half-written image; a failed rename also counts as failure.
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            return partial.renameTo(target);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
            return false;
        } finally {
            if (download != null) {
                // The Glide request is cancelled in every case once the copy is over, whether it
                // succeeded or failed.
                download.cancel(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... progress) {
        if (listener != null) {
            // Only one progress object is published per call, so only the first element is read.
            listener.onItemProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onBatchFinished(result);
        }
    }
}
