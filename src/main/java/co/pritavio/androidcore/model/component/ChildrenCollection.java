/*
 * Component kind whose only data is a presentation string; it always reports its data as present
 * and passes itself to ChildrenCollectionFragment for display.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ChildrenCollectionFragment;

import java.io.Serializable;

public class ChildrenCollection extends Component {
    /**
     * Starts non-null, unlike the fields of the other component kinds.
     */
    public Fields fields = new Fields();

    public static class Fields implements Serializable {
        /** "list" or "grid". */
        public String presentation;
    }

    @Override
    public boolean hasRequiredData() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        return ChildrenCollectionFragment.newInstance(this);
    }

    public boolean isGrid() {
        // Exact, case-sensitive match: null, "list" or "Grid" all give false.
        return "grid".equals(fields.presentation);
    }
}
