package co.pritavio.androidcore;

import android.content.Context;
import android.util.Pair;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.AnalyticsBody;
import co.pritavio.androidcore.model.user.User;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 *  This class provides an interface for sending all of the required analytic
 *  events from the main app.
 */
public class AnalyticsHelper {
    // constants used for identification
    private static final String TAG = AnalyticsHelper.class.getCanonicalName();


    // internal variables
    private static AnalyticsHelper mAnalyticsHelper;
    private static Context mAppContext;
    private static MobileAnalyticsManager mAnalytics;
    private static UserService mUserService;
    private static PreferenceHelper mPrefs;

    /**
     * enum EventType
     *
     * The event type is the primary grouping for the event
     */
    public enum EventType {
        LOGIN("LoginEvent"),
        LOGIN_ERROR("LoginError"),
        FORGOT_PASSWORD("ForgotPasswordRequest"),
        PUSH_RECEIVED("PushReceived"),
        PUSH_OPENED("PushOpened"),
        PAGE_VIEWED("PageViewed"),
        COMPONENT_ACTIONED("ComponentActioned"),
        PAGE_FAVORITED("PageFavorited"),
        SESSION("Session");
        /**
         * The field holds the recorded string, not the constant name: LOGIN.name is "LoginEvent"
         * while LOGIN.name() is "LOGIN". Changing these strings changes the event names that are
         * recorded.
         */
        public String name;
        EventType(String name) {
            this.name = name;
        }
    }

    /**
     * enum Attribute
     *
     * Named string values attached to an event
     */
    public enum Attribute {
        USER_ID("UserID"),
        TENANT_ID("TenantID"),
        PAGE_ID("PageID"),
        PAGE_NAME("PageName"),
        PAGE_VIEW_FROM_PAGE("FromPageID"),
        PAGE_VIEW_FROM_MESSAGE("FromMessageID"),
        COMPONENT_ID("ComponentID"),
        COMPONENT_TYPE("ComponentType"),
        COMPONENT_NAME("ComponentName"),
        PUSH_PROCESSED_ID("ProcessedID"),
        PUSH_CAMPAIGN_ID("CampaignID"),
        PUSH_MESSAGE_ID("MessageID"),
        LOGIN_EVENT_TYPE("LoginEventType"),
        FAVORITED_TYPE("FavoritedType"),
        DUMMY("Dummy");
        /**
         * These strings are the attribute keys stored on each event. Editing one splits the data
         * under an old key and a new key.
         */
        public String name;
        Attribute(String name) {
            this.name = name;
        }
    }

    /**
     * enum Metric
     *
     * A metric is a quantitative value associated with an event; such as a measure of duration or
     * length.
     */
    public enum Metric {
        DURATION("Duration");
        public String name;
        Metric(String name) {
            this.name = name;
        }
    }

    // login event types
    public enum LoginEventType {
        LOGGED_IN("LoggedIn"),
        LOGGED_OUT("LoggedOut");
        public String name;
        LoginEventType(String name) {
            this.name = name;
        }
    }

    // page favorited types
    public enum FavoritedType {
        FAVORITED("Favorited"),
        UNFAVORITED("Unfavorited");
        public String name;
        FavoritedType(String name) {
            this.name = name;
        }
    }

    /**
     * Returns the shared helper and refreshes its static state (context, prefs, user service,
     * global attributes) on every call. The analytics manager and stopwatch are created only on
     * the first call. Other methods rely on this having run at least once.
     */
    public static AnalyticsHelper getInstance(Context context) {
        // get access to the preference store
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);

        // load up config file to get current set of credentials
        PublicConfig config = prefs.getConfig();

        mAppContext = context;

        mPrefs = PreferenceHelper.getInstance(context);

