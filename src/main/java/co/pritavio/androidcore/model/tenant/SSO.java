package co.pritavio.androidcore.model.tenant;

import java.util.List;

/**
 * A single sign-on target; selectedIndex is the url that matched (set by PreferenceHelper.matchSSO).
 */
public class SSO {
    public String id;
    public List<String> urls;
    public int selectedIndex;
    public boolean reauthenticate;
}
