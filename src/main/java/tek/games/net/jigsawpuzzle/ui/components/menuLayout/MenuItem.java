/*
 * Wraps a menu action together with a default label and icon resource pair and an optional
 * alternate pair. The getters return the alternate pair only while the item is unlocked and both
 * alternate ids are set; otherwise they return the default pair. The item id comes from the
 * action's hash code, and the adapter uses it as a stable row id.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

public class MenuItem {
    private MenuAction source;

    //default state
    private int defaultLabel, defaultIcon;

    //alternate state
    private int altLabel, altIcon;
    private boolean isLocked;

    public MenuItem(MenuAction source, int defaultLabel, int defaultIcon) {
        // With no alternate pair given, -1 marks it as absent and the item starts locked, so the
        // default resources are always shown.
        setValues(source, defaultLabel, defaultIcon, -1, -1, true);
    }

    public MenuItem(MenuAction source, int defaultLabel, int defaultIcon, int altLabel, int altIcon, boolean isLocked) {
        setValues(source, defaultLabel, defaultIcon, altLabel, altIcon, isLocked);
    }

    private void setValues(MenuAction source, int defaultLabel, int defaultIcon, int altLabel, int altIcon, boolean isLocked) {
        this.source = source;
        this.defaultLabel = defaultLabel;
        this.defaultIcon = defaultIcon;
        this.altLabel = altLabel;
        this.altIcon = altIcon;
        this.isLocked = isLocked;
    }

    public int getIconRes() {
        return !isLocked && hasAltResources() ? altIcon : defaultIcon;
    }

    public int getLabelRes() {
        return !isLocked && hasAltResources() ? altLabel : defaultLabel;
    }

    public MenuAction getSource() {
        return source;
    }

    public boolean hasAltResources() {
        // -1 means "not set"; both alternate ids must be set, since a single one would leave a
        // label without an icon or the reverse.
        return altLabel != -1 && altIcon != -1;
    }

    public long getItemId() {
        // Two items wrapping equal actions get the same id.
        return source.hashCode();
    }
}
