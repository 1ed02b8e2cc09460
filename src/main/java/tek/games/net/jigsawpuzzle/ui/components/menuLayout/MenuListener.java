/*
 * Callbacks for menu events: a named event with an int value, a named event carrying a
 * ResultCallback, or a direct MenuAction.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public interface MenuListener {
    void onMenuEvent(String eventName, int value);
    void onMenuEventWithData(String eventName, ResultCallback data);
    void onMenuAction(MenuAction action);
}
