/*
 * Robolectric tests of incoming push messages. One service instance, built on first use, receives
 * RemoteMessage bundles. Notifications are then read from the shadow NotificationManager, and the
 * stored messages from PreferenceHelper. The tests cover storage, the notification's deep link,
 * token registration, the notification permission rationale, and parsing of the message fields.
 */
package co.pritavio.androidcore;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.PageFragment;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MyFirebaseMessagingServiceTest extends AppTestCase {
    MyFirebaseMessagingService s;
    PreferenceHelper p;

    @Before
    public void prefs() {
        p = PreferenceHelper.getInstance(getApplication());
    }

    void push(String... kv) {
        // The service is created lazily and reused, so pushes within a test share one instance.
        if (s == null) s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle b = new Bundle();
        // Arguments are key/value pairs, so an even count is needed.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        s.onMessageReceived(new RemoteMessage(b));
    }

    Notification note() {
        // Null when nothing has been posted under id 1.
        return shadowOf(getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** A push is stored, counted on the open screen and notified; opening it shows the deep link page; a new token is registered. */
    @Test
    public void pushStoresNotifiesAndOpensItsPage() {
        HomeActivity open = signIn("jane.doe", "Secret123!");
        // The three messages from the stub server are loaded before the push, so the pushed one
        // lands at index 3.
        waitFor(() -> p.getMessages().size() == 3);
        settle();
        push("id", "msg-1", "title", "Enroll", "deep_link", "benefits");
        settle();
        assertEquals("3", ((android.widget.TextView) open.findViewById(R.id.count)).getText().toString());
        assertTrue(p.areNewMessages());
        assertEquals("Enroll", p.getMessages().get(3).title);
        // Launching the notification's saved content intent opens HomeActivity on the page named
        // by deep_link.
        HomeActivity h = launch(HomeActivity.class, shadowOf(note().contentIntent).getSavedIntent());
        settle();
        assertEquals("benefits", ((PageFragment) h.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getTag());
        // The new token should reach the stub server's list of push tokens.
        s.onNewToken("tok");
        waitFor(() -> mServer.pushTokens().contains("tok"));
    }

    /** "Allow" on the rationale dialog asks for POST_NOTIFICATIONS. */
    @Test
    public void rationaleAllowRequestsPermission() {
        // With the rationale flag set, the first dialog shown after sign-in is expected to be the
        // rationale.
        shadowOf(getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        HomeActivity h = signIn("john.smith", "Secret456!");
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(POST_NOTIFICATIONS, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Missing id: dropped; bad or missing date: now; a 'Z' date is UTC; the title and the five lines plus "more". */
    @Test
    public void parseAndNotificationRules() {
        User u = new User();
        u.username = "jane";
        p.setUser(u);
        push("title", "x");
        // A push without an id posts no notification and stores no message.
        assertNull(note());
        assertTrue(p.getMessages().isEmpty());
        long t = new Date().getTime();
        push("id", "a", "title", "A", "date", "soon");
        assertEquals("A", note().extras.getString("android.title"));
        // The default zone is moved to GMT+9, so a parser that used the local zone would miss the
        // expected value. 2020-01-02T03:04:05Z is 1577934245000 ms in UTC. The default is reset
        // straight after.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+9"));
        push("id", "b", "date", "2020-01-02T03:04:05Z");
        java.util.TimeZone.setDefault(null);
        for (int i = 0; i < 5; i++) push("id", "c" + i);
        var m = p.getMessages();
        // Messages a (date "soon") and c0 (no date) fall back to the current time, and b keeps its
        // UTC instant.
        assertTrue(m.get(0).date >= t && m.get(2).date >= t && m.get(1).date == 1577934245000L);
        var lines = note().extras.getCharSequenceArray("android.textLines");
        assertEquals("7 new messages", note().extras.getString("android.title"));
        // Seven pushes: a, b and c0 to c4. The summary shows five lines and a sixth with the
        // remainder, 7 - 5 = 2 more.
        assertEquals("6 2 more messages", lines.length + " " + lines[5]);
    }
}
