/*
 * Runs the main screen: a side drawer, a toolbar with search and an unread-message badge, and a
 * fragment container where pages and feature screens are swapped in over a back stack. onCreate
 * wires the views, builds the drawer from fixed items plus the stored application's menu
 * structures, sets up the favorite button and shows the first page, which is either the home page
 * or the target of a push message. onResume compares stored inactivity and refresh timestamps to
 * force re-authentication or a full restart through the login screen, then fetches the inbox.
 * Unread counts go from preferences to the badge through a local broadcast. A Custom Tabs service
 * is bound between onStart and onStop so that links on the visible page can be prefetched.
 */
package co.pritavio.androidcore.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.WordUtils;
import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.InboxMessage;
import co.pritavio.androidcore.model.InboxResponse;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.component.VideoFragment;
import co.pritavio.androidcore.view.custom.CustomPrimaryDrawerItem;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.MyDialog;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hosted fragments report page and menu choices through OnPageSelectedListener, and MyDialog
 * reports button presses through OnDialogResultListener, so all navigation and dialog handling
 * meet in this activity.
 */
public class HomeActivity extends AppCompatActivity implements OnPageSelectedListener,
        MyDialog.OnDialogResultListener
{
    /**
     * A local broadcast with this action finishes the activity, but only while it is resumed,
     * because mFinishReceiver is registered in onResume and unregistered in onPause.
     */
    public static final String ACTION_FINISH = HomeActivity.class.getCanonicalName() + ".ACTION_FINISH";

    /**
     * Key for the Message extra. Its presence is what makes initPageNav and onNewIntent treat a
     * launch as coming from a message instead of a plain start.
     */
    private static final String EXTRA_MESSAGE = "HomeActivity.Message";
    private static final String TAG = HomeActivity.class.getCanonicalName();

    /**
     * Codes 11 and 13 come back through onActivityResult, and 12 and 14 through onDialogResult.
     * showAuthScreen also uses the code to choose its text: 11 gets the SSO wording and any other
     * code gets the soft-logout wording.
     */
    private static final int REQUEST_CODE_SSO_REAUTH = 11;
    private static final int REQUEST_CODE_NEW_MESSAGES = 12;
    private static final int REQUEST_CODE_SOFT_LOGOUT_REAUTH = 13;
    private static final int REQUEST_CODE_PUSH_PERMISSION_RATIONALE = 14;

    /**
     * Package bound in onStart. If the service never connects, mCustomTabsSession stays null and
     * setMayLaunchUrls returns without doing anything.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    private AnalyticsHelper mAnalytics;
    private Application mApplication;
    private Drawer mDrawerLayout;
    private FloatingActionButton mFabFavorite;
    /**
     * Drawer identifiers for the fixed items, filled in initDrawer from the absolute hash code of
     * each localized label. The drawer click listener compares against them, and any other
     * identifier is treated as a structure menu and looked up by its tag.
     */
    private long mFavoritesMenuID;
    private long mHomeMenuID;
    private long mIDCardsMenuID;
    /**
     * Shown only in guest mode outside the base app, where tapping it opens the login screen.
     */
    private TextView mLoginView;
    /**
     * Set in onCreateOptionsMenu. Until the menu exists it is null, which is why
     * updateMessageCounts returns early when mMessagesMenuTextView is null.
     */
    private View mMessagesActionView;
    private long mMessagesMenuID;
    private TextView mMessagesMenuTextView;
    private PreferenceHelper mPrefs;
    private ConstraintLayout mSearchBar;
    private long mSearchMenuID;
    private long mSettingsMenuID;
    private Toolbar mToolbar;
    private SensorManager mSensorManager;
    private UserService mUserService;
    /**
     * Set by handleLink and read again in onActivityResult, so the matched SSO link can be opened
     * once re-authentication returns.
     */
    private SSO mCurrentSSO;
    private String mCurrentSSOURL;
    /**
     * Both are written only by mCustomTabsServiceConn. A null session means prefetching is
     * skipped.
     */
    private CustomTabsClient mCustomTabsClient;
    private CustomTabsSession mCustomTabsSession;

    /**
     * Fires on every ACTION_MESSAGES_UPDATED broadcast, including the one getInbox sends after
     * storing a new inbox, so the toolbar and drawer badges follow the stored unread list.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "MessageReceiver onReceive called");
            updateMessageCounts();
        }
    };

    private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "FinishReceiver onReceive called");
            finish();

        }
    };

    /**
     * The client is warmed up as soon as the service connects. The session is cleared on
     * disconnect, which makes setMayLaunchUrls a no-op until the service reconnects.
     */
    private final CustomTabsServiceConnection mCustomTabsServiceConn = new CustomTabsServiceConnection()
    {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
        {
            Log.d(TAG, "Custom tabs service connected");
            mCustomTabsClient = client;
            // Flag value 0 asks for a plain warmup. The session below is created without a
            // callback, so navigation events from the tab are not observed.
            mCustomTabsClient.warmup(0);
            mCustomTabsSession = mCustomTabsClient.newSession(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(TAG, "Custom tabs service disconnected");
            mCustomTabsClient = null;
            mCustomTabsSession = null;
        }
    };

    /**
     * Registered in a field initializer so that it exists before the activity starts, which the
     * Activity Result API requires. The result is ignored, so a denial is not recorded here.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {});

    public static Intent newIntent(Context context)
    {
        return new Intent(context, HomeActivity.class);
    }

    /**
     * The message travels as an extra and is read back with getSerializableExtra, so Message has
     * to be Serializable for this route to work.
     */
    public static Intent newIntent(Context context, Message message)
    {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    /**
     * setIntent must come first, because initPageNav reads the message from getIntent(). With a
     * message, the activity routes to it in place with firstPage false, leaving the current page
     * under it. Without one, recreate rebuilds the whole activity.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getSerializableExtra(EXTRA_MESSAGE) != null)
        {
            initPageNav(false);
        }
        else
        {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        mToolbar = findViewById(R.id.toolbar);
        mSearchBar = findViewById(R.id.search_container);
        mFabFavorite = findViewById(R.id.fab_favorite);
        mLoginView = findViewById(R.id.login_layout);
        mPrefs = PreferenceHelper.getInstance(this);
        mUserService = Utils.getUserService(this);
        mAnalytics = AnalyticsHelper.getInstance(this);
        // initDrawer iterates mApplication.structures, so a stored application has to be present
        // before the drawer is built.
        mApplication = mPrefs.getApplication();

        // Guests outside the base app get the login prompt. The search bar is made visible only in
        // the other branch, so for these guests it keeps whatever visibility the layout gives it.
        if (mPrefs.isGuestMode() && !mPrefs.isBaseApp())
        {
            mLoginView.setVisibility(View.VISIBLE);
            mLoginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(LoginActivity.newIntent(HomeActivity.this, null, true));
                }
            });

        }
        else
        {
            mLoginView.setVisibility(View.GONE);
            mSearchBar.setVisibility(View.VISIBLE);
        }

        mSearchBar.setBackgroundColor(ColorHelper.getPrimaryColor(this));
        mToolbar.setBackgroundColor(ColorHelper.getPrimaryColor(this));
        mToolbar.setTitleTextColor(ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this)));
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar set on the line above, so the call is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText searchTerm = findViewById(R.id.searchInput);
        // Only the IME search action is handled and consumed by returning true. Other editor
        // actions return false and keep their default behavior.
        searchTerm.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The text is trimmed here so that input made only of spaces reaches
                    // executeSearch as a blank term and shows the empty-search message.
                    String searchTermStr = String.valueOf(searchTerm.getText()).trim();

                    executeSearch(searchTermStr, searchTerm, v);

                    return true;
                }
                return false;
            }
        });

        // View.setBackgroundTintList exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            searchTerm.setBackgroundTintList(ColorStateList.valueOf(ColorHelper.getPrimaryColor(this)));
        }


        ImageView resetSearch = findViewById(R.id.resetSearchIcon);
        resetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // This only empties the field. It does not run a search or close a results
                // fragment that is already open.
                searchTerm.getText().clear();
            }
        });

        ImageView searchIcon = findViewById(R.id.startSearchIcon);
        searchIcon.setColorFilter(ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this)));
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String searchTermStr = String.valueOf(searchTerm.getText()).trim();
                executeSearch(searchTermStr, searchTerm, v);
            }
        });

        // The drawer has to be built before the options menu is created, because
        // updateMessageCounts writes the badge through mDrawerLayout and mMessagesMenuID.
        // initPageNav(true) then places the first page in the empty container.
        initDrawer();
        initFloatingActionButtons();
        initPageNav(true);

        // check push notification permission
        checkNotificationPermission();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart");
        // Bound on every start and paired with unbindService in onStop, so the connection lives
        // only while the activity is visible.
        CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConn);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // check for session timeout/content refresh interval here
        if (isSoftLogoutTime())
        {
            // user may be logged in but needs to re-authenticate to continue using the app
            showAuthScreen(mPrefs.getConfig().application.login_timeout.fingerprint_auth_enabled, REQUEST_CODE_SOFT_LOGOUT_REAUTH);
        }
        else if (isContentRefreshTime())
        {
            // Reached only when no soft logout is due. refreshContent stores the refresh time and
            // restarts through the login screen, finishing this activity.
            refreshContent();
        }
        else // routine to reset inactive time upon resume
        {
            // Reached only when neither check fired, so a timestamp that is already overdue is
            // never cleared by simply resuming.
            mPrefs.resetInactiveStartTime();
        }

        // subscribe to the message and finish receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver,
                new IntentFilter(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED));
        // Both receivers get only the local broadcasts sent from inside this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mFinishReceiver,
                new IntentFilter(HomeActivity.ACTION_FINISH));

        // color the app switcher blade with our primary color for Lollipop+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A null label and icon keep the defaults; only the recents header color is changed.
            setTaskDescription(new ActivityManager.TaskDescription(null,
                    null,
                    ColorHelper.getPrimaryColor(this)));
        }

        // resume the analytics session at the application level
        if (mAnalytics != null)
        {
            mAnalytics.resumeSession();
        }

        // Runs on every resume. getInbox checks the same soft-logout and refresh conditions and
        // skips the request when either one is due.
        getInbox();
    }

    // reload the content on every configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The activity receives this callback only for configuration changes it declares it
        // handles itself. Each one restarts the app through refreshContent instead of relaying out
        // in place.
        refreshContent();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");

        // unsubscribe to the local broadcast message and finish receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Both receivers are removed on pause. Broadcasts sent while the activity is in the
        // background are missed, and onResume makes up for it by fetching the inbox again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);

        // pause the analytics session at the application level when the user leaves to take some action
        if (mAnalytics != null)
        {
            mAnalytics.pauseSession();
            // Queued analytics events are sent each time the user leaves the screen, not just when
            // the session ends.
            mAnalytics.submitAllEvents();
        }

        // check for session timeout on inactive
        if(mPrefs.getConfig() != null)
        {
            // getConfig is checked for null here. isSoftLogoutTime and isContentRefreshTime read
            // it without that check, so for non-guest users they need a stored config.
            PublicConfig.LoginTimeout activityTimeout = mPrefs.getConfig().application.login_timeout;
            // if logged in and timeout enabled, record when the user became inactive
            if (mPrefs.getApiToken() != null && activityTimeout != null && !isSoftLogoutTime())
            {
                // Recorded only for a logged-in user with a timeout configured, and only if no
                // timeout is already overdue. That way an expired timestamp is not overwritten and
                // still triggers re-authentication on the next resume.
                mPrefs.setInactiveStartTime();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop");
        if (mCustomTabsServiceConn != null)
        {
            // Undoes the bind made in onStart.
            unbindService(mCustomTabsServiceConn);
        }
    }

    /**
     * Three outcomes. If the permission is granted, nothing happens. If the system suggests a
     * rationale, the explanation dialog is shown unless the user already declined it, which
     * onDialogResult records. Otherwise the permission is requested directly through
     * requestPermissionLauncher.
     */
    private void checkNotificationPermission()
    {
        String permission = Manifest.permission.POST_NOTIFICATIONS;

        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED)
        {
            // already granted
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        {
            // The flag is set in onDialogResult when the user answers No. After that the rationale
            // dialog is never shown again and no request is made from this branch.
            if (!mPrefs.isPushPermissionRationaleAccepted())
            {
                showPushPermissionRationaleDialog();
            }
        }
        else
        {
            requestPermissionLauncher.launch(permission);
        }
    }

    /**
     * The argument keys are the ones MyDialog reads. The request code comes back in
     * onDialogResult, where Yes launches the permission request.
     */
    private void showPushPermissionRationaleDialog()
    {
        MyDialog myDialog = new MyDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MyDialog.Message", getString(R.string.push_permission_rationale_message));
        bundle.putString("MyDialog.YesMessage", getString(R.string.push_permission_rationale_yes));
        bundle.putString("MyDialog.NoMessage", getString(R.string.push_permission_rationale_no));
        bundle.putInt("MyDialog.RequestCode", REQUEST_CODE_PUSH_PERMISSION_RATIONALE);
        myDialog.setArguments(bundle);
        myDialog.setCancelable(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(myDialog, "new_messages");
        // commitAllowingStateLoss lets the dialog be added even if the activity state has already
        // been saved. The cost is that the dialog can be lost if the state is restored later.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns true once the stored inactivity start plus the configured timeout, in seconds, lies
     * in the past. For example, a user inactive from 10:00:00 with a timeout of 300 must
     * re-authenticate on any resume after 10:05:00. It returns false for guests, for a missing
     * timeout config and for a missing stored start.
     */
    private boolean isSoftLogoutTime()
    {
        if (mPrefs.isGuestMode())
        {
            return false;
        }
        else
        {
            PublicConfig.LoginTimeout activityTimeout = mPrefs.getConfig().application.login_timeout;
            boolean isSoftLogoutTime = false;
            if (activityTimeout != null)
            {
                Calendar inactiveStart = mPrefs.getInactiveStartTime();
                if (inactiveStart != null)
                {
                    // The timeout is added to the returned Calendar in place before the
                    // comparison. The comparison is strict, so the exact deadline millisecond
                    // still counts as not expired.
                    inactiveStart.add(Calendar.SECOND, activityTimeout.timeout);
                    isSoftLogoutTime = inactiveStart.getTimeInMillis()
                            < Calendar.getInstance().getTimeInMillis();
                }
            }
            return isSoftLogoutTime;
        }
    }

    /**
     * Works like isSoftLogoutTime but measures from the last refresh time, which refreshContent
     * stores. An interval of 0 turns refreshing off. For example, with an interval of 3600 and a
     * last refresh at 09:00, any resume after 10:00 restarts the app.
     */
    private boolean isContentRefreshTime()
    {
        if (mPrefs.isGuestMode())
        {
            return false;
        }
        else
        {
            int contentRefreshInterval = mPrefs.getConfig().application.content_refresh_interval;
            boolean requiresContentRefresh = false;
            if (contentRefreshInterval != 0)
            {
                Calendar startTime = mPrefs.getContentRefreshTime();
                if (startTime != null)
                {
                    startTime.add(Calendar.SECOND, contentRefreshInterval);
                    requiresContentRefresh = startTime.getTimeInMillis()
                            < Calendar.getInstance().getTimeInMillis();
                }
            }
            return requiresContentRefresh;
        }
    }

    /**
     * Fetches the inbox for signed-in users and for the base app, and skips the request while a
     * re-authentication or restart is pending. The stored inbox hash and the device locale, as a
     * BCP 47 tag, go with the token.
     */
    private void getInbox()
    {
        if ((!mPrefs.isGuestMode() || mPrefs.isBaseApp())
                && !isSoftLogoutTime()
                && !isContentRefreshTime())
        {
            Call<ResponseBody> responseBodyCall = mUserService.getInbox(
                    mPrefs.getApiToken().getTokenForAuthorization(),
                    mPrefs.getInboxHash(),
                    0,
                    0,
                    Utils.toBcp47LanguageCode(Locale.getDefault()));

            responseBodyCall.enqueue(new AuthCallback(this)
            {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    try
                    {
                        // The stored flag is the default result. It is recomputed only when the
                        // server returns messages, so a flag left over from a push can still raise
                        // the dialog below.
                        boolean areNewMessages = mPrefs.areNewMessages();
                        InboxResponse result = GsonHelper.getInstance().getObjectFromJson(
                                response.body().string(), InboxResponse.class);

                        if (result != null)
                        {
                            ArrayList<InboxMessage> inboxMessages = result.inbox_messages;

                            // A count of 0 clears the stored list. In that case inbox_messages is
                            // not read at all.
                            if (result.pagination.count == 0)
                            {
                                mPrefs.clearMessages();
                            }
                            else
                            {
                                ArrayList<Message> messages = new ArrayList<>();
                                for(InboxMessage inboxMessage : inboxMessages)
                                {
                                    // ignore deleted messages
                                    if (inboxMessage.metadata != null)
                                    {
                                        messages.add(Message.fromInboxMessage(inboxMessage));
                                    }
                                }
                                // This must run before setMessages, because areNewMessages
                                // compares against the stored list. Saving first would compare the
                                // list with itself and never find a new message.
                                areNewMessages = areNewMessages(messages);
                                mPrefs.setMessages(messages);
                            }

                            // broadcast update
                            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(HomeActivity.this);
                            Intent broadcast = new Intent(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED);
                            bm.sendBroadcast(broadcast);
                        }

                        List<Message> unreadMessages = mPrefs.getUnreadMessages();

                        // The dialog reports the total number of unread messages, not just the new
                        // ones. The flag is cleared so the same batch does not raise the dialog
                        // again on the next resume.
                        if (areNewMessages && !unreadMessages.isEmpty())
                        {
                            showNewMessagesDialog(unreadMessages.size());
                            mPrefs.setAreNewMessages(false);
                        }
                    }
                    catch(IOException e)
                    {
                        // Failing to read the body is only logged. The stored list and the badges
                        // keep their previous state.
                        Log.e(TAG, e.getMessage());
                    }
                }

                // Returns true if any incoming message has an id that is not in the stored list
                // and is unread. For example, with stored ids a and b and incoming b, c (read) and
                // d (unread), the result is true because of d. If c were the only new message, the
                // result would be false.
                private boolean areNewMessages(List<Message> messages)
                {
                    List<Message> oldMessages = mPrefs.getMessages();
                    List<String> oldMessageIds = new ArrayList<>();
                    for (Message oldMessage : oldMessages)
                    {
                        oldMessageIds.add(oldMessage.id);
                    }

                    for (Message message : messages)
                    {
                        if (!oldMessageIds.contains(message.id))
                        {
                            if (!message.read)
                            {
                                return true;
                            }
                        }
                    }

                    return false;
                }

                // A failed request changes no stored state. The next resume tries again.
                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t)
                {
                    Log.e(TAG, "inbox not updated: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Builds the plural text from the count, which is also its format argument. The positive
     * answer comes back in onDialogResult with REQUEST_CODE_NEW_MESSAGES and opens the messages
     * list.
     */
    private void showNewMessagesDialog(int numNewMessages)
    {
        MyDialog myDialog = new MyDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MyDialog.Message", getResources().getQuantityString(
                R.plurals.unread_message_notify,
                numNewMessages,
                numNewMessages));
        bundle.putString("MyDialog.YesMessage", getString(R.string.view));
        bundle.putString("MyDialog.NoMessage", getString(android.R.string.cancel));
        bundle.putInt("MyDialog.RequestCode", REQUEST_CODE_NEW_MESSAGES);
        myDialog.setArguments(bundle);
        myDialog.setCancelable(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(myDialog, "new_messages");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Results with any other request code are ignored.
     */
    @Override
    public void onDialogResult(int requestCode, boolean positiveResult, Intent data)
    {
       switch (requestCode)
       {
           case REQUEST_CODE_NEW_MESSAGES:
               if (positiveResult)
               {
                   navigateToMessages();
               }
               break;
           case REQUEST_CODE_PUSH_PERMISSION_RATIONALE:
               if (positiveResult)
               {
                   requestPermissionLauncher.launch(
                           Manifest.permission.POST_NOTIFICATIONS);
               }
               else
               {
                   // Answering No is stored so that checkNotificationPermission stops showing the
                   // rationale. Answering Yes stores nothing, so the dialog can appear again on a
                   // later create.
                   mPrefs.setPushPermissionRationaleAccepted();
               }
               break;
       }
    }

    /**
     * firstPage is true from onCreate and false from onNewIntent. Without a message and without
     * firstPage nothing happens, which matches onNewIntent, since that method recreates the
     * activity in that case instead.
     */
    private void initPageNav(final boolean firstPage)
    {
        final Message message = (Message) getIntent().getSerializableExtra(EXTRA_MESSAGE);
        if (message == null)
        {
            if (firstPage)
            {
                navigateInitialPage(mPrefs.getHomePage());
            }
        }
        else // we came from a push notification
        {
            initPageNavFromMessage(firstPage, message);
        }
    }

    /**
     * Returns early, doing nothing, when a re-authentication or restart is due. The message is
     * then neither marked read nor reported, and onResume deals with the pending condition.
     * Otherwise the message is marked read, and the route depends on what remains: other unread
     * messages, a deep link, a web link, or nothing.
     */
    private void initPageNavFromMessage(final boolean firstPage, final Message message)
    {
        // don't process push operations if we need to logout or refresh apps first
        if (isSoftLogoutTime()
                || isContentRefreshTime())
        {
            return;
        }

        Log.d(TAG, "Push opened: " + message.toString());

        // send some push analytics
        mAnalytics.sendPushOpenedEvent(message);

        // reset the messages flag in prefs
        mPrefs.setAreNewMessages(false);

        // set message as read
        mPrefs.setMessageRead(message.id);

        int unreadMessages = mPrefs.getUnreadMessages().size();
        // The count is taken after this message was marked read. If it was one of 3 unread
        // messages, 2 remain, so the list is shown instead of the message's own target. On a first
        // launch the home page is placed underneath so that Back has somewhere to go.
        if (unreadMessages > 1)
        {
            // just show the list of unread messages
            if (firstPage)
            {
                navigateInitialPage(mPrefs.getHomePage(), message);
            }
            navigateToMessages();
        }
        else if (!TextUtils.isEmpty(message.deep_link))
        {
            // The page arrives asynchronously, so navigation can happen after this method has
            // returned and after the server read call below has started.
            mPrefs.getPageByIdAsync(message.deep_link, new OnPageRetrievedCallback()
            {
                @Override
                public void onPageRetrieved(Page page)
                {
                    if (firstPage)
                    {
                        navigateInitialPage(page, message);
                    }
                    else
                    {
                        // When the activity was already showing something, the page is pushed onto
                        // the back stack instead of replacing the initial page.
                        navigateToPage(page, message);
                    }
                }

                @Override
                public void onPageRetrieveFailed()
                {
                    Log.e(TAG, "unable to fetch remote page: " + message.deep_link);
                    if (firstPage)
                    {
                        navigateInitialPage(mPrefs.getHomePage(), message);
                    }
                    // If the page cannot be fetched, the messages list is shown so the user can
                    // still reach the message.
                    navigateToMessages();
                }
            });
        }
        else if (!TextUtils.isEmpty(message.web_link))
        {
            if (firstPage)
            {
                navigateInitialPage(mPrefs.getHomePage(), message);
            }
            // Web links go through handleLink, so SSO matching and re-authentication apply just as
            // they do for links inside pages.
            handleLink(message.web_link);
        }
        else // no web link and no deep link. must have been an alert
        {
            if (firstPage)
            {
                navigateInitialPage(mPrefs.getHomePage(), message);
            }
            navigateToMessages();
        }

        // The read state is sent to the server only outside the base app. The base app keeps it
        // only in preferences.
        if (!mPrefs.isBaseApp())
        {
            // update read flag on the server
            setMessageReadServer(message.id);
        }
     }

    /**
     * Sends the read flag for one message. A success needs no local update, because the caller
     * already marked the message read, and a failure is only logged.
     */
    public void setMessageReadServer(String messageId)
    {
        mUserService.setMessageRead(
                mPrefs.getApiToken().getTokenForAuthorization(),
                messageId,
                true)
                .enqueue(new AuthCallback(this)
        {
            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t)
            {
                Log.e(TAG, "error updating message status on server: " + t.getMessage());
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response)
            {
            }
        });
    }

    /**
     * Builds the drawer in this order: an optional profile header, Home, then Messages, Favorites
     * and ID cards for non-guests, a divider, the application's menu structures, a second divider,
     * and Settings last.
     */
    private void initDrawer()
    {
        final int primaryColor = ColorHelper.getPrimaryColor(this);
        final int secondaryColor = ColorHelper.getSecondaryColor(this);

        // DrawerImageLoader is global. It makes every URL icon in the drawer, including the avatar
        // and glyph_image icons, load through Picasso with the given placeholder.
        DrawerImageLoader.init(new AbstractDrawerImageLoader()
        {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder)
            {
                Picasso.get().load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView)
            {
                Picasso.get().cancelRequest(imageView);
            }
        });

        // Create the AccountHeader
        User user = mPrefs.getUser();
        AccountHeader accountHeader = null;
        // No header is built when there is no stored user or when the user is the guest login.
        // username must be non-null for this check.
        if (user != null && !user.username.equals(PreferenceHelper.GUEST_LOGIN_USERNAME))
        {
            final ProfileDrawerItem profileItem =
                    new ProfileDrawerItem()
                            .withName(WordUtils.capitalizeFully(
                                    user.first_name + " " + user.last_name))
                            .withEmail(
                                    WordUtils.capitalizeFully(user.title));

            if (!TextUtils.isEmpty(user.avatar_url))
            {
                profileItem.withIcon(user.avatar_url);
            }
            else
            {
                // local stub avatar initials
                String initials = "";
                // The initials take one leading letter from each non-empty name. An empty last
                // name gives a single letter, and two empty names give an empty badge.
                if (user.first_name.length() > 0)
                {
                    initials += user.first_name.substring(0, 1);
                }
                if (user.last_name.length() > 0)
                {
                    initials += user.last_name.substring(0, 1);
                }

                profileItem.withIcon(
                        TextDrawable.builder()
                                .beginConfig()
                                    .textColor(primaryColor)
                                .endConfig()
                                .buildRound(initials, Color.WHITE));

            }

            // The gradient runs from the primary color at the bottom left to the secondary color
            // at the top right. The profile list is disabled because only one profile is added.
            accountHeader = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withHeaderBackground(new GradientDrawable(
                            GradientDrawable.Orientation.BL_TR,
                            new int[] {primaryColor, secondaryColor}))
                    .addProfiles(profileItem)
                    .withSelectionListEnabled(false)
                    .withTextColor(ColorHelper.getContrastingColorOnBackground(primaryColor))
                    .build();
        }

        // Create the Home, Messages, Favorites, Settings and ID cards items
        mHomeMenuID = Math.abs(getString(R.string.menu_home).hashCode());
        mMessagesMenuID = Math.abs(getString(R.string.menu_messages).hashCode());
        mFavoritesMenuID = Math.abs(getString(R.string.menu_favorites).hashCode());
        mSettingsMenuID = Math.abs(getString(R.string.menu_settings).hashCode());
        mIDCardsMenuID = Math.abs(getString(R.string.menu_idcards).hashCode());

        final PrimaryDrawerItem homeItem = new PrimaryDrawerItem()
                .withIdentifier(mHomeMenuID)
                .withTag(getString(R.string.menu_home))
                .withName(getString(R.string.menu_home))
                .withSelectedColor(Color.parseColor("#eeeeee"))
                .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                .withIcon(FontAwesome.Icon.faw_home);

        // The badge starts from the stored unread count, even when that count is 0.
        // updateMessageCounts later removes it when the count is 0.
        final PrimaryDrawerItem messagesItem = new PrimaryDrawerItem()
                .withIdentifier(mMessagesMenuID)
                .withTag(getString(R.string.menu_messages))
                .withName(getString(R.string.menu_messages))
                .withSelectedColor(Color.parseColor("#eeeeee"))
                .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                .withIcon(FontAwesome.Icon.faw_envelope)
                .withBadgeStyle(new BadgeStyle()
                        .withMinWidth(DimenHolder.fromDp(32))
                        .withCornersDp(20)
                        .withTextColor(Color.WHITE)
                        .withColorRes(android.R.color.holo_red_dark))
                .withBadge(String.valueOf(mPrefs.getUnreadMessages().size()));

        final PrimaryDrawerItem favoritesItem = new PrimaryDrawerItem()
                .withIdentifier(mFavoritesMenuID)
                .withTag(getString(R.string.menu_favorites))
                .withName(getString(R.string.menu_favorites))
                .withSelectedColor(Color.parseColor("#eeeeee"))
                .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                .withIcon(FontAwesome.Icon.faw_heart);

        final PrimaryDrawerItem settingsItem = new PrimaryDrawerItem()
                .withIdentifier(mSettingsMenuID)
                .withTag(getString(R.string.menu_settings))
                .withName(getString(R.string.menu_settings))
                .withSelectedColor(Color.parseColor("#eeeeee"))
                .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                .withIcon(FontAwesome.Icon.faw_cog);

        final PrimaryDrawerItem idCardsItem = new PrimaryDrawerItem()
                .withIdentifier(mIDCardsMenuID)
                .withTag(getString(R.string.menu_idcards))
                .withName(getString(R.string.menu_idcards))
                .withSelectedColor(Color.parseColor("#eeeeee"))
                .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                .withIcon(FontAwesome.Icon.faw_credit_card);

        // The fixed identifiers are checked first. Any other item is a structure menu whose tag
        // holds the menu id, and navigateToMenu ignores a lookup that returns null. The listener
        // closes the drawer itself and returns true to mark the click as handled.
        final Drawer.OnDrawerItemClickListener onDrawerItemClickListener = new Drawer.OnDrawerItemClickListener()
        {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
            {
                if (drawerItem.getIdentifier() == mHomeMenuID)
                {
                    navigateInitialPage(mPrefs.getHomePage());
                }
                else if (drawerItem.getIdentifier() == mMessagesMenuID)
                {
                    navigateToMessages();
                }
                else if (drawerItem.getIdentifier() == mFavoritesMenuID)
                {
                    navigateToFavorites();
                }
                else if (drawerItem.getIdentifier() == mSettingsMenuID)
                {
                    navigateToSettings();
                }
                else if (drawerItem.getIdentifier() == mIDCardsMenuID)
                {
                    navigateToIDCards();
                }
                else
                {
                    navigateToMenu(mPrefs.getMenuById(drawerItem.getTag().toString()));
                }

                mDrawerLayout.closeDrawer();
                return true;
            }
        };

        // append some items to our list
        List<IDrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(homeItem);

        // messages, favorites and ID cards are not offered to guests
        if (!mPrefs.isGuestMode() || mPrefs.isBaseApp())
        {
            drawerItems.add(messagesItem);
            drawerItems.add(favoritesItem);

            // ID cards are offered only on devices with a camera. onCreateOptionsMenu hides the
            // toolbar action under the same condition.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            {
                drawerItems.add(idCardsItem);
            }
        }
        drawerItems.add(new DividerDrawerItem());

        // The list is copied into an array because addDrawerItems takes varargs.
        IDrawerItem[] itemArray = new IDrawerItem[drawerItems.size()];
        drawerItems.toArray(itemArray);

        // Create the drawer
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                .withTranslucentStatusBar(false)
                .addDrawerItems(itemArray)
                .withOnDrawerItemClickListener(onDrawerItemClickListener);

        if (accountHeader != null)
        {
            drawerBuilder = drawerBuilder.withAccountHeader(accountHeader);
        }

        mDrawerLayout = drawerBuilder.build();
        // The library's hamburger toggle is turned off and replaced by a custom icon, tinted to
        // contrast with the toolbar color.
        mDrawerLayout.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        mToolbar.setNavigationIcon(R.drawable.ic_side_menu);
        mToolbar.getNavigationIcon().setColorFilter(
                ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this)),
                PorterDuff.Mode.SRC_ATOP);

        mToolbar.setNavigationContentDescription("Navigation menu");
        mToolbar.getOverflowIcon().setColorFilter(
                ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this)),
                PorterDuff.Mode.SRC_ATOP);

        // Structure items are appended after the first divider, in the order they are stored.
        List<Menu> menus = mApplication.structures;

        for (int i = 0; i < menus.size(); i++)
        {
            Menu menu = menus.get(i);
            // The identifier comes from the menu name's hash, but navigation uses the tag, which
            // is the menu id. Two menus with the same name therefore share an identifier but still
            // open their own pages.
            CustomPrimaryDrawerItem primaryDrawerItem = new CustomPrimaryDrawerItem(mDrawerLayout.getAdapter())
                    .withIdentifier(Math.abs(menu.name.hashCode()))
                    .withTag(menu.id)
                    .withName(menu.name)
                    .withSelectedColor(Color.parseColor("#eeeeee"))
                    .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                    .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this));


            // A font glyph takes priority over an image URL. A menu with neither shows no icon.
            if (!TextUtils.isEmpty(menu.glyph))
            {
                primaryDrawerItem.withIcon(Utils.getFontIcon(menu.glyph));
            }
            else if (menu.glyph_image != null
                    && !TextUtils.isEmpty(menu.glyph_image.fields.url))
            {
                primaryDrawerItem.withIcon(menu.glyph_image.fields.url);
            }

            // Only one level of children is built, as secondary items under an expandable parent.
            // Deeper children are not shown. children must be non-null.
            if (!menu.children.isEmpty())
            {
                // handle child menus here
                primaryDrawerItem
                        .withArrowColor(Color.LTGRAY)
                        .withExpandable(true);

                List<IDrawerItem> subItems = new ArrayList<>(menu.children.size());
                for (int j = 0; j < menu.children.size(); j++)
                {
                    Menu menuChild = menu.children.get(j);
                    CustomPrimaryDrawerItem subPrimaryDrawerItem = new CustomPrimaryDrawerItem(mDrawerLayout.getAdapter())
                            .withIdentifier(Math.abs(menuChild.name.hashCode()))
                            .withTag(menuChild.id)
                            .withName(menuChild.name)
                            .withSelectedColor(Color.parseColor("#eeeeee"))
                            .withSelectedTextColor(ColorHelper.improvedTextColorContrast(this))
                            .withSelectedIconColor(ColorHelper.improvedTextColorContrast(this))
                            .withSecondary(true);

                    if (!TextUtils.isEmpty(menuChild.glyph))
                    {
                        subPrimaryDrawerItem.withIcon(Utils.getFontIcon(menuChild.glyph));
                    }
                    else if (menuChild.glyph_image != null
                        && !TextUtils.isEmpty(menuChild.glyph_image.fields.url))
                    {
                        subPrimaryDrawerItem.withIcon(menuChild.glyph_image.fields.url);
                    }

                    subItems.add(subPrimaryDrawerItem);
                }

                primaryDrawerItem.withSubItems(subItems);
                mDrawerLayout.addItem(primaryDrawerItem);
            }
            else // no children, so just bind the main menu item to onClick
            {
                mDrawerLayout.addItem(primaryDrawerItem);
            }
        }

        // Settings comes last, after a divider, so it stays below every structure menu.
        mDrawerLayout.addItems(
                new DividerDrawerItem(),
                settingsItem);
    }

    /**
     * Shows the icon for the current page. A click toggles the favorite and uses the returned
     * state to send analytics and to choose the flip direction. The icon is redrawn from
     * preferences only when the animation ends, so the flip finishes before the heart changes.
     */
    private void initFloatingActionButtons()
    {
        updateFavoritesIcon(mPrefs.getCurrentPage());

        mFabFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final boolean isFavorite = mPrefs.toggleFavorite(mPrefs.getCurrentPage());
                mAnalytics.sendPageFavoritedEvent(mPrefs.getCurrentPage(), isFavorite ?
                        AnalyticsHelper.FavoritedType.FAVORITED : AnalyticsHelper.FavoritedType.UNFAVORITED);

                // Adding a favorite flips the button from 0 to 180 degrees around Y, and removing
                // one flips it back from 180 to 0. The rotation therefore always matches the new
                // state.
                final ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(v,
                        "rotationY",
                        isFavorite ? 0f : 180f,
                        isFavorite ? 180f : 0f);
                // Uses the platform's medium animation duration, so the flip follows the system's
                // animation timing.
                flipAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                flipAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                flipAnimator.start();
                flipAnimator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // nothing
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        updateFavoritesIcon(mPrefs.getCurrentPage());
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        // nothing
                    }
                });
            }
        });
    }

    /**
     * Hides Messages for guests outside the base app, and ID cards for them and on devices without
     * a camera. It wires the custom messages action view and fills in its count, because the count
     * view exists only from this point on.
     */
    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu)
    {
        getMenuInflater().inflate(R.menu.page_menu, menu);

        final MenuItem messagesItem = menu.findItem(R.id.messages);
        final MenuItem idCardsItem = menu.findItem(R.id.idcards);

        final IconDrawable idCardsIcon = new IconDrawable(this, FontAwesomeIcons.fa_credit_card)
                .color(ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this)))
                .actionBarSize(this);

        idCardsItem.setIcon(idCardsIcon);
        if (mPrefs.isGuestMode() && !mPrefs.isBaseApp())
        {
            messagesItem.setVisible(false);
        }

        EditText searchInput = findViewById(R.id.searchInput);
        // The hint is built from a fixed English prefix plus the app name, so it is not translated
        // with the other strings.
        String searchHintString = "Search " + getString(R.string.app_name);
        searchInput.setHint(searchHintString);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || (mPrefs.isGuestMode() && !mPrefs.isBaseApp()))
        {
            idCardsItem.setVisible(false);
        }

        mMessagesActionView = messagesItem.getActionView();
        ImageView messagesMenuIcon = mMessagesActionView.findViewById(R.id.icon);
        mMessagesMenuTextView = mMessagesActionView.findViewById(R.id.count);

        messagesMenuIcon.setImageDrawable(new IconDrawable(this, getString(R.string.messages_icon))
                .color(ColorHelper.getContrastingColorOnBackground(ColorHelper.getPrimaryColor(this))));
        Utils.initializeActionView(mMessagesActionView, menu, messagesItem, this);

        // mMessagesMenuTextView has just been set, so this call can now update the toolbar badge.
        updateMessageCounts();

        // Return true to display menu
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both actions use the same navigation as the matching drawer items.
        if (id == R.id.messages)
        {
            navigateToMessages();
            return true;
        }
        if (id == R.id.idcards)
        {
            navigateToIDCards();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks to see if the link is a single sign-on. If it is follow single sign-on
     * protocol otherwise open it as a regular link
     */
    public void handleLink(String url)
    {
        // check to see a single sign-on is required
        // The matched SSO and its URL are kept in fields so onActivityResult can open them after
        // re-authentication.
        mCurrentSSO = mPrefs.matchSSO(url);

        // Any URL without a matching SSO is opened as a normal link.
        if (mCurrentSSO == null)
        {
            LinkHelper.openLink(this, Uri.parse(url));
        }
        else
        {
            // selectedIndex chooses which of the SSO's URLs is opened, instead of the URL that was
            // passed in.
            mCurrentSSOURL = mCurrentSSO.urls.get(mCurrentSSO.selectedIndex);
            if (mCurrentSSO.reauthenticate)
            {
                // The fingerprint flag is false here, so SSO re-authentication always uses
                // PasswordActivity and never the device credential screen.
                showAuthScreen(false, REQUEST_CODE_SSO_REAUTH);
            }
            else
            {
                LinkHelper.openSSOLink(this, Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
            }
        }
    }

    /**
     * Uses the device credential confirmation only when all of these hold: the device is on
     * Lollipop or later, the keyguard is secure, the caller asked for it, and the system returns
     * an intent. Otherwise it falls back to PasswordActivity. Either screen reports to
     * onActivityResult with the given request code.
     */
    private void showAuthScreen(boolean requiresFingerprint, int requestCode)
    {
        String message = "";
        if (requestCode == REQUEST_CODE_SSO_REAUTH) // sso re-auth
        {
            message = getString(R.string.sso_reauth_message);
        }
        else // soft logout
        {
            message = getString(R.string.soft_logout_message);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            KeyguardManager km =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if(km.isKeyguardSecure() && requiresFingerprint)
            {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(
                        getString(R.string.reauth_device_title),
                        message);
                if(authIntent != null)
                {
                    startActivityForResult(authIntent, requestCode);
                    return;
                }
            }
        }

        // fall back to typical password
        Intent passIntent = PasswordActivity.newIntent(
                this,
                getString(R.string.reauth_password_title),
                message);
        startActivityForResult(passIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SSO_REAUTH:
            {
                // on success, open assuming login type because we've already authenticated locally
                if (resultCode == RESULT_OK)
                {
                    // Opens the SSO URL that handleLink stored before the authentication screen
                    // was launched.
                    LinkHelper.openSSOLink(this, Uri.parse(mCurrentSSOURL), mCurrentSSO.id);
                }
                else
                {
                    // A cancelled or failed re-authentication shows an invalid-credentials message
                    // and opens no link.
                    Snackbar.make(
                            findViewById(R.id.coordinator),
                            R.string.error_invalid_credentials,
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_CODE_SOFT_LOGOUT_REAUTH:
            {
                if (resultCode == RESULT_OK)
                {
                    // re-authentication succeeded. continue using the app
                    mPrefs.resetInactiveStartTime();
                    // recreate rebuilds the screen after the timer is reset. On the next resume
                    // isSoftLogoutTime returns false and the normal flow continues.
                    recreate();
                }
                else
                {
                    // logout
                    Utils.logout(this);
                }
                break;
            }
            default:
            {
                // Other request codes go to the superclass, which routes results for fragments.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Copies the stored unread count to both the toolbar badge and the drawer badge. For example,
     * 3 shows "3" in both. 0 hides the toolbar text and removes the drawer badge. The content
     * description is set in every case, using the plural form for the count.
     */
    private void updateMessageCounts()
    {
        if (mMessagesMenuTextView == null)
        {
            return;
        }

        int numMessages = mPrefs.getUnreadMessages().size();
        if (numMessages == 0)
        {
            mMessagesMenuTextView.setVisibility(View.GONE);
            mDrawerLayout.updateBadge(mMessagesMenuID, null);
        }
        else
        {
            mMessagesMenuTextView.setVisibility(View.VISIBLE);
            mDrawerLayout.updateBadge(mMessagesMenuID, new StringHolder(String.valueOf(numMessages)));
            mMessagesMenuTextView.setText(String.valueOf(numMessages));
        }

        mMessagesActionView.setContentDescription(getResources().getQuantityString(
                R.plurals.new_messages,
                numMessages,
                numMessages));
    }

    /**
     * The button is hidden for guests outside the base app, for a null page and for pages that do
     * not offer favoriting. Otherwise it shows a filled or outline heart, depending on the stored
     * favorite state.
     */
    private void updateFavoritesIcon(final Page pageModel)
    {
        if ((mPrefs.isGuestMode() && !mPrefs.isBaseApp())
                || pageModel == null
                || !pageModel.show_favorite_button)
        {
            mFabFavorite.setVisibility(View.GONE);
        }
        else
        {
            mFabFavorite.setVisibility(View.VISIBLE);

            IconDrawable star =
                    new IconDrawable(this, FontAwesomeIcons.fa_heart_o)
                    .color(ColorHelper.improvedTextColorContrast(this));
            IconDrawable starDone =
                    new IconDrawable(this, FontAwesomeIcons.fa_heart)
                    .color(ColorHelper.improvedTextColorContrast(this));

            mFabFavorite.setImageDrawable(mPrefs.isFavorite(pageModel) ? starDone : star);
        }
    }

    private void navigateToMessages()
    {
        // The tag lets navigateToFragment find an existing instance and pop back to it, instead of
        // stacking a second messages list.
        navigateToFragment(MessagesFragment.newInstance(), "messages");
    }

    private void navigateToFavorites()
    {
        // The tag must stay distinct from the others, because navigateToFragment uses it to find
        // an existing instance on the back stack.
        navigateToFragment(FavoritesFragment.newInstance(), "fragments");
    }

    private void navigateToSettings()
    {
        navigateToFragment(SettingsFragment.newInstance(), "settings");
    }

    private void navigateToIDCards()
    {
        navigateToFragment(IDCardsFragment.newInstance(), "idcards");
    }

    private void openSearchBar()
    {
        // Any state other than GONE, including INVISIBLE, switches to GONE. Only GONE switches to
        // VISIBLE.
        int nextVisibility = mSearchBar.getVisibility() == View.GONE
                ? View.VISIBLE
                : View.GONE;
        mSearchBar.setVisibility(nextVisibility);
    }

    /**
     * Focus is cleared and the keyboard hidden in both cases. A non-blank term always opens a new
     * search fragment, because navigateToFragment never reuses the "search" tag. A blank term
     * shows a message instead.
     */
    private void executeSearch(String searchTerm, EditText searchEditText, View v)
    {
        searchEditText.clearFocus();
        Utils.hideKeyboard(v);
        if (!searchTerm.isBlank())
        {
            navigateToFragment(SearchFragment.newInstance(searchTerm), "search");
        }
        else
        {
            Snackbar.make(v, R.string.empty_search_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the drawer first, then leaves full-screen video, and only after that does
        // the default back navigation run.
        if (mDrawerLayout.isDrawerOpen())
        {
            mDrawerLayout.closeDrawer();
        }
        else
        {
            VideoFragment videoFragment = getVideoFragment();
            if (videoFragment != null
                    && videoFragment.isVideoFullScreen())
            {
                videoFragment.endVideoFullScreen();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Searches only visible PageFragments, and inside them only their child fragments, for a
     * VideoFragment. It returns the first one found, or null when none is showing.
     */
    public VideoFragment getVideoFragment()
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
        {
            for (Fragment fragment : fragments)
            {
                // we get null fragments sometimes ?
                if (fragment != null
                        && fragment instanceof PageFragment
                        && fragment.isVisible())
                {
                    // double unwrap to find if the page has a video to close
                    List<Fragment> pageFragments = ((PageFragment) fragment)
                            .getChildFragmentManager()
                            .getFragments();
                    if (pageFragments != null)
                    {
                        for (Fragment pageFragment : pageFragments)
                        {
                            if (pageFragment != null
                                    && pageFragment instanceof VideoFragment)
                            {
                                return (VideoFragment) pageFragment;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does nothing without a connected session or a first URL. When a first URL is present,
     * uriOtherPossibles must be non-null, because isEmpty is called on it.
     */
    private void setMayLaunchUrls(Uri uriPrefetch, List<Bundle> uriOtherPossibles)
    {
        if (mCustomTabsSession == null)
        {
            return;
        }
        if (uriPrefetch != null)
        {
            Log.d(TAG, "mayLaunchUrl first: " + uriPrefetch);
            if (!uriOtherPossibles.isEmpty())
            {
                Log.d(TAG, "mayLaunchUrl rest: " + uriOtherPossibles);
            }
            mCustomTabsSession.mayLaunchUrl(uriPrefetch, null, uriOtherPossibles);
        }
    }

    /**
     * Hosted pages call this as they come to the front. A null page hides the favorite button.
     * Otherwise the button is refreshed and the page's links are offered to the Custom Tabs
     * session for prefetching.
     */
    @Override
    public void onPageResumed(Page page, String tag)
    {
        if (page == null)
        {
            mFabFavorite.setVisibility(View.GONE);
        }
        else
        {
            Log.d(TAG,  "page resumed: " + page);
            updateFavoritesIcon(page);

            setMayLaunchUrls(
                    mPrefs.getFirstLinkOnPage(page),
                    mPrefs.getAllLinkBundlesForPage(page));
        }
    }

    @Override
    public void onMenuSelected(Menu menu, Page fromPage)
    {
        navigateToMenu(menu, fromPage);
    }

    @Override
    public void onPageSelected(Page page)
    {
        navigateToPage(page);
    }

    @Override
    public void onPageSelected(Page page, Page fromPage)
    {
        navigateToPage(page, fromPage);
    }

    @Override
    public void onPageSelected(Page page, Message fromMessage)
    {
        navigateToPage(page, fromMessage);
    }

    private void navigateToMenu(Menu menu)
    {
        navigateToMenu(menu, null);
    }

    /**
     * Opens the page the menu points to. The fragment tag is the page id, so reopening a page
     * already on the stack pops back to it. A null menu or an unknown page id does nothing.
     */
    private void navigateToMenu(Menu menu, Page fromPage)
    {
        if (menu != null)
        {
            Log.d(TAG,  "navigate to menu: " + menu);

            Page page = mPrefs.getPageById(menu.page);
            if (page != null)
            {
                Log.d(TAG,  "...aka,navigate to page: " + page);
                navigateToFragment(PageFragment.newInstance(page, menu, fromPage), page.id);
            }
        }
    }

    private void navigateToPage(Page page)
    {
        navigateToPage(page, null, null);
    }

    private void navigateToPage(Page page, Page fromPage)
    {
        navigateToPage(page, fromPage, null);
    }

    private void navigateToPage(Page page, Message fromMessage)
    {
        navigateToPage(page, null, fromMessage);
    }

    /**
     * The back-stack tag is the page id, so navigating to a page that is already on the stack pops
     * back to it instead of adding a copy.
     */
    private void navigateToPage(Page page, Page fromPage, Message fromMessage)
    {
        if (page != null)
        {
            Log.d(TAG,  "navigate to page: " + page.id);
            navigateToFragment(PageFragment.newInstance(page, null, fromPage, fromMessage), page.id);
        }
    }

    private void navigateInitialPage(Page page)
    {
        navigateInitialPage(page, null);
    }

    /**
     * If no fragment with the page's tag exists, the page replaces the container without being
     * added to the back stack, so it becomes the root. If it does exist, the whole back stack is
     * popped to return to it. page must be non-null.
     */
    private void navigateInitialPage(Page page, Message fromMessage)
    {
        // check to see if we're re-initializing after a backstack disappearance
        if (getSupportFragmentManager().findFragmentByTag(page.id) == null)
        {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PageFragment.newInstance(page, null, null, fromMessage), page.id)
                .commitAllowingStateLoss();
        }
        else
        {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Reuses a fragment already on the back stack by its tag. The home page's tag pops everything,
     * and any other tag pops back to that entry, for example home, A, B going to A leaves home, A.
     * In those cases the fragment passed in is discarded. Search always pushes a new fragment, so
     * a new term is never replaced by an old result.
     */
    private void navigateToFragment(Fragment fragment, String tag)
    {
        // if we're going back to the home page, clear the whole backstack to reset it to the home page
        if (getSupportFragmentManager().findFragmentByTag(tag) != null
                && !tag.equals("search"))
        {
            if (tag.equals(mPrefs.getHomePage().id))
            {
                getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            else
            {
                getSupportFragmentManager().popBackStack(tag, 0);
            }
        }
        else
        {
            // load the new fragment and push it into the backstack
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The refresh time is stored before the restart, so the new instance starts a fresh interval
     * instead of finding the refresh still due and restarting again.
     */
    private void refreshContent()
    {
        // refresh our content refresh time flag
        mPrefs.setContentRefreshTime();

        // reset the app
        startActivity(LoginActivity.newIntent(this, null, false));
        finish();
    }
}
