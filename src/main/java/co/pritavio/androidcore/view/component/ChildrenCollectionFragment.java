/*
 * Lists the child menus of the current location as a grid or a vertical list, and forwards a tap
 * on any entry to the host activity as a menu selection. onCreate picks which menu list to show
 * from the stored application structure and reads the ChildrenCollection component from the
 * arguments. onCreateView builds a RecyclerView whose layout manager and item decoration depend on
 * isGrid. The inner adapter reads the fragment's mChildren list directly for its count, binding
 * and clicks. A configuration change rebuilds the grid layout so the column count is read from
 * resources again.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.component.ChildrenCollection;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.GridDividerItemDecoration;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment used to show the children collection component
 */
public class ChildrenCollectionFragment extends BaseFragment {
    private static final String ARG_CHILDREN_COLLECTION = "ChildrenCollectionFragment.ChildrenCollection";

    private ChildrenCollection mChildrenCollection;
    /**
     * Menus shown by the adapter. They are chosen once in onCreate and read by getItemCount,
     * onBindViewHolder and the ViewHolder click handler.
     */
    private List<Menu> mChildren;
    private OnPageSelectedListener mPageClickListener;
    private RecyclerView mRecyclerView;
    /**
     * Decoration currently attached to mRecyclerView, kept so a later layout rebuild can remove it
     * before another is added.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    public ChildrenCollectionFragment() {
    }

    /**
     * Creates a new instance of this fragment
     *
     * @param childrenCollection Children Collection component to render
     * @return ChildrenCollectionFragment instance
     */
    public static ChildrenCollectionFragment newInstance(ChildrenCollection childrenCollection) {
        ChildrenCollectionFragment fragment = new ChildrenCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHILDREN_COLLECTION, childrenCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty, so the adapter reports zero items when no branch below finds a menu. That
        // happens when there is no current menu, no mapping for the page id, or a mapping to a
        // menu id missing from structureMap.
        mChildren = new ArrayList<>();

        // This is the home page, show all structures of the application
        if (mPrefs.getCurrentPage().id.equals(mPrefs.getHomePage().id)) {
            mChildren = mPrefs.getApplication().structures;
        } else {
            // Use the children of the current menu
            if (mPrefs.getCurrentMenu() != null) {
                mChildren = mPrefs.getCurrentMenu().children;
            } else {
                // Look up the menu item the current page is mapped to
                String menuId = mPrefs.getApplication().pageIdtoMenuId.get(mPrefs.getCurrentPage().id);
                if (menuId != null) {
                    Menu menu = mPrefs.getApplication().structureMap.get(menuId);
                    if (menu != null) {
                        mChildren = menu.children;
                    }
                }
            }
        }
        if (getArguments() != null) {
            mChildrenCollection = (ChildrenCollection) getArguments().getSerializable(ARG_CHILDREN_COLLECTION);

            // A missing presentation falls back to "list", so presentation is never null once
            // onCreate has run with arguments.
            if (mChildrenCollection.fields.presentation == null) {
                mChildrenCollection.fields.presentation = "list";
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting context must implement OnPageSelectedListener, otherwise this cast throws
        // ClassCastException.
        mPageClickListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the grid depends on the configuration. Its column count comes from an integer
        // resource that can differ by configuration, so the layout manager and divider are rebuilt
        // with the new value.
        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());

        final View view = localInflater.inflate(R.layout.component_children_collection, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Only a short tap does anything: it passes the tapped Menu and the current page to the
        // host. Long presses are ignored.
        final ChildrenCollectionAdapter adapter = new ChildrenCollectionAdapter(new OnItemClickListener<Menu>() {
            @Override
            public void onLongItemClick(Menu item, int position) {

            }

            @Override
            public void onItemClick(Menu item, int position) {
                mPageClickListener.onMenuSelected(item, mPrefs.getCurrentPage());
            }
        });

        if (mChildrenCollection.isGrid()) {
            initializeGridLayout();
        } else {
            initializeListLayout();
        }

        // Nested scrolling is turned off so an enclosing scrolling container, rather than this
        // list, handles the scroll gestures.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    private void initializeGridLayout() {
        // For example, with the resource set to 3, items fill rows of three and the divider
        // decoration is given the same 3 columns. The same divider drawable is passed for both of
        // its drawable arguments.
        int columns = getResources().getInteger(R.integer.children_collection_columns);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        // Removing the previous decoration first keeps dividers from stacking each time this runs
        // after a configuration change.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }

        mItemDecoration = new GridDividerItemDecoration(ContextCompat.getDrawable(getActivity(),
                R.drawable.divider_simple),
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_simple), columns);
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    private void initializeListLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Switching to a list drops any grid dividers. The list layout gets no decoration of its
        // own.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
    }

    /**
     * Adapter over the enclosing fragment's mChildren. It reads that field on each call rather
     * than holding its own list.
     */
    public class ChildrenCollectionAdapter extends RecyclerView.Adapter<ChildrenCollectionAdapter.ViewHolder> {
        private final OnItemClickListener<Menu> mListener;

        public ChildrenCollectionAdapter(OnItemClickListener<Menu> listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mChildren.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Menu menu = mChildren.get(position);

            holder.mNameView.setText(menu.name);
            // The menu's color tints whichever icon is chosen below.
            int color = ColorHelper.getColor(getActivity(), menu.color);

            // Icon choice, in order: a remote glyph_image loaded by Picasso and tinted with a
            // color filter, else a font icon named by glyph, else a generic FontAwesome file icon.
            if (menu.glyph_image != null) {
                Picasso.get().load(menu.glyph_image.fields.url)
                        .placeholder(R.drawable.spinning_progress)
                        .into(holder.mIconView);
                holder.mIconView.setColorFilter(color);
            } else {
                if (!TextUtils.isEmpty(menu.glyph)) {
                    IconDrawable iconDrawable = new IconDrawable(getActivity(), menu.glyph).color(color);
                    holder.mIconView.setImageDrawable(iconDrawable);
                } else {
                    IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_file).color(color);
                    holder.mIconView.setImageDrawable(iconDrawable);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The item layout follows the same isGrid test as the layout manager, so grid cells
            // and list rows inflate different layouts.
            if (mChildrenCollection.isGrid()) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_grid, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_children_collection_list, parent, false);
            }
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mIconView;
            public TextView mNameView;

            public ViewHolder(final View itemView) {
                super(itemView);

                mIconView = itemView.findViewById(R.id.glyph);
                mNameView = itemView.findViewById(R.id.name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind, so it
                        // matches the item the holder currently shows.
                        int position = getAdapterPosition();
                        mListener.onItemClick(mChildren.get(position), position);
                    }
                });
            }
        }
    }
}
