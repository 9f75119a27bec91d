/*
 * Component kind pointing at another page by id. It needs a non-empty page_id and is drawn by
 * LinkFragment, the same fragment Link uses.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.LinkFragment;

import java.io.Serializable;

public class PageLink extends Component {
    public Fields fields;

    public static class Fields implements Serializable {
        public String page_id;
    }

    @Override
    public boolean hasRequiredData() {
        return fields != null && !TextUtils.isEmpty(fields.page_id);
    }

    @Override
    public Fragment getFragment() {
        return LinkFragment.newInstance(this);
    }
}
