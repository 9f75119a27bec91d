/*
 * Component kind listing links as generic components. It is drawn by the same collection fragment
 * as ComponentCollection, and a present list, even an empty one, is enough.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ComponentCollectionFragment;

import java.io.Serializable;
import java.util.List;

public class LinkCollection extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        public List<Component> links;
    }

    @Override
    public boolean hasRequiredData() {
        return fields != null && fields.links != null;
    }

    @Override
    public Fragment getFragment() {
        return ComponentCollectionFragment.newInstance(fields.links);
    }
}