        // Everything inside runs once per process, so the stopwatch starts when the helper is
        // first requested, not on each call.
        if (mAnalyticsHelper == null) {
            mAnalyticsHelper = new AnalyticsHelper();

            // instantiate stopwatch
            mStopwatch = new Stopwatch();
            mStopwatch.start();

            // Initialize the Amazon Cognito credentials provider
            try {
                // A null config or aws_analytics throws here inside the try. The catch logs it and
                // mAnalytics stays null, so the global attribute block below is skipped.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        context, // Context
                        config.aws_analytics.idp_id, // Identity Pool ID
                        Regions.fromName(config.aws_analytics.region) // Region
                );

                // instantiate analytics with config parameters
                mAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                        context,
                        config.aws_analytics.application_id, //Amazon Mobile Analytics App ID
                        Regions.fromName(config.aws_analytics.region), //Amazon Mobile Analytics Region
                        credentialsProvider,
                        new AnalyticsConfig().withAllowsWANDelivery(true));
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize Amazon Mobile Analytics", e);
            }
        }

        // get current user data from preference store
        User user = prefs.getUser();
        // add user id to global list of attributes
        if (mAnalytics != null) {
            // Re-added on every call so a tenant or user change after login replaces the previous
            // values. A null config or user sets the attribute to null.
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.TENANT_ID.name, config == null ? null : config.tenant_id);
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.USER_ID.name, user == null ? null : user.id);
        }

        // Reassigned on each call, so the service always comes from the most recently passed
        // context.
        mUserService = Utils.getUserService(context);

        return mAnalyticsHelper;
    }

    public AnalyticsHelper() {
        super();
    }

    /**
     * function sendPushReceivedEvent
     *
     * @param   message        Message object for source push notification
     */
    public void sendPushReceivedEvent(Message message) {
        createAndRecordEvent(EventType.PUSH_RECEIVED, Arrays.asList(
                new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id)
        ), null);
    }

    /**
     * function sendPushOpenedEvent
     *
     * @param   message        Message object for source push notification
     */
    public void sendPushOpenedEvent(Message message) {
        createAndRecordEvent(EventType.PUSH_OPENED, Arrays.asList(
                new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id)
        ), null);
    }

    /**
     * function sendPageViewedEvent
     *
     * @param   page            Page that was viewed
     * @param   fromPage        Previous page
     * @param   fromMessage     Message object corresponding to push notification that was clicked
     *                          to view the page (if any)
     * @param   duration        Duration in seconds the page was viewed
     */
    public void sendPageViewedEvent(Page page, Page fromPage, Message fromMessage, double duration) {
        // only submit page view if it was viewed for at least 5 seconds
        if (duration < 5) {
            return;
        }
        // Wrapped in ArrayList because Arrays.asList is fixed-size, and the optional attributes
        // below call add() on it.
        List<Pair<Attribute, String>> attributes = new ArrayList<>(Arrays.asList(
            new Pair<>(Attribute.PAGE_ID, page.id),
            new Pair<>(Attribute.PAGE_NAME, page.name)
        ));
        if (fromPage != null) {
            attributes.add(new Pair<>(Attribute.PAGE_VIEW_FROM_PAGE, fromPage.id));
        }
        if (fromMessage != null) {
            attributes.add(new Pair<>(Attribute.PAGE_VIEW_FROM_MESSAGE, fromMessage.message_id));
        }
        // The cast truncates toward zero, so 7.9 seconds is recorded as 7.
        createAndRecordEvent(EventType.PAGE_VIEWED, attributes, Arrays.asList(
            new Pair<>(Metric.DURATION, (int)duration)
        ));
    }

    /**
     * function sendComponentActionedEvent
     *
     * @param   page            Page that was viewed
     * @param   component       Component that was clicked
     */
    public void sendComponentActionedEvent(Page page, Component component) {
        createAndRecordEvent(EventType.COMPONENT_ACTIONED, Arrays.asList(
            new Pair<>(Attribute.PAGE_ID, page.id),
            new Pair<>(Attribute.PAGE_NAME, page.name),
            new Pair<>(Attribute.COMPONENT_ID, component.id),
            new Pair<>(Attribute.COMPONENT_TYPE, component.key),
            new Pair<>(Attribute.COMPONENT_NAME, component.name)
        ), null);
    }

    /**
     * function sendPageFavoritedEvent
     *
     * @param   page            Page that was favorited
     * @param   type            Favorited or unfavorited
     */
    public void sendPageFavoritedEvent(Page page, FavoritedType type) {
        createAndRecordEvent(EventType.PAGE_FAVORITED, Arrays.asList(
            new Pair<>(Attribute.PAGE_ID, page.id),
            new Pair<>(Attribute.PAGE_NAME, page.name),
            new Pair<>(Attribute.FAVORITED_TYPE, type.name)
        ), null);
    }

    /**
     * function sendLoginEvent
     *
     * This event tracks when user successfully logs in.
     */
    public void sendLoginEvent(String userID) {
        createAndRecordEvent(EventType.LOGIN, Arrays.asList(
            new Pair<>(Attribute.USER_ID, userID),
            new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_IN.name)
        ), null);
    }

    /**
     * function sendLogoutEvent
     *
     * This event tracks when user logs out.
     */
    public void sendLogoutEvent() {
        // Carries no USER_ID attribute, unlike sendLoginEvent.
        createAndRecordEvent(EventType.LOGIN, Arrays.asList(
            new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_OUT.name)
        ), null);
    }

    /**
     * function sendLoginErrorEvent
     *
     * This event tracks every time a login attempt results in an error
     */
    public void sendLoginErrorEvent() {
        // Null lists are allowed; createAndRecordEvent skips them and records an event with only
        // its type.
        createAndRecordEvent(EventType.LOGIN_ERROR, null, null);
    }

    /**
     * function sendForgotPasswordEvent
     *
     * This event tracks every "forgot password" request
     */
    public void sendForgotPasswordEvent() {
        createAndRecordEvent(EventType.FORGOT_PASSWORD, null, null);
    }

    /**
     * function pauseSession / resumeSession
     *
     * These functions handle pausing and resuming the stopwatch used to measure session duration
     */

    public static Stopwatch mStopwatch;
    /**
     * Needs mStopwatch, which is set only by getInstance.
     */
    public void pauseSession() {
        mStopwatch.pause();
    }
    public void resumeSession() {
        if (!mStopwatch.isStarted()) {
            mStopwatch.start();
        } else {
            mStopwatch.resume();
        }
    }

    /**
     * Events are only queued in the preference store here. Nothing is sent until submitAllEvents
     * runs. This also depends on getInstance having set mAppContext and mPrefs.
     */
    public final void createAndRecordEvent(EventType type, List<Pair<Attribute, String>> attributes, List<Pair<Metric, Integer>> metrics) {
        AnalyticsBody event = new AnalyticsBody(mAppContext, type.name);
        if (attributes != null) {
            for (Pair<Attribute, String> attributePair : attributes) {
                event.addAttribute(attributePair.first, attributePair.second);
            }
        }
        if (metrics != null) {
            for (Pair<Metric, Integer> metricPair : metrics) {
                event.addMetric(metricPair.first, metricPair.second);
            }
        }
        mPrefs.addAnalyticEvent(event);
    }

    // Call this function when a session is completed to submit all cached analytic events to
    // the cloud
    public void submitAllEvents() {
        // Reads the elapsed time before reset, so the session event measures time since the last
        // submit or start. For example, 125 seconds gives a Duration of 125.
        long elapsedTime = mStopwatch.getElapsedTimeSecs();
        mStopwatch.reset();
        // record session duration event
        createAndRecordEvent(EventType.SESSION, null, Arrays.asList(
            new Pair<>(Metric.DURATION, (int)elapsedTime)
        ));

        // The session event is already queued above, so without a token it stays stored and is
        // sent by a later submit.
        if (mPrefs.getApiToken() == null) {
            return;
        }

        // retrieve list of cached analytic events from preference store
        for (final AnalyticsBody event : mPrefs.getAnalyticEvents()) {
            // Sends one request per queued event, with no batching.
            mUserService.sendAnalyticEvent(mPrefs.getApiToken().getTokenForAuthorization(), event).enqueue(new AuthCallback(mAppContext) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // remove the event from the queue
                    mPrefs.deleteAnalyticEvent(event);
                    Log.i(TAG, "successfully sent analytic event: " + event.type);
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                    Log.e(TAG, "could not send analytic event " + event.type + ":" + t.getMessage());
                }
            });
        }

        // Logged as soon as the requests are enqueued, before any of them has completed.
        Log.d(TAG, "All session events submitted");
    }
}
