package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment used to show the component collection and link collection components: their
 * components, one under the other.
 */
public class ComponentCollectionFragment extends BaseFragment {

    private static final String TAG = ComponentCollectionFragment.class.getName();
    private static final String ARG_COMPONENTS = "ComponentCollectionFragment.Components";

    public ComponentCollectionFragment() {
    }

    public static ComponentCollectionFragment newInstance(List<Component> components) {
        ComponentCollectionFragment fragment = new ComponentCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENTS, new ArrayList<>(components));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the child fragment manager brings the component fragments back itself.
        if (savedInstanceState == null) {
            for (Component component : (List<Component>) getArguments().getSerializable(ARG_COMPONENTS)) {
                if (component.hasRequiredData()) {
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.collection_container, component.getFragment(), component.id)
                            .commitAllowingStateLoss();
                } else {
                    Log.d(TAG, "component does not have required fields. name: " + component.name + ", type: " + component.key);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_collection, container, false);
    }
}
