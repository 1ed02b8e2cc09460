package tek.games.net.jigsawpuzzle.ui.components;

/** Hands the outcome of a task (a Boolean, a String, a Uri, an Exception or null) to its caller. */
public interface ResultCallback {
    void onResult(Object result);
}
