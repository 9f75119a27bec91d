/*
 * Keeps its components in the fragment arguments and hands them to PageFragment.addComponents.
 * That call places them as child fragments in collection_container. The container comes from the
 * component_collection layout inflated in onCreateView. Adding happens only on first creation,
 * because restored children come back on their own.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.PageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment used to show the component collection and link collection components: their
 * components, one under the other.
 */
public class ComponentCollectionFragment extends BaseFragment {

    private static final String ARG_COMPONENTS = "ComponentCollectionFragment.Components";

    public ComponentCollectionFragment() {
    }

    public static ComponentCollectionFragment newInstance(List<Component> components) {
        ComponentCollectionFragment fragment = new ComponentCollectionFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable and List is not
        // one. The copy also means later changes to the caller's list aren't seen.
        args.putSerializable(ARG_COMPONENTS, new ArrayList<>(components));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the child fragment manager brings the component fragments back itself.
        if (savedInstanceState == null) {
            // R.id.collection_container must exist in the component_collection layout for the
            // children to be placed.
            PageFragment.addComponents(this, R.id.collection_container,
                    (List<Component>) getArguments().getSerializable(ARG_COMPONENTS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_collection, container, false);
    }
}
