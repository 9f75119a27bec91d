/*
 * Component kind for a picture at a url, with an optional caption, an accessibility label and a
 * size. A non-empty url is its only requirement, and the spoken label falls back to the caption.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ImageFragment;

import java.io.Serializable;

public class Image extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        public String url;
        public String caption;
        public String accessibility_label;
        public int width;
        public int height;
    }

    @Override
    public boolean hasRequiredData() {
        // An empty string counts as missing, just like null.
        return fields != null && !TextUtils.isEmpty(fields.url);
    }

    @Override
    public Fragment getFragment() {
        return ImageFragment.newInstance(this);
    }

    /** The accessibility label, else the caption. */
    public String getAccessibilityLabel() {
        // Precondition: fields is non-null. An empty or null label yields the caption, which may
        // itself be null.
        return TextUtils.isEmpty(fields.accessibility_label) ? fields.caption : fields.accessibility_label;
    }
}
