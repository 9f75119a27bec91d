package co.pritavio.androidcore.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;

/**
 * Base of the fragments hosted by HomeActivity: preferences, analytics and the activity's
 * coordinator view (for snackbars) are ready from onAttach on.
 */
public class BaseFragment extends Fragment {

    protected PreferenceHelper mPrefs;
    protected AnalyticsHelper mAnalytics;
    protected View mParentContainer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mPrefs = PreferenceHelper.getInstance(context);
        mAnalytics = AnalyticsHelper.getInstance(context);
        mParentContainer = requireActivity().findViewById(R.id.coordinator);
    }

    /**
     * Opens the url through the host, which handles single sign-on links.
     */
    protected void handleLink(String url) {
        ((HomeActivity) getActivity()).handleLink(url);
    }
}
