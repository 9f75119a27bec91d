/*
 * Component kind wrapping one child component, an Image or a Carousel, and drawn by HeroFragment
 * with the whole hero passed in.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.HeroFragment;

import java.io.Serializable;

public class Hero extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        /** An Image or a Carousel. */
        public Component component;
    }

    @Override
    public boolean hasRequiredData() {
        // instanceof is false for null, so a missing child fails before its own hasRequiredData is
        // called; a child of any other kind also fails.
        return fields != null && (fields.component instanceof Image || fields.component instanceof Carousel)
                && fields.component.hasRequiredData();
    }

    @Override
    public Fragment getFragment() {
        return HeroFragment.newInstance(this);
    }
}
