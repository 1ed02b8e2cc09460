package tek.games.net.jigsawpuzzle.ui.components;

/** Reports the step a long task has reached. */
public interface ProgressCallback {
    void onProgress(int step);
}
