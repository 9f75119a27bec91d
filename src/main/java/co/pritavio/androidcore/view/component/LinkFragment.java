/*
 * Reads its component from the arguments in onCreate and shows the component's name as a single
 * text row. Each tap first records an analytics action event, then navigates. A PageLink opens its
 * page through the page listener, with the current page as origin. Any other component is cast to
 * Link and its url goes to handleLink.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;

/**
 * The fragment used to show the link component (also email, file and phone) and the page link
 * component: a row with the component's name that opens its url or its page.
 */
public class LinkFragment extends BaseFragment {

    private static final String ARG_LINK = "LinkFragment.Link";
    /**
     * Typed as Component because it holds either a PageLink or a Link.
     */
    private Component mLink;

    public LinkFragment() {
    }

    public static LinkFragment newInstance(Component link) {
        LinkFragment fragment = new LinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLink = (Component) getArguments().getSerializable(ARG_LINK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.component_link, container, false);
        view.setText(mLink.name);
        // Text colour comes from improvedTextColorContrast for readability on the current
        // background.
        view.setTextColor(ColorHelper.improvedTextColorContrast(requireContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded on every tap, before navigation.
                mLink.recordActionEvent(mAnalytics, mPrefs);
                if (mLink instanceof PageLink) {
                    // The page is looked up by id from preferences, and the current page is passed
                    // as the origin.
                    mPageListener.onPageSelected(mPrefs.getPageById(((PageLink) mLink).fields.page_id),
                            mPrefs.getCurrentPage());
                } else {
                    // Every component that isn't a PageLink must be a Link, or this cast throws.
                    handleLink(((Link) mLink).fields.url);
                }
            }
        });
        return view;
    }
}
