/*
 * Binds a list of search results into RecyclerView rows inflated from item_search_result. Each row
 * shows a title, a body rendered from HTML, an update-date line and an optional image. ViewHolder
 * looks up the four child views once, when a row is created, and onBindViewHolder reuses them on
 * every rebind. Tapping a row looks up the result's page id through PreferenceHelper. It then
 * passes that page and the current page to the row's context, which must implement
 * OnPageSelectedListener.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.SearchResult;
import co.pritavio.androidcore.view.OnPageSelectedListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    /**
     * The caller's list is held by reference, so getItemCount and onBindViewHolder read it
     * directly, and any change to it needs a matching notify call.
     */
    private List<SearchResult> mSearchResults;
    private FragmentManager fragmentManager;

    public SearchResultsAdapter(FragmentActivity activity, ArrayList<SearchResult> searchResults) {
        mSearchResults = searchResults;
        fragmentManager = activity.getSupportFragmentManager();
    }

    @Override
    public SearchResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own layout params apply.
        View searchResultView = inflater.inflate(R.layout.item_search_result, parent, false);
        ViewHolder viewHolder = new ViewHolder(searchResultView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SearchResultsAdapter.ViewHolder holder, int position) {
        SearchResult result = mSearchResults.get(position);

        TextView titleTextView = holder.titleTextView;
        TextView bodyTextView = holder.bodyTextView;
        ImageView imageView = holder.imageView;
        TextView dateTextView = holder.dateTextView;

        // Holders are recycled, so the image is hidden first; otherwise a row without an image URL
        // would keep showing the previous result's picture.
        imageView.setVisibility(View.GONE);

        titleTextView.setText(result.getTitle());
        titleTextView.setTextColor(ColorHelper.getPrimaryColor(titleTextView.getContext()));
        // The body is parsed as HTML, so markup in the result renders as styled text instead of
        // raw tags.
        bodyTextView.setText(Html.fromHtml(result.getBody()));
        if(!result.getUpdatedAt().isBlank()) {
            String localeDate = result.getDisplayUpdatedDate(result.getUpdatedAt());
            dateTextView.setText("Last updated on " + localeDate);
        } else {
            dateTextView.setText("Last update not known");
        }
        if (result.getImageUrl() != null) {
            Picasso.get().load(result.getImageUrl()).into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }

        // The page id is captured at bind time, so the listener set on this bind always opens the
        // result that was bound with it.
        String pageId = result.getPageId();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the row's context to implement OnPageSelectedListener; any
                // other context throws ClassCastException on tap.
                OnPageSelectedListener activity = (OnPageSelectedListener)view.getContext();
                PreferenceHelper prefs = PreferenceHelper.getInstance(view.getContext());

                // Both pages are read from preferences when the user taps, not at bind time, so
                // the current page reflects the selection at the moment of the tap.
                Page page = prefs.getPageById(pageId);
                Page currentPage = prefs.getCurrentPage();

                activity.onPageSelected(page, currentPage);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSearchResults.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView bodyTextView;
        public ImageView imageView;
        public TextView dateTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.resultTitle);
            bodyTextView = itemView.findViewById(R.id.resultBody);
            imageView = itemView.findViewById(R.id.resultImage);
            dateTextView = itemView.findViewById(R.id.resultUpdateDate);
        }
    }
}
