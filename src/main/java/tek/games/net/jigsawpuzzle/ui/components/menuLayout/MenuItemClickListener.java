/*
 * Callback that a menu row calls with its item when tapped.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

public interface MenuItemClickListener {
    void onItemSelected(MenuItem item);
}
