/*
 * A carousel component whose fields hold slides, each with a title, caption, image and a link
 * component. hasRequiredData rejects a carousel without slides, and getFragment passes the whole
 * component to CarouselFragment.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.CarouselFragment;

import java.io.Serializable;
import java.util.List;

public class Carousel extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        /** Seconds per slide. */
        public int scroll_interval;
        public List<CarouselItem> items;

        public static class CarouselItem implements Serializable {
            public ItemFields fields;
        }

        public static class ItemFields implements Serializable {
            public String title;
            public String caption;
            public Image image;
            /** A Link or a PageLink. */
            public Component link;
        }
    }

    @Override
    public boolean hasRequiredData() {
        // Null fields, null items or an empty list all give false.
        return fields != null && fields.items != null && !fields.items.isEmpty();
    }

    @Override
    public Fragment getFragment() {
        return CarouselFragment.newInstance(this);
    }
}
