/*
 * Searches the application's pages held in the inherited mPrefs for a term and lists the matches
 * in a RecyclerView. onCreate reads the term from the arguments, then onCreateView runs
 * getSearchResults. That method checks each page title and walks the page's components through
 * searchComponents, recursing into component collections and building a bolded snippet for
 * markdown hits with getHighlightedString. The resulting list is handed to SearchResultsAdapter
 * and later sorted in place by the sort button, so adapter and fragment share one list instance
 * and each change is followed by notifyDataSetChanged. Results start in descending order, matching
 * the initial sortFlag.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.SearchResult;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Markdown;
import co.pritavio.androidcore.view.custom.recyclerview.SearchResultsAdapter;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search Fragment
 *
 * Shows the search results found in the pages and their components
 *
 */
public class SearchFragment extends BaseFragment {

    /**
     * Search text as entered, kept in its original case for the results message; the matching code
     * receives a lowercased copy.
     */
    private String mSearchTerms;
    private static String SEARCH_TERM;

    private SearchResultsAdapter adapter;
    /**
     * Same list object the adapter was built with; it is reordered or refilled in place rather
     * than replaced, since the adapter keeps its own reference to this instance.
     */
    private ArrayList<SearchResult> searchResults;
    private TextView noResultsLabel;
    private ImageView sortIcon;
    /**
     * Current sort direction; starts as DESC because getSearchResults already returns results in
     * reverse natural order.
     */
    private String sortFlag = "DESC";


