package co.pritavio.androidcore.view.custom;

import android.view.View;
import android.widget.ImageView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;
import com.mikepenz.materialdrawer.R;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.List;

/**
 * A primary drawer item that can also hold sub items. A tap on the item runs its own click
 * listener; a tap on its arrow expands or collapses the sub items through the drawer adapter's
 * expandable extension. A secondary item is drawn smaller and indented, as a sub item.
 * <p>
 * Built like PrimaryDrawerItem but typed on itself, so every chained with* call returns this class.
 * </p>
 */
public class CustomPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomPrimaryDrawerItem> {

    private final FastAdapter<IDrawerItem> mAdapter;
    private int mArrowColor;
    private boolean mExpandable;
    private boolean mSecondary;

    public CustomPrimaryDrawerItem(FastAdapter<IDrawerItem> adapter) {
        mAdapter = adapter;
    }

    public CustomPrimaryDrawerItem withArrowColor(int color) {
        mArrowColor = color;
        return this;
    }

    public CustomPrimaryDrawerItem withExpandable(boolean expandable) {
        mExpandable = expandable;
        return this;
    }

    public CustomPrimaryDrawerItem withSecondary(boolean secondary) {
        mSecondary = secondary;
        withLevel(secondary ? 2 : 1);
        return this;
    }

    public CustomPrimaryDrawerItem withIcon(String url) {
        return withIcon(new ImageHolder(url));
    }

    /**
     * Only the arrow expands, so a tap on the item never does.
     */
    @Override
    public boolean isAutoExpanding() {
        return false;
    }

    @Override
    public int getType() {
        if (mSecondary) {
            return R.id.material_drawer_item_secondary;
        }
        return mExpandable ? R.id.material_drawer_item_expandable_badge : super.getType();
    }

    @Override
    public int getLayoutRes() {
        if (mSecondary) {
            return R.layout.material_drawer_item_secondary;
        }
        return mExpandable ? R.layout.material_drawer_item_expandable_badge : super.getLayoutRes();
    }

    @Override
    public void bindView(final AbstractBadgeableDrawerItem.ViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);
        // The base class only draws local icons; a url icon goes through the DrawerImageLoader.
        ImageHolder icon = getIcon();
        if (icon != null && icon.getUri() != null) {
            ImageView iconView = viewHolder.itemView.findViewById(R.id.material_drawer_icon);
            iconView.setVisibility(View.VISIBLE);
            icon.applyTo(iconView, null);
        }
        if (mSecondary || !mExpandable) {
            return;
        }
        ImageView arrow = viewHolder.itemView.findViewById(R.id.material_drawer_arrow);
        arrow.setImageDrawable(new IconDrawable(arrow.getContext(), FontAwesomeIcons.fa_chevron_down)
                .color(mArrowColor));
        arrow.setRotation(isExpanded() ? 180 : 0);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandableExtension<IDrawerItem> expandable = mAdapter.getExtension(ExpandableExtension.class);
                expandable.toggleExpandable(viewHolder.getAdapterPosition());
                v.animate().rotation(isExpanded() ? 180 : 0).start();
            }
        });
    }
}
