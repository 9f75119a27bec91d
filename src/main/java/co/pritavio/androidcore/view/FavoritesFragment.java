/*
 * Shows the favorite pages from preferences as a swipeable list. The adapter is built from the
 * stored favorites each time the view is created. A tap asks the host to open the page. A removal
 * that outlasts the undo window toggles the page out of the favorites, and an adapter observer
 * shows the empty text only when no rows remain.
 */
package co.pritavio.androidcore.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import java.util.List;

/**
 * Lists the favorite pages by name. A tap opens the page; a swipe removes it from the favorites
 * once the undo window has passed.
 */
public class FavoritesFragment extends BaseFragment {

    private FavoritesAdapter mAdapter;
    private TextView mEmptyView;

    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt from preferences in every onCreateView, so coming back to this screen shows the
        // current favorites.
        mAdapter = new FavoritesAdapter(mPrefs.getFavorites());
        mAdapter.setOnItemClickListener(new OnItemClickListener<Page>() {
            @Override
            public void onItemClick(Page page, int position) {
                // Sends the tapped page together with the page currently recorded in preferences.
                mPageListener.onPageSelected(page, mPrefs.getCurrentPage());
            }
        });
        // The page is still a favorite until the undo window has passed, so toggling removes it.
        mAdapter.setOnItemRemovedListener(new SwipeToDeleteAdapter.OnItemRemovedListener<Page>() {
            @Override
            public void onItemRemoved(Page page) {
                mPrefs.toggleFavorite(page);
            }
        });
        // Removals and undos both go through the adapter's notifications.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });

        // inflateList adds swipe handling because FavoritesAdapter is a SwipeToDeleteAdapter.
        View view = inflateList(inflater, container, mAdapter);
        mEmptyView = view.findViewById(R.id.empty_text);
        mEmptyView.setText(R.string.favorites_empty);
        // Set once here because the observer fires only on later changes; with zero favorites the
        // empty text shows at once.
        updateEmptyView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the title comes back after returning from another screen.
        showTitle(R.string.menu_favorites);
    }

    private void updateEmptyView() {
        // VISIBLE only when the count is zero; GONE otherwise, which removes the text from the
        // layout.
        mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds each page's name into an item_list_text row. mDataset, read in onBindViewHolder, is
     * the base adapter's list of pages.
     */
    private class FavoritesAdapter extends SwipeToDeleteAdapter<Page, FavoritesAdapter.PageViewHolder> {

        FavoritesAdapter(List<Page> pages) {
            super(pages, R.string.favorite_removed);
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_text, parent, false));
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            holder.mNameView.setText(mDataset.get(position).name);
        }

        class PageViewHolder extends SwipeToDeleteAdapter<Page, PageViewHolder>.ViewHolder {
            final TextView mNameView;

            PageViewHolder(View itemView) {
                super(itemView);
                // The row layout must contain R.id.name, or binding a row throws.
                mNameView = itemView.findViewById(R.id.name);
            }
        }
    }
}
