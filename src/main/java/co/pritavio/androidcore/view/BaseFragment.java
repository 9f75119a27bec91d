/*
 * Base for the app's fragments that connects them to their host when attached. It fetches the
 * shared preference and analytics helpers, finds the host's coordinator view and casts the host to
 * OnPageSelectedListener. Subclasses call inflateList to build a vertical list that supports
 * swipe-to-delete when the adapter allows it. They call showTitle to report the page title and set
 * it.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

/**
 * Base of the fragments hosted by HomeActivity: preferences, analytics, the activity as page
 * listener and its coordinator view (for snackbars) are ready from onAttach on.
 */
public class BaseFragment extends Fragment {

    protected PreferenceHelper mPrefs;
    protected AnalyticsHelper mAnalytics;
    protected View mParentContainer;
    protected OnPageSelectedListener mPageListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mPrefs = PreferenceHelper.getInstance(context);
        mAnalytics = AnalyticsHelper.getInstance(context);
        // Looked up on the activity; this is null if the host layout has no R.id.coordinator.
        mParentContainer = requireActivity().findViewById(R.id.coordinator);
        // The host must implement OnPageSelectedListener, or this cast throws ClassCastException.
        mPageListener = (OnPageSelectedListener) context;
    }

    /**
     * Opens the url through the host, which handles single sign-on links.
     */
    protected void handleLink(String url) {
        ((HomeActivity) getActivity()).handleLink(url);
    }

    /**
     * The fragment_list layout showing the adapter; the rows of a SwipeToDeleteAdapter are removed
     * by a swipe.
     */
    protected View inflateList(LayoutInflater inflater, ViewGroup container, final RecyclerView.Adapter<?> adapter) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Only a SwipeToDeleteAdapter gets the swipe handler; any other adapter gives a plain
        // list.
        if (adapter instanceof SwipeToDeleteAdapter) {
            // No drag directions and both swipe directions: rows can be swiped away but never
            // reordered.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder viewHolder,
                                      @NonNull RecyclerView.ViewHolder target) {
                    return false;
                }

                // getAdapterPosition gives the row's current adapter position, which can differ
                // from its layout position while updates are pending.
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    ((SwipeToDeleteAdapter<?, ?>) adapter).remove(viewHolder.getAdapterPosition(), recyclerView);
                }
            }).attachToRecyclerView(recyclerView);
        }
        return view;
    }

    protected void showTitle(int title) {
        // Sends a null page and the title text to the listener, then sets the action bar to the
        // same resource. The host must be an AppCompatActivity with a support action bar.
        mPageListener.onPageResumed(null, getString(title));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
