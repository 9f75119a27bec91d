package co.pritavio.androidcore.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import java.util.List;

/**
 * Favorites Fragment
 * <p>
 * Lists the favorite pages by name. A tap opens the page; a swipe removes it from the favorites
 * once the undo window has passed.
 * </p>
 */
public class FavoritesFragment extends BaseFragment {

    private OnPageSelectedListener mPageListener;
    private FavoritesAdapter mAdapter;
    private TextView mEmptyView;

    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mPageListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_text);
        mEmptyView.setText(R.string.favorites_empty);

        mAdapter = new FavoritesAdapter(mPrefs.getFavorites());
        mAdapter.setOnItemClickListener(new OnItemClickListener<Page>() {
            @Override
            public void onItemClick(Page page, int position) {
                mPageListener.onPageSelected(page, mPrefs.getCurrentPage());
            }

            @Override
            public void onLongItemClick(Page page, int position) {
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
        updateEmptyView();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.remove(viewHolder.getAdapterPosition(), recyclerView);
            }
        }).attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPageListener.onPageResumed(null, getString(R.string.menu_favorites));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_favorites);
    }

    private void updateEmptyView() {
        mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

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
                mNameView = itemView.findViewById(R.id.name);
            }
        }
    }
}
