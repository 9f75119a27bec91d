/*
 * Background task that downloads an application definition as JSON from the ApplicationVersion
 * URL. It parses the JSON, prunes it to what the current user may see, and stores it in
 * PreferenceHelper together with the version and hash. Pages are pruned first to build the
 * id-to-page map, then the menu tree is walked against that map, and then three-digit theme colors
 * are expanded. Visibility comes from intersecting each item's groups with the user's group ids,
 * or with guest_users for a guest task. Nothing is stored if the download fails, the body is
 * empty, or parsing yields null.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadAndSanitizeApplicationTask extends AsyncTask<ApplicationVersion, Void, Void> {

    private static final String TAG = DownloadAndSanitizeApplicationTask.class.getCanonicalName();
    private final PreferenceHelper mPrefs;
    /**
     * When true, group checks use guest_users instead of the stored user's group ids, so no stored
     * user is read.
     */
    private final boolean mGuestApp;

    public DownloadAndSanitizeApplicationTask(Context appContext, boolean guestApp) {
        mPrefs = PreferenceHelper.getInstance(appContext);
        mGuestApp = guestApp;
    }

    @Override
    protected Void doInBackground(ApplicationVersion... params) {

        // Only the first argument is used, so execute must be given at least one
        // ApplicationVersion.
        ApplicationVersion applicationVersion = params[0];

        // download application json
        String appString = null;
        try {
            URL url = new URL(applicationVersion.url);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                StringBuilder appBuilder = new StringBuilder();
                int cp;
                char[] buffer = new char[1024];
                // Reads in chunks of 1024 chars and appends only the cp characters actually read,
                // so a short final read adds no leftover buffer contents.
                while ((cp = br.read(buffer)) != -1) {
                    appBuilder.append(buffer, 0, cp);
                }

                appString = appBuilder.toString();
            } finally {
                // Closed in finally, so the stream is released even if reading throws.
                br.close();
            }
        } catch (Exception ex) {
            // Any failure, such as a bad URL, network or read error, is only logged; appString
            // stays null and the empty check below skips storing.
            Log.e(TAG, ex.getMessage());
        }

        if (!TextUtils.isEmpty(appString)) {
            Log.d(TAG, "Got application: " + appString);

            Application application = GsonHelper.getInstance().getObjectFromJson(appString, Application.class);

            if (application != null) {
                sanitizeApplication(application);
                // The version, hash and pruned application are written only after a successful
                // parse.
                mPrefs.setApplicationVersion(applicationVersion.version);
                mPrefs.setUserApplicationHash(applicationVersion.hash);
                mPrefs.setApplication(application);
            }
        } else {
            Log.e(TAG, "ApplicationVersion json was empty");
        }

        return null;
    }

    private void sanitizeApplication(Application application) {
        // pageMap must exist before sanitizeMenus, which resolves menu page ids through it;
        // structureMap is recreated so it holds only the menus that survive pruning.
        application.pageMap = sanitizePages(application.pages);
        application.structureMap = new HashMap<>();
        sanitizeMenus(application, application.structures);

        // theme must be non-null here; each of the three colors is normalised by sanitizeHexColor.
        application.theme.primary_color = sanitizeHexColor(application.theme.primary_color);
        application.theme.secondary_color = sanitizeHexColor(application.theme.secondary_color);
        application.theme.tertiary_color = sanitizeHexColor(application.theme.tertiary_color);
    }

    private void sanitizeMenus(Application application, List<Menu> menus) {
        List<String> userGroups;
        if (mGuestApp) {
            userGroups = Arrays.asList("guest_users");
        } else {
            userGroups = mPrefs.getUser().group_ids;
        }

        Iterator<Menu> menuIterator = menus.iterator();
        while (menuIterator.hasNext()) {
            Menu menu = menuIterator.next();

            // The first listed page the user may see becomes the menu's target and the loop stops,
            // so later pages are not considered; ids missing from pageMap are skipped.
            for (String menuPageId : menu.pages) {
                Page page = application.pageMap.get(menuPageId);

                if (page == null) {
                    continue;
                }

                // The list is copied before retainAll so page.groups stays intact. With user
                // groups [a, b] and page groups [b, c], matchingIds becomes [b] and the page is
                // visible; a page in group all is visible to everyone.
                List<String> matchingIds = new ArrayList<>(page.groups);
                matchingIds.retainAll(userGroups);

                if (!matchingIds.isEmpty() || page.groups.contains("all")) {
                    menu.page = page.id;
                    application.pageIdtoMenuId.put(page.id, menu.id);
                    break;
                }
            }

            // A menu left with an empty page is removed through the iterator, which avoids
            // ConcurrentModificationException, and its children are never visited.
            if (TextUtils.isEmpty(menu.page)) {
                menuIterator.remove();
            } else {
                menu.color = sanitizeHexColor(menu.color);
                application.structureMap.put(menu.id, menu);
                // Child menus are pruned recursively with the same rules, so filtering and
                // structureMap registration apply at every depth.
                sanitizeMenus(application, menu.children);
            }
        }
    }

    private Map<String, Page> sanitizePages(List<Page> pages) {
        Map<String, Page> pageMap = new HashMap<>();
        for (Page page : pages) {
            if (page.theme != null) {
                page.theme.primary_color = sanitizeHexColor(page.theme.primary_color);
            }
            // Components are pruned before the page is indexed, so pageMap holds pages with
            // already filtered component lists.
            page.components = sanitizeComponents(page.components);
            pageMap.put(page.id, page);
        }
        return pageMap;
    }

    private List<Component> sanitizeComponents(List<Component> components) {
        List<String> userGroups;
        if (mGuestApp) {
            userGroups = Arrays.asList("guest_users");
        } else {
            userGroups = mPrefs.getUser().group_ids;
        }

        Iterator<Component> componentIterator = components.iterator();
        while (componentIterator.hasNext()) {
            Component component = componentIterator.next();

            // A component with null or empty groups, or with an empty-string group, counts as
            // visible to every user.
            boolean allGroups = component.groups == null ||
                    component.groups.isEmpty() || component.groups.contains("");
            List<String> matchingIds = new ArrayList<>();
            if (component.groups != null) {
                matchingIds.addAll(component.groups);
            }
            matchingIds.retainAll(userGroups);

            if (!matchingIds.isEmpty() || allGroups) {
                // Visible components are still dropped when display is set to anything other than
                // all or mobile: groups null with display web removes the component, while an
                // empty display keeps it.
                if (!TextUtils.isEmpty(component.display) &&
                        !component.display.equals("all") && !component.display.equals("mobile")) {
                    componentIterator.remove();
                } else {
                    // Nested lists in collection and link components are filtered recursively with
                    // the same group and display rules.
                    if (component instanceof ComponentCollection) {
                        ComponentCollection collectionComponent = (ComponentCollection) component;
                        collectionComponent.fields.components = sanitizeComponents(collectionComponent.fields.components);
                    } else if (component instanceof LinkCollection) {
                        LinkCollection linkComponent = (LinkCollection) component;
                        linkComponent.fields.links = sanitizeComponents(linkComponent.fields.links);
                    }
                }
            } else {
                componentIterator.remove();
            }
        }

        // The input list is changed in place and returned, so callers that assign the result keep
        // the same list object.
        return components;
    }

    private String sanitizeHexColor(String hexColor) {
        if (hexColor != null) {
            // A four-character value is expanded by doubling each of its last three characters:
            // #1f3 becomes #11ff33. Any other length, and null, pass through unchanged.
            if (hexColor.length() == 4) {
                hexColor = "#" +
                        hexColor.charAt(1) +
                        hexColor.charAt(1) +
                        hexColor.charAt(2) +
                        hexColor.charAt(2) +
                        hexColor.charAt(3) +
                        hexColor.charAt(3);
            }
        }
        return hexColor;
    }
}
