package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.view.BaseFragment;

/**
 * The fragment used to show the link collection component: its links, one under the other.
 */
public class LinkCollectionFragment extends BaseFragment {

    private static final String ARG_LINK_COLLECTION = "LinkCollectionFragment.LinkCollection";

    public LinkCollectionFragment() {
    }

    public static LinkCollectionFragment newInstance(LinkCollection linkCollection) {
        LinkCollectionFragment fragment = new LinkCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK_COLLECTION, linkCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            LinkCollection collection = (LinkCollection) getArguments().getSerializable(ARG_LINK_COLLECTION);
            ComponentCollectionFragment.addComponents(this, collection.fields.links);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_collection, container, false);
    }
}