    public static SearchFragment newInstance(String searchTerm) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TERM, searchTerm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            mSearchTerms = getArguments().getString(SEARCH_TERM);
        }

        // Needed so onCreateOptionsMenu is called and the search menu items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        RecyclerView rvSearchResults = view.findViewById(R.id.rvSearchResults);
        noResultsLabel = view.findViewById(R.id.noResultsLabel);

        // Hide the favorite button if it's in the rootview.
        FloatingActionButton fabLike = mParentContainer.findViewById(R.id.fab_favorite);
        // The favorite button belongs to the parent container, not to this layout, so it is looked
        // up there and hidden while results are shown.
        fabLike.setVisibility(View.GONE);

        noResultsLabel.setVisibility(View.GONE);

        // Terms are lowercased here because getSearchResults and searchComponents lowercase only
        // the text they search, not the terms themselves.
        searchResults = getSearchResults(mSearchTerms.toLowerCase());

        adapter = new SearchResultsAdapter(getActivity(), searchResults);
        rvSearchResults.setAdapter(adapter);
        rvSearchResults.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView resultsMessage = view.findViewById(R.id.resultsMessage);
        resultsMessage.setText("Showing " + searchResults.size() +" results for \"" + mSearchTerms + "\"");
        // noResultsLabel was hidden above and is shown only when the search found nothing.
        if(searchResults.size() == 0) {
            noResultsLabel.setVisibility(View.VISIBLE);
        }
        LinearLayout sortButton = view.findViewById(R.id.sortButton);
        sortIcon = view.findViewById(R.id.sortIcon);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to reorder on an empty list, so the flag and icon stay as they are.
                if (searchResults.size() <= 0)
                    return;

                // From DESC the list is sorted into SearchResult's natural order and the icon
                // shown upright; from ASC it is sorted in reverse and the icon flipped with a
                // negative vertical scale.
                if (sortFlag == "DESC") {
                    Collections.sort(searchResults);
                    sortIcon.setScaleY(1.0f);
                    sortFlag = "ASC";
                } else if (sortFlag == "ASC") {
                    Collections.sort(searchResults, Collections.<SearchResult>reverseOrder());
                    sortIcon.setScaleY(-1.0f);
                    sortFlag = "DESC";
                }

                // The adapter holds this same list, so a redraw is enough after the in-place sort.
                adapter.notifyDataSetChanged();
            }
        });

        ConstraintLayout resultsBar = view.findViewById(R.id.resultsBar);
        // The results bar takes the app's primary color supplied by ColorHelper.
        resultsBar.setBackgroundColor(ColorHelper.getPrimaryColor(getContext()));

        return view;
    }

    private void executeSearch(TextView etSearch, TextView resultsMessage) {
        String searchStr = etSearch.getText().toString();
        etSearch.clearFocus();
        //get rid of the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        if(!searchStr.isBlank()) {
            noResultsLabel.setVisibility(View.GONE);
            mSearchTerms = searchStr;
            ArrayList<SearchResult> newResults = getSearchResults(mSearchTerms.toLowerCase());
            searchResults.clear();
            searchResults.addAll(newResults);
            resultsMessage.setText("Showing " + searchResults.size() +" results for \"" + mSearchTerms + "\"");
            sortIcon.setScaleY(-1.0f);
            sortFlag = "DESC";
            if(newResults.size() == 0) {
                noResultsLabel.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } else {
            Snackbar.make(mParentContainer, getResources().getText(R.string.empty_search_error), Snackbar.LENGTH_LONG).show();
        }
    }

    //Loading the search results, it will go through all pages and components
    private ArrayList<SearchResult> getSearchResults(String searchTerms) {
      // For each page, a title match adds one result labelled as a title match, then every
      // component hit on that page is appended, so one page can yield several results: a page
      // whose title and two markdown blocks contain the term gives three.
      ArrayList<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < mPrefs.getApplication().pages.size(); i++) {
            if (mPrefs.getApplication().pages.get(i).name.toLowerCase().contains(searchTerms)) {
                results.add(new SearchResult(mPrefs.getApplication().pages.get(i).name, getString(R.string.search_title_match),  mPrefs.getApplication().pages.get(i).id, mPrefs.getApplication().pages.get(i).updated_at));
            }
            results.addAll(searchComponents(mPrefs.getApplication().pages.get(i).components, searchTerms, i));
        }
        // Final order is the reverse of SearchResult's natural order, which is the DESC state the
        // sort button assumes.
        Collections.sort(results, Collections.<SearchResult>reverseOrder());

        return results;
    }

    // Look at a pages component to see if the text is contained in it.
    // @param components list of components.
    // @param searchTerms string contents that need to be found.
    // @param pageNumber the page index we are checking.
    // @return an array of SearchResult
    private ArrayList<SearchResult> searchComponents(List<Component> components, String searchTerms, Integer pageNumber) {
        // Dispatches on the component key, compared without case, and casts to the matching model
        // class; keys other than markdown, image, email, file, phone, link and componentcollection
        // add nothing.
        ArrayList<SearchResult> results = new ArrayList<>();
        for(int i = 0; i < components.size(); i++) {
            if (components.get(i).key.equalsIgnoreCase("markdown")) {
                Markdown md = ((Markdown) components.get(i));
                String mdString = md.fields.markdown;

                // A markdown hit stores a snippet of the text around the first match, with the
                // term wrapped in bold tags, where other hits store a fixed label.
                if (mdString.toLowerCase().contains(searchTerms)) {
                    mdString = getHighlightedString(md.fields.markdown, searchTerms);

                    results.add(new SearchResult(mPrefs.getApplication().pages.get(pageNumber).name, mdString, mPrefs.getApplication().pages.get(pageNumber).id, mPrefs.getApplication().pages.get(pageNumber).updated_at));
                }
            } else if(components.get(i).key.equalsIgnoreCase("image")) {
                Image image = ((Image) components.get(i));
                // Caption and accessibility label are checked separately, so one image can add two
                // results, each carrying the image URL.
                if(image.fields.caption != null && image.fields.caption.toLowerCase().contains(searchTerms)) {
                    results.add(new SearchResult(mPrefs.getApplication().pages.get(pageNumber).name, getString(R.string.search_caption_match),mPrefs.getApplication().pages.get(pageNumber).id, mPrefs.getApplication().pages.get(pageNumber).updated_at, image.fields.url));
                }
                if(image.fields.accessibility_label != null && image.fields.accessibility_label.toLowerCase().contains(searchTerms)) {
                    results.add(new SearchResult(mPrefs.getApplication().pages.get(pageNumber).name, getString(R.string.search_accessibilitylabel_match),mPrefs.getApplication().pages.get(pageNumber).id, mPrefs.getApplication().pages.get(pageNumber).updated_at, image.fields.url));
                }
            } else if (components.get(i).key.equalsIgnoreCase("email") || components.get(i).key.equalsIgnoreCase("file") ||
                    components.get(i).key.equalsIgnoreCase("phone") || components.get(i).key.equalsIgnoreCase("link")) {
                // For these four component kinds only the component name is searched.
                if(components.get(i).name != null && components.get(i).name.toLowerCase().contains(searchTerms)) {
                    results.add(new SearchResult(mPrefs.getApplication().pages.get(pageNumber).name, getString(R.string.search_name_match),mPrefs.getApplication().pages.get(pageNumber).id, mPrefs.getApplication().pages.get(pageNumber).updated_at));
                }
            } else if (components.get(i).key.equalsIgnoreCase("componentcollection")) {
                // Nested components are searched with the same page index, so their hits are
                // reported under the page that holds the collection.
                results.addAll(searchComponents(((ComponentCollection) components.get(i)).fields.components, searchTerms, pageNumber));
            }
        }
        return results;
    }

    private String getHighlightedString(String originalStr, String searchTerms) {
        // The caller only passes text that contains the lowercased terms, so this index is not -1.
        // The snippet keeps at most 37 characters on each side of the first match.
        Integer indexOfSearchTerm = originalStr.toLowerCase().indexOf(searchTerms);
        Integer indexOfLastSearchChar = (indexOfSearchTerm + (searchTerms.length() - 1));

        Integer beginningPadding = 0;
        Integer endPadding = originalStr.length() - 1;
        String endString = "";

        // The start is trimmed only when 37 or more characters precede the match; in that case a
        // leading ellipsis is added.
        if(indexOfSearchTerm >= 37) {
            beginningPadding = indexOfSearchTerm - 37;
            endString = "...";
        }

        // Likewise the tail is cut to 37 characters after the match only when at least that many
        // follow it.
        if((originalStr.length() - 1 - indexOfLastSearchChar) >= 37) {
            endPadding = indexOfLastSearchChar + 37;
        }

        // Example: a 100-character text with a 3-character term at index 50 gives last index 52,
        // start 13 and end 89, so the result is an ellipsis, characters 13 to 49, the bolded 50 to
        // 52, characters 53 to 89 and a trailing ellipsis.
        String searchStr = originalStr.substring(beginningPadding, indexOfSearchTerm) +
                "<b>" + originalStr.substring(indexOfSearchTerm, indexOfLastSearchChar + 1) + "</b>" +
                originalStr.substring(indexOfLastSearchChar + 1, endPadding + 1);

        // Equal only when the tail was cut, because otherwise endPadding is the last index, fewer
        // than 37 past the match.
        if(endPadding == indexOfLastSearchChar + 37)
            searchStr += "...";

        return endString + searchStr;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the action bar title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Replaces whatever title the previous screen left in the action bar.
        actionBar.setTitle(R.string.menu_search);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Adds the search menu items to the host activity's options menu.
        inflater.inflate(R.menu.search_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
