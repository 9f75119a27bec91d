/*
 * Component kind carrying markdown text. It is complete only when that text is non-empty, and it
 * passes itself to MarkdownFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.MarkdownFragment;

import java.io.Serializable;

public class Markdown extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        public String markdown;
    }

    @Override
    public boolean hasRequiredData() {
        return fields != null && !TextUtils.isEmpty(fields.markdown);
    }

    @Override
    public Fragment getFragment() {
        return MarkdownFragment.newInstance(this);
    }
}
