/*
 * Receives Firebase Cloud Messaging tokens and data messages for the app. A new token is stored in
 * preferences and, when an API token is present, sent to the user service asynchronously. A data
 * message with an id is turned into a Message, stored through addMessage with the new-messages
 * flag set, recorded as a push-received analytics event, announced by a local broadcast and shown
 * as one grouped inbox-style notification. Messages with a notification payload are only logged.
 * The PreferenceHelper set in onCreate is the shared state that the other callbacks read and
 * write.
 */
package co.pritavio.androidcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * MyFirebaseMessagingService
 * Handle Firebase messages and tokens.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
  /**
   * Intent with this action is broadcast whenever a new message is received
   */
  public static final String ACTION_MESSAGES_UPDATED = HomeActivity.class.getCanonicalName() + ".ACTION_MESSAGES_UPDATED";
  /**
   * Intent extra key for removed messages
   */
  public static final String EXTRA_REMOVED = "MyFirebaseMessagingService.MessageRemoved";

  /**
   * The builder in makeNotification uses this same id, so on API 26 and above the notification is
   * posted to the channel that createNotificationChannel registers.
   */
  public static final String CAMPAIGN_MESSAGE_CHANNEL_ID = "campaign_messages";
  public static final String CAMPAIGN_MESSAGE_CHANNEL_NAME = "Messages";

  /**
   * A single fixed id means each notify call replaces the previous notification instead of adding
   * another, which is why makeNotification rebuilds its text from the whole unread list.
   */
  public static final int CAMPAIGN_MESSAGE_NOTIFICATION_ID = 1;

  private static final String TAG = MyFirebaseMessagingService.class.getCanonicalName();
  private static final String CAMPAIGN_MESSAGE_GROUP_KEY = "campaign_message_key";

  /**
   * Assigned in onCreate, which the Android service lifecycle runs before the message and token
   * callbacks that use it.
   */
  private PreferenceHelper mPrefs;

  @Override
  public void onCreate() {
    super.onCreate();
    mPrefs = PreferenceHelper.getInstance(this);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d(TAG, "New FCM token received");

    // Saved before the login check, so the token is kept even when no API token exists and nothing
    // is sent.
    mPrefs.setFirebasePushToken(token);

    // only register GCM Token if user is logged in
    if (mPrefs.getApiToken() == null) {
      return;
    }

    try {
      // register device for push notifications for this user and tenant
      SendPushTokenRequest pushTokenRequest = new SendPushTokenRequest();
      pushTokenRequest.token = token;

      UserService userService = Utils.getUserService(this);

      // The request is only enqueued here; the callback runs later, and the surrounding catch
      // covers only exceptions thrown while building or enqueuing the call.
      userService.registerGcmToken(mPrefs.getApiToken().getTokenForAuthorization(), pushTokenRequest).enqueue(new AuthCallback(this) {
        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
          Log.e(TAG, response.message());
        }

        @Override
        public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
          Log.e(TAG, "unable to send FCM token: " + t.getMessage());
        }
      });
    } catch (Exception e) {
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d(TAG, "From: " + remoteMessage.getFrom());

    // Ignore push messages if user is not actually logged in
    if (mPrefs.getUser() == null && !mPrefs.isBaseApp()) {
      return;
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      Log.d(TAG, "FCM notification-type message Body: " + remoteMessage.getNotification().getBody());
      // Returning here means a message that carries both a notification and a data payload is
      // never stored or shown by this service.
      return;
    }

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.d(TAG, "FCM data-type message payload: " + remoteMessage.getData());

      // A null result means the data had no usable id; such a message is logged above but
      // otherwise ignored.
      Message message = parseMessageData(remoteMessage);

      if (message != null) {
        mPrefs.addMessage(message);
        mPrefs.setAreNewMessages(true);

        // send push received analytic event
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance(this);
        analyticsHelper.sendPushReceivedEvent(message);

        // send intent so open activity can update itself
        Intent intent = new Intent(ACTION_MESSAGES_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // create notification channel for campaign messages if necessary
        createNotificationChannel();

        Notification notification = makeNotification(message);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CAMPAIGN_MESSAGE_NOTIFICATION_ID, notification);
      }
    }

  }

  /**
   * Called for every shown message; registering a channel whose id already exists does not create
   * a second channel.
   */
  private void createNotificationChannel() {
    // Notification channels cannot be created on pre-v26 devices
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationChannel channel = new NotificationChannel(
            CAMPAIGN_MESSAGE_CHANNEL_ID,
            CAMPAIGN_MESSAGE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT);
    channel.setLightColor(ColorHelper.getPrimaryColor(this));

    notificationManager.createNotificationChannel(channel);
  }

  private Message parseMessageData(RemoteMessage remoteMessage) {
    Message message = new Message();

    Map<String, String> data = remoteMessage.getData();

    message.id = data.get("id");
    message.campaign_id = data.get("campaign_id");
    message.message_id = data.get("message_id");
    message.title = data.get("title");
    message.message = data.get("body");
    message.deep_link = data.get("deep_link");
    message.web_link = data.get("web_link");
    message.partner_logo_url = data.get("partner_logo_url");
    message.partner_name = data.get("partner_name");

    Date date = Calendar.getInstance().getTime();
    // The 'Z' is quoted, so it is matched as a literal character and the time zone comes only from
    // the UTC setting on the next line.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // fall back to the current time when the date is missing or malformed
    if (data.get("date") != null) {
      try {
        date = format.parse(data.get("date"));
      } catch (ParseException e) {
        Log.e(TAG, "unable to parse date:" + data.get("date"));
      }
    }

    // Kept as epoch milliseconds, either the parsed UTC time or the receive time.
    message.date = date.getTime();

    // safety first; ensure required fields are non-null
    if (TextUtils.isEmpty(message.id)) {
      return null;
    }
    if (message.title == null) {
      message.title = "";
    }
    if (message.message == null) {
      message.message = "";
    }

    return message;
  }

  private PendingIntent buildNotificationIntent(Message message) {
    // open HomeActivity
    Intent intent = HomeActivity.newIntent(this, message);

    // Pending intent depends on compatibility mode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent
      // whose extras are replaced by the newest message; FLAG_IMMUTABLE is added only from API 23,
      // where it exists.
      return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  private Notification makeNotification(Message message) {
    // get a list of messages
    List<Message> messages = mPrefs.getUnreadMessages();

    // define text to display in expanded notification
    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    String summary = "Message";
    if (mPrefs.getUser() != null) {
      summary = mPrefs.getUser().username;
    }
    inboxStyle.setSummaryText(summary);
    // At most five message lines are shown; with eight unread messages, five lines are added and
    // the block below adds a plural line for the remaining three.
    for (int i = 0; i < messages.size() && i < 5; i++) {
      inboxStyle.addLine(messages.get(i).message);
    }
    if (messages.size() > 5) {
      int more = messages.size() - 5;
      inboxStyle.addLine(getResources().getQuantityString(R.plurals.more_messages, more, more));
    }

    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, CAMPAIGN_MESSAGE_CHANNEL_ID)
                    .setContentIntent(buildNotificationIntent(message))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setGroup(CAMPAIGN_MESSAGE_GROUP_KEY)
                    .setGroupSummary(true)
                    .setContentText(message.message + "...")
                    .setStyle(inboxStyle)
                    .setColor(ColorHelper.getPrimaryColor(this));

    // The title depends on the unread count: one message shows its own title, while two or more
    // show a plural count such as the string for three new messages.
    if (messages.size() == 1) {
      // single message
      inboxStyle.setBigContentTitle(message.title);
      builder.setContentTitle(message.title);
    } else {
      // multiple messages
      inboxStyle.setBigContentTitle(getString(R.string.notification_messages));
      builder.setContentTitle(getResources().getQuantityString(R.plurals.new_messages, messages.size(), messages.size()));
    }

    return builder.build();
  }
}
