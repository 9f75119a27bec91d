package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;

/**
 * The fragment used to show the page link component: a row with the component's name that opens
 * the linked page.
 */
public class PageLinkFragment extends BaseFragment {

    private static final String ARG_PAGE_LINK = "PageLinkFragment.PageLink";
    private PageLink mPageLink;
    private OnPageSelectedListener mPageSelectedListener;

    public PageLinkFragment() {
    }

    public static PageLinkFragment newInstance(PageLink pageLink) {
        PageLinkFragment fragment = new PageLinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE_LINK, pageLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageLink = (PageLink) getArguments().getSerializable(ARG_PAGE_LINK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.component_link, container, false);
        view.setText(mPageLink.name);
        view.setTextColor(ColorHelper.improvedTextColorContrast(requireContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageLink.recordActionEvent(mAnalytics, mPrefs);
                mPageSelectedListener.onPageSelected(mPrefs.getPageById(mPageLink.fields.page_id),
                        mPrefs.getCurrentPage());
            }
        });
        return view;
    }
}
