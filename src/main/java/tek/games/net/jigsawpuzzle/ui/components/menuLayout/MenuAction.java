package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

/**
 * The action a menu entry stands for, handed to MenuListener.onMenuAction.
 */
public enum MenuAction {
    LOGIN, RATE, SHARE, OTHER, HISTORY, EXIT,
    GHOST_IMAGE, PREVIEW_IMAGE, MAGIC_ZOOM, SCATTER, SWEEP, AUTO_PLAY,
    BACKGROUND_IMAGE, MUSIC_SOUND, TUTORIAL, HOME
}
