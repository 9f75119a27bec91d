/*
 * Persists the app's session, tenant and content state on the device and keeps static in-memory
 * copies of part of it. A single instance, created lazily by getInstance from the application
 * context, wraps two stores: the default SharedPreferences for guest mode, push rationale, tenant
 * id, MFA settings and config, and a SecureSharedPreferences for credentials, tokens, user,
 * application structure, favorites, messages and analytics events. Objects are stored as JSON
 * through GsonHelper and parsed again on each read, except user, config, application and messages,
 * which come from static caches when these are set. logout clears the secure store and its caches;
 * changeTenant also clears the plain store and restarts tenant selection.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PageResponse;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.AnalyticsBody;
import co.pritavio.androidcore.model.user.MFA;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.OnPageRetrievedCallback;
import co.pritavio.androidcore.view.login.MultiAppActivity;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;
import retrofit2.Response;

public class PreferenceHelper {

    private final static String TAG = PreferenceHelper.class.getName();

    /**
     * Single shared instance; because it is static, every caller works on the same two stores.
     */
    private static PreferenceHelper mPreferenceHelper;
    private SharedPreferences mPrefs;
    private SecureSharedPreferences mSecurePrefs;
    private GsonHelper mGson;

    /**
     * Application context set in getInstance; used for package info, notifications, broadcasts and
     * service calls.
     */
    public Context mContext;

    /**
     * Keys into the two stores. Which store a key lives in is fixed by the methods that use it,
     * and logout wipes only the secure one.
     */
    private static final String SSO_LIST = "SSOListV2";
    private static final String GUEST_MODE = "GuestMode";
    private static final String PASSWORD = "Password";
    private static final String API_TOKEN = "APIToken";
    private static final String USER = "User";
    private static final String FIREBASE_PUSH_TOKEN = "FirebasePushToken";
    private static final String FIREBASE_INSTANCE_ID = "FirebaseInstanceID";
    private static final String MULTI_TENANT_ID = "MultiTenantID";
    private static final String CONFIG = "Config";
    private static final String MFA_SETTINGS = "MFASettings";
    private static final String APPLICATION = "Application";
    private static final String APPLICATION_VERSION = "ApplicationVersion";
    private static final String APPLICATION_HASH = "ApplicationHash";
    private static final String CURRENT_MENU = "CurrentMenu";
    private static final String CURRENT_PAGE = "CurrentPage";
    private static final String APP_INACTIVE_TIME = "AppInactiveTime";
    private static final String CONTENT_REFRESH_TIME = "ContentRefreshTime";
    private static final String FAVORITES = "Favorites";
    private static final String MESSAGES = "Messages";
    private static final String NEW_MESSAGES = "NewMessages";
    private static final String PUSH_PERMISSION_ACCEPTED = "PushPermissionAccepted";
    private static final String ANALYTICS_EVENTS = "AnalyticsEvents";

    //In memory cache for messages, updated locally and stored in prefs.
    private static List<Message> cachedMessages;
    /**
     * These caches live as long as the process and are shared by all callers. getUser and
     * getConfig read them but never fill them, while getApplication fills its own on first read.
     */
    private static User cachedUser;
    private static PublicConfig cachedConfig;
    private static Application cachedApplication;

    /**
     * Creates the singleton on the first call and keeps only the application context, so no
     * Activity is held; the context passed on later calls is ignored.
     */
    public static PreferenceHelper getInstance(Context context) {
        if (mPreferenceHelper == null) {
            context = context.getApplicationContext();
            mPreferenceHelper = new PreferenceHelper();
            mPreferenceHelper.mContext = context;
            mPreferenceHelper.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPreferenceHelper.mSecurePrefs = new SecureSharedPreferences(context);
            mPreferenceHelper.mGson = GsonHelper.getInstance();
        }

        return mPreferenceHelper;
    }

    public boolean isGuestMode() {
        return mPrefs.getBoolean(GUEST_MODE, false);
    }

    public void setGuestMode(boolean isGuestMode) {
        mPrefs.edit().putBoolean(GUEST_MODE, isGuestMode).apply();
    }

    public boolean isPushPermissionRationaleAccepted() {
        return mPrefs.getBoolean(PUSH_PERMISSION_ACCEPTED, false);
    }

    public void setPushPermissionRationaleAccepted() {
        mPrefs.edit().putBoolean(PUSH_PERMISSION_ACCEPTED, true).apply();
    }

    //------------ User data management methods

    public final static String GUEST_LOGIN_USERNAME = "apple_demo";

    /**
     * Returns the first stored SSO, in list order, for which the URL contains any of its url
     * patterns as a substring, and records in selectedIndex which pattern matched. For example, if
     * only the second pattern of an SSO occurs in the URL, selectedIndex becomes 1. Returns null
     * when no list has been saved or nothing matches.
     */
    public SSO matchSSO(String url) {
        final String jsonSSOList = mSecurePrefs.getString(SSO_LIST, "");
        if (TextUtils.isEmpty(jsonSSOList)) {
            return null;
        }
        List<SSO> ssoList = mGson.getObjectFromJson(jsonSSOList, new TypeToken<List<SSO>>() {
        }.getType());
        for (SSO sso : ssoList) {
            for (int index = 0; index < sso.urls.size(); index++) {
                if (url.contains(sso.urls.get(index))) {
                    sso.selectedIndex = index;
                    return sso;
                }
            }
        }
        return null;
    }

    public void saveSSOList(List<SSO> ssoList) {
        // The list is written as List.class, and matchSSO reads it back with a List<SSO> type
        // token.
        mSecurePrefs.edit().putString(SSO_LIST, mGson.getJsonFromObject(ssoList, List.class)).apply();
    }

    public User getUser() {
        // Uses the cache when it is set; otherwise it parses the stored JSON on every call without
        // filling the cache.
        return cachedUser == null ? mGson.getObjectFromJson(mSecurePrefs.getString(USER, ""), User.class) : cachedUser;
    }

    public void setUser(User user) {
        // commit writes synchronously, so the user is stored before setUser returns, unlike the
        // apply calls used elsewhere.
        mSecurePrefs.edit().putString(USER, mGson.getJsonFromObject(user, User.class)).commit();
        cachedUser = user;
    }

    public void clearPassword() {
        mSecurePrefs.edit().remove(PASSWORD).apply();
    }

    public String getPassword() {
        return mSecurePrefs.getString(PASSWORD, "");
    }

    /**
     * Assembles the device description for token requests from platform constants, the saved push
     * token and instance id, and the installed versionName.
     */
    public TokenRequest getTokenRequest() {
        final TokenRequest body = new TokenRequest();
        body.platform = "Android";
        body.os_version = Build.VERSION.RELEASE;
        body.device_model = DeviceName.getDeviceName();
        body.locale = Utils.toBcp47LanguageCode(Locale.getDefault());
        body.token = getFirebasePushToken();
        body.device_id = getFirebaseInstanceId();

        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            body.app_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return body;
    }

    //------------ API TOKEN management methods
    public TokenResponse getApiToken() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(API_TOKEN, ""), TokenResponse.class);
    }

    public void setApiToken(TokenResponse token) {
        // Written synchronously with commit, as in setUser.
        mSecurePrefs.edit().putString(API_TOKEN, mGson.getJsonFromObject(token, TokenResponse.class)).commit();
    }

    public void removeApiToken() {
        mSecurePrefs.edit().remove(API_TOKEN).apply();
    }

    //------------ Firebase push token management methods

    public String getFirebasePushToken() {
        return mSecurePrefs.getString(FIREBASE_PUSH_TOKEN, "");
    }

    public void setFirebasePushToken(String token) {
        mSecurePrefs.edit().putString(FIREBASE_PUSH_TOKEN, token).apply();
    }

    public String getFirebaseInstanceId() {
        return mSecurePrefs.getString(FIREBASE_INSTANCE_ID, "");
    }

    public void setFirebaseInstanceId(String instanceId) {
        mSecurePrefs.edit().putString(FIREBASE_INSTANCE_ID, instanceId).apply();
    }

    //------------ Refresh time management methods

    public void setInactiveStartTime() {
        mSecurePrefs.edit().putLong(APP_INACTIVE_TIME, Calendar.getInstance().getTimeInMillis()).apply();
    }

    public void resetInactiveStartTime() {
        mSecurePrefs.edit().remove(APP_INACTIVE_TIME).apply();
    }

    /**
     * A stored 0 means no inactive period has started and yields null. 0 is also the default when
     * the key is absent or was removed by resetInactiveStartTime.
     */
    public Calendar getInactiveStartTime() {
        long millisLong = mSecurePrefs.getLong(APP_INACTIVE_TIME, 0l);
        if (millisLong != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millisLong);
            return c;
        } else {
            return null;
        }
    }

    public void setContentRefreshTime() {
        mSecurePrefs.edit().putLong(CONTENT_REFRESH_TIME, Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Follows the same 0-as-unset rule as getInactiveStartTime, so it returns null until
     * setContentRefreshTime has run.
     */
    public Calendar getContentRefreshTime() {
        long millisLong = mSecurePrefs.getLong(CONTENT_REFRESH_TIME, 0l);
        if (millisLong != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millisLong);
            return c;
        } else {
            return null;
        }
    }

    //------------ Logout and tenant selection helper methods

    public void logout() {
        NotificationManagerCompat.from(mContext).cancelAll();
        mSecurePrefs.edit().clear().apply();
        cachedApplication = null;
        cachedMessages = null;
        cachedUser = null;
    }

    /**
     * Full reset for switching tenant: after logout it also clears the plain store and the cached
     * config, opens MultiAppActivity, then sends HomeActivity.ACTION_FINISH as a local broadcast.
     */
    public void changeTenant(Activity ctx) {
        logout();
        mPrefs.edit().clear().apply();
        cachedConfig = null;
        Intent loginActivity = MultiAppActivity.newIntent(ctx);
        ctx.startActivity(loginActivity);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(HomeActivity.ACTION_FINISH));

    }

    //------------ Multi tenant setup support methods

    public void setMultiTenantId(String tenantId) {
        mPrefs.edit().putString(MULTI_TENANT_ID, tenantId).apply();
    }

    public String getMultiTenantID() {
        return mPrefs.getString(MULTI_TENANT_ID, "");
    }

    //------------ MFA support methods

    public MFA getMFASettings() {
        return mGson.getObjectFromJson(mPrefs.getString(MFA_SETTINGS, ""), MFA.class);
    }

    public void setMFASettings(MFA object) {
        mPrefs.edit().putString(MFA_SETTINGS, mGson.getJsonFromObject(object, MFA.class)).apply();
    }


    //------------ Config support methods

    public PublicConfig getConfig() {
        // Served from the cache when it is set; otherwise parsed from the plain store on each
        // call.
        return cachedConfig == null ? mGson.getObjectFromJson(mPrefs.getString(CONFIG, ""), PublicConfig.class) : cachedConfig;
    }

    public void setConfig(PublicConfig object) {
        mPrefs.edit().putString(CONFIG, mGson.getJsonFromObject(object, PublicConfig.class)).apply();
        cachedConfig = object;
    }

    public boolean isBaseApp() {
        // Compares the config's application plan_type with PLAN_TYPE_BASE. Because equals is
        // called on the constant, a null plan_type gives false.
        return PublicConfig.PLAN_TYPE_BASE.equals(getConfig().application.plan_type);
    }

    //------------ Application support methods

    public Application getApplication() {
        // Unlike getUser and getConfig, this keeps the parsed application in the cache, so its
        // structure and page maps are parsed once and reused until logout or setApplication.
        if (cachedApplication == null){
            cachedApplication = mGson.getObjectFromJson(mSecurePrefs.getString(APPLICATION, ""), Application.class);
        }
        
        return cachedApplication;
    }

    public void setApplication(Application object) {
        mSecurePrefs.edit().putString(APPLICATION, mGson.getJsonFromObject(object, Application.class)).apply();
        cachedApplication = object;
    }

    public int getApplicationVersion() {
        // An absent key gives -1. A stored value that cannot be read as an int raises
        // ClassCastException, which is also mapped to -1.
        try {
            return mSecurePrefs.getInt(APPLICATION_VERSION, -1);
        } catch (ClassCastException e) {
            Log.d(TAG, "application version is null");
            return -1;
        }
    }

    public void setApplicationVersion(int version) {
        mSecurePrefs.edit().putInt(APPLICATION_VERSION, version).apply();
    }

    public String getUserApplicationHash() {
        return mSecurePrefs.getString(APPLICATION_HASH, "");
    }

    public void setUserApplicationHash(String hash) {
        mSecurePrefs.edit().putString(APPLICATION_HASH, hash).apply();
    }

    //------------ Home page support methods

    public Menu getCurrentMenu() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(CURRENT_MENU, ""), Menu.class);
    }

    public void setCurrentMenu(Menu object) {
        mSecurePrefs.edit().putString(CURRENT_MENU, mGson.getJsonFromObject(object, Menu.class)).apply();
    }

    /**
     * Looks the id up in the cached application's structureMap and returns null when the id is
     * unknown.
     */
    public Menu getMenuById(String menuId) {
        return getApplication().structureMap.get(menuId);
    }

    public Page getCurrentPage() {
        return mGson.getObjectFromJson(mSecurePrefs.getString(CURRENT_PAGE, ""), Page.class);
    }

    public void setCurrentPage(Page object) {
        mSecurePrefs.edit().putString(CURRENT_PAGE, mGson.getJsonFromObject(object, Page.class)).apply();
    }

    /**
     * Looks the id up in the cached application's pageMap and returns null when the id is unknown.
     */
    public Page getPageById(String id) {
        return getApplication().pageMap.get(id);
    }

    /**
     * Delivers the locally known page at once if present, then always fetches the page from the
     * server with the stored API token. The callback can therefore fire twice: first with the
     * local copy, then with the server page or a failure. Failure is reported when the body cannot
     * be read, when it parses to nothing or has no page, and when the call itself fails.
     */
    public void getPageByIdAsync(String id, final OnPageRetrievedCallback callback) {
        final Page page = getApplication().pageMap.get(id);
        if (page != null) {
            callback.onPageRetrieved(page);
        }
        final Call<ResponseBody> call = Utils.getUserService(mContext).getPage(getApiToken().getTokenForAuthorization(), id);
        call.enqueue(new AuthCallback(mContext) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseJsonString = response.body().string();
                    PageResponse pageResponse = mGson.getObjectFromJson(responseJsonString, PageResponse.class);
                    if (pageResponse != null && pageResponse.page != null) {
                        callback.onPageRetrieved(pageResponse.page);
                    } else {
                        callback.onPageRetrieveFailed();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    callback.onPageRetrieveFailed();
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                Log.e(TAG, "error while attempting to get page: " + t.getMessage());
                callback.onPageRetrieveFailed();
            }
        });
    }

    /**
     * Picks the first entry of application.homePages whose page exists and is visible to the
     * current audience, and falls back to the page named by application.home. A page is visible
     * when its groups share at least one id with the user's groups or include "all"; a guest
     * counts as the single group "guest_users". Example: page groups [a, b] and user groups [b, c]
     * leave [b] after retainAll, so that page is returned.
     */
    public Page getHomePage() {
        final Application application = getApplication();
        if (!application.homePages.isEmpty()) {
            List<String> groups = isGuestMode() ? Arrays.asList("guest_users") : getUser().group_ids;
            for (String pageId : application.homePages) {
                final Page page = getPageById(pageId);
                if (page == null) {
                    continue;
                }

                // The list is copied because retainAll changes it in place, and page.groups must
                // stay intact for the "all" check and the cached application.
                List<String> groupsCopy = new ArrayList<>(page.groups);

                groupsCopy.retainAll(groups);
                final boolean shouldNotAddHomePage = groupsCopy.isEmpty()
                        && !page.groups.contains("all");
                if (shouldNotAddHomePage) {
                    continue;
                } else {
                    return page;
                }
            }
        }
       return getPageById(getApplication().home);
    }

    public Page getAboutPage() {
        return getPageById(getApplication().about);
    }

    /**
     * The application's URL is used whenever an application is stored. The config is consulted
     * only when no application is stored, and null is returned when neither is stored.
     */
    public Uri getPrivacyUri() {
        final Application application = getApplication();
        if (application != null) {
            return Uri.parse(application.privacy_policy_url);
        }
        final PublicConfig config = getConfig();
        if (config != null) {
            return Uri.parse(config.privacy_policy_url);
        }
        return null;
    }

    /**
     * Uses the same precedence as getPrivacyUri: application first, then config, otherwise null.
     */
    public Uri getTermsUri() {
        final Application application = getApplication();
        if (application != null) {
            return Uri.parse(application.terms_of_use_url);
        }
        final PublicConfig config = getConfig();
        if (config != null) {
            return Uri.parse(config.terms_of_use_url);
        }
        return null;
    }


    //------------ Pages as Favorites methods

    /**
     * Toggles the selected {@link Page} on or off as a "Favorite".
     *
     * @return Boolean true if the Page is now favorited and false if it was removed.
     */
    public boolean toggleFavorite(Page page) {
        // Reads the saved list, flips the page's membership using Page.equals through contains and
        // remove, and writes the whole list back.
        List<Page> favorites = getFavorites();
        boolean isFav;
        if (favorites.contains(page)) {
            favorites.remove(page);
            isFav = false;
        } else {
            favorites.add(page);
            isFav = true;
        }
        mSecurePrefs.edit().putString(FAVORITES, mGson.getJsonFromObject(favorites, List.class)).apply();
        return isFav;
    }

    public boolean isFavorite(Page page) {
        return getFavorites().contains(page);
    }

    /**
     * Parses a fresh list on each call, so callers may change the result without affecting
     * storage; the list is empty when nothing is saved.
     */
    public List<Page> getFavorites() {
        final String savedJson = mSecurePrefs.getString(FAVORITES, "");
        if (!TextUtils.isEmpty(savedJson)) {
            return mGson.getObjectFromJson(savedJson, new TypeToken<List<Page>>() {
            }.getType());
        }
        return new ArrayList<>();
    }

    //------------ Message persistence methods

    public void clearMessages() {
        // Dropping the cache makes the next getMessages parse storage again, which is now empty.
        mSecurePrefs.edit().remove(MESSAGES).apply();
        cachedMessages = null;
    }

    /**
     * Appends to the list from getMessages, saves it and makes it the cache. The new message sits
     * at the end, not in the newest-first order a fresh read applies.
     */
    public void addMessage(Message message) {
        List<Message> messages = getMessages();
        messages.add(message);

        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    public void removeMessage(Message message) {
        List<Message> messages = getMessages();
        messages.remove(message);

        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * With no cache, this parses the saved list, sorts it newest first and returns it without
     * caching; only the methods that write messages fill the cache. With a cache, it returns that
     * same list object, so changes made to it are seen by later callers.
     */
    public List<Message> getMessages() {
        if (cachedMessages == null) {
            String savedJson = mSecurePrefs.getString(MESSAGES, "");
            List<Message> messages = new ArrayList<>();

            if (!TextUtils.isEmpty(savedJson)) {
                messages = mGson.getObjectFromJson(savedJson, new TypeToken<List<Message>>() {
                }.getType());
                Collections.sort(messages, new Comparator<Message>() {
                    public int compare(Message m1, Message m2) {
                        // The arguments are swapped (m2 before m1) to give descending order; for
                        // example, dates 5 and 9 sort as 9, 5.
                        return Long.valueOf(m2.date).compareTo(Long.valueOf(m1.date));
                    }
                });
            }
            return messages;
        } else {
            return cachedMessages;
        }
    }

    public void setMessages(List<Message> messages) {
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Builds a fingerprint of the inbox from each message's id and read flag, in list order and
     * joined by commas, and returns its MD5 as 32 lowercase hex characters; an empty inbox gives
     * an empty string. Example: id "1" read and id "2" unread give the input "1true,2false", so
     * marking any message read changes the hash.
     */
    public String getInboxHash() {
        List<Message> messages = getMessages();

        if (messages.size() == 0) {
            return "";
        }

        String hashedString = "";
        String delimiter = "";

        for (Message message : messages) {
            // The delimiter is empty for the first message, so the string has no leading comma.
            hashedString = hashedString + delimiter + message.id + message.read;
            delimiter = ",";
        }

        return new String(Hex.encodeHex(DigestUtils.md5(hashedString)));
    }

    /**
     * Marks every message with the given id as read, then stores and caches the whole list. An
     * unknown id changes nothing, but the list is still rewritten.
     */
    public void setMessageRead(String id) {
        List<Message> messages = getMessages();

        for (Message message : messages) {
            if (message.id.equals(id)) {
                message.read = true;
            }
        }

        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Copies the unread messages into a new list, keeping their current order.
     */
    public List<Message> getUnreadMessages() {
        List<Message> unreadMessages = new ArrayList<>();
        for (Message m : getMessages()) {
            if (!m.read) {
                unreadMessages.add(m);
            }
        }

        return unreadMessages;
    }

    public void setAreNewMessages(boolean newMessages) {
        mSecurePrefs.edit().putBoolean(NEW_MESSAGES, newMessages).apply();
    }

    public boolean areNewMessages() {
        return mSecurePrefs.getBoolean(NEW_MESSAGES, false);
    }

    /**
     * Return a bundle for each {@link Link} {@link Component} on a single {@link Page}.
     * <p>
     * The first Link on the Page is skipped, as are Links that match an SSO or have no URL.
     *
     * @param page Page to pull links from.
     * @return List of bundles holding the link URLs.
     */
    public List<Bundle> getAllLinkBundlesForPage(Page page) {
        final List<Bundle> bundles = new ArrayList<>();
        boolean bundleAdded = false;
        for (Component component : page.components) {
            if (component instanceof Link) {
                // The first Link component is skipped whatever its URL, even when it is empty or
                // matches an SSO, so the skip goes by position and not by getFirstLinkOnPage's
                // rules.
                if (!bundleAdded) {
                    bundleAdded = true;
                    continue;
                }
                String url = ((Link) component).fields.url;
                final SSO sso = matchSSO(url);
                if (sso == null && !TextUtils.isEmpty(url)) {
                    Bundle bundle = new Bundle();
                    Uri uri = Uri.parse(url);
                    // Each URL goes under the Custom Tabs key for one entry of the
                    // other-likely-URLs bundle list.
                    bundle.putParcelable("android.support.customtabs.otherurls.URL", uri);
                    bundles.add(bundle);
                }
            }
        }
        return bundles;
    }

    /**
     * Returns the first Link whose URL is non-empty and matches no stored SSO, or null when there
     * is none.
     */
    public Uri getFirstLinkOnPage(Page page) {
        for (Component component : page.components) {
            if (component instanceof Link) {
                String url = ((Link) component).fields.url;
                final SSO sso = matchSSO(url);
                if (sso == null && !TextUtils.isEmpty(url)) {
                    return Uri.parse(url);
                }
            }
        }
        return null;
    }

    /**
     * Parses a fresh list of queued events on each call; the list is empty when none are saved.
     */
    public List<AnalyticsBody> getAnalyticEvents() {
        final String analyticEvents = mSecurePrefs.getString(ANALYTICS_EVENTS, "");
        List<AnalyticsBody> events = new ArrayList<>();

        if (!TextUtils.isEmpty(analyticEvents)) {
            events = mGson.getObjectFromJson(analyticEvents, new TypeToken<List<AnalyticsBody>>() {
            }.getType());
        }

        return events;
    }

    /**
     * Reads, appends to and rewrites the whole list; nothing is deduplicated.
     */
    public void addAnalyticEvent(AnalyticsBody analyticEvent) {
        Log.d("adding event: ", analyticEvent.toString());
        final List<AnalyticsBody> events = getAnalyticEvents();
        events.add(analyticEvent);

        mSecurePrefs.edit().putString(ANALYTICS_EVENTS, mGson.getJsonFromObject(events, List.class)).apply();
    }

    public void deleteAnalyticEvent(AnalyticsBody analyticEvent) {
        final List<AnalyticsBody> events = getAnalyticEvents();
        for (Iterator<AnalyticsBody> iterator = events.iterator(); iterator.hasNext(); ) {
            AnalyticsBody event = iterator.next();
            // An entry is removed when its toString() equals the target's event_timestamp followed
            // by its type. All such entries are removed, so duplicates are deleted together.
            if (event.toString().equals(analyticEvent.event_timestamp + analyticEvent.type)) {
                Log.d("deleting event: ", event.toString());
                iterator.remove();
            }
        }

        // The list is rewritten even when nothing matched.
        mSecurePrefs.edit().putString(ANALYTICS_EVENTS, mGson.getJsonFromObject(events, List.class)).apply();
    }
}
