package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.view.BaseFragment;

import java.util.List;

/**
 * The fragment used to show the component collection component: its components, one under the
 * other.
 */
public class ComponentCollectionFragment extends BaseFragment {

    private static final String TAG = ComponentCollectionFragment.class.getName();
    private static final String ARG_COMPONENT_COLLECTION = "ComponentCollectionFragment.ComponentCollection";

    public ComponentCollectionFragment() {
    }

    public static ComponentCollectionFragment newInstance(ComponentCollection componentCollection) {
        ComponentCollectionFragment fragment = new ComponentCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENT_COLLECTION, componentCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the child fragment manager brings the component fragments back itself.
        if (savedInstanceState == null) {
            ComponentCollection collection = (ComponentCollection) getArguments().getSerializable(ARG_COMPONENT_COLLECTION);
            addComponents(this, collection.fields.components);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_collection, container, false);
    }

    /**
     * Adds a child fragment for each component that has its required data, into the parent's
     * R.id.collection_container, as PageFragment does for a page.
     */
    static void addComponents(Fragment parent, List<Component> components) {
        for (Component component : components) {
            if (component.hasRequiredData()) {
                parent.getChildFragmentManager().beginTransaction()
                        .add(R.id.collection_container, component.getFragment(), component.id)
                        .commitAllowingStateLoss();
            } else {
                Log.d(TAG, "component does not have required fields. name: " + component.name + ", type: " + component.key);
            }
        }
    }
}
