/*
 * Holds the views of one menu row, found once in the constructor. bind wires a tap on the row
 * container to the listener, then fills the icon and label from the item. The resource ids are
 * read at bind time, so a change in an item's lock state shows only after its row is bound again.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout menuItemHolder;
    private ImageView iconView;
    private LabelView labelView;
    public MenuItemViewHolder(View itemView) {
        super(itemView);
        menuItemHolder = (LinearLayout) itemView.findViewById(R.id.menuItemHolder);
        iconView = (ImageView) itemView.findViewById(R.id.imgMenuItemIcon);
        labelView = (LabelView) itemView.findViewById(R.id.txtMenuItemLabel);
    }

    public void bind(final MenuItem item, final MenuItemClickListener listener) {
        // With a null listener no click handler is set here, so any handler from an earlier bind
        // of this holder stays attached.
        if (listener != null) {
            menuItemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(item);
                    }
                }
            });
        }
        bindContent(item);
    }

    private void bindContent(MenuItem item) {
        // If any row view is missing from the layout, or the item is null, the row keeps whatever
        // it showed before.
        if(iconView != null && labelView != null && item != null) {
            iconView.setImageResource(item.getIconRes());
            labelView.setText(item.getLabelRes());
        }
    }
}
