package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;

import java.io.Serializable;
import java.util.List;

/**
 * A piece of page content. The JSON "key" names the kind (see GsonHelper); each kind keeps its
 * data in its own fields object and is drawn by its own fragment.
 */
public abstract class Component implements Serializable {
    public String id;
    public String key;
    public String name;
    public String display;
    public List<String> groups;

    public abstract boolean hasRequiredData();

    public abstract Fragment getFragment();

    public void recordActionEvent(AnalyticsHelper analytics, PreferenceHelper prefs) {
        analytics.sendComponentActionedEvent(prefs.getCurrentPage(), this);
    }
}
