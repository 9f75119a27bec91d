/*
 * Robolectric tests of a signed-in session against the stub server. They cover the settings
 * actions (password change, logout and tenant change). They also cover the inactivity password
 * prompt and the content refresh, both triggered by backdating stored timestamps, as well as
 * analytics upload on pause, the stored analytics event queue and Stopwatch. Most tests start from
 * jane() and drive the HomeActivity through its controller, so they can pause and resume it.
 */
package co.pritavio.androidcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import co.pritavio.androidcore.view.*;
import co.pritavio.androidcore.model.user.AnalyticsBody;
import co.pritavio.androidcore.view.login.*;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.*;
import com.mikepenz.materialdrawer.Drawer;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends AppTestCase {
    PreferenceHelper p;
    ActivityController<HomeActivity> c;
    HomeActivity h;
    String t;

    void jane() {
        // The activity is built through a controller rather than launched, so tests can pause and
        // resume it.
        c = Robolectric.buildActivity(HomeActivity.class, nextStarted(typeCredentials("jane.doe", "Secret123!"))).setup();
        h = c.get();
        p = PreferenceHelper.getInstance(h);
        settle();
        // Drops intents started during sign-in, so nextStarted later sees only what the test
        // triggers.
        shadowOf(h).clearNextStartedActivities();
        t = p.getApiToken().access_token;
    }

    void tap(String key) throws Exception {
        jane();
        // The drawer is a private field, read by reflection to select the settings item.
        Field f = HomeActivity.class.getDeclaredField("mDrawerLayout");
        f.setAccessible(true);
        ((Drawer) f.get(h)).setSelection(Math.abs(h.getString(R.string.menu_settings).hashCode()), true);
        settle();
        ((SettingsFragment) h.getSupportFragmentManager().findFragmentByTag("settings")).findPreference("settings_" + key).performClick();
        settle();
    }

    void away(long i, long r) {
        c.pause();
        long n = System.currentTimeMillis();
        // Backdates the stored inactivity start by i seconds and the content refresh time by r
        // seconds between pause and resume. For example, away(302, 0) reads as 302 seconds away
        // with fresh content.
        h.getSharedPreferences("secure_prefs", 0).edit().putLong("AppInactiveTime", n - i * 1000).putLong("ContentRefreshTime", n - r * 1000).commit();
        c.resume();
        settle();
    }

    static void is(Class<?> k, Intent i) {
        assertEquals(k.getName(), i.getComponent().getClassName());
    }

    Intent auth() {
        away(302, 0);
        // After 302 seconds away, HomeActivity is expected to start the password screen for a
        // result.
        return shadowOf(c.get()).getNextStartedActivityForResult().intent;
    }

    /** Job 9: change password, sign in with the new one. */
    @Test
    public void changePassword() throws Exception {
        tap("change_password");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.change_password_current)).setText("Secret123!");
        ((EditText) d.findViewById(R.id.change_password_new)).setText("N3w!");
        ((EditText) d.findViewById(R.id.change_password_confirm)).setText("N3w!");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the change succeeds, so waiting for it keeps the new
        // password from being tried too early.
        waitFor(() -> !d.isShowing());
        signIn("jane.doe", "N3w!");
    }

    /** Job 9: logout opens sign-in, the server drops the token. */
    @Test
    public void logout() throws Exception {
        tap("logout");
        is(LoginActivity.class, nextStarted(h));
        assertTrue(h.isFinishing());
        // The stub server should invalidate the session token captured in jane().
        waitFor(() -> !mServer.isTokenValid(t));
    }

    /** Job 3: unknown tenant errs, a known one is stored. */
    @Test
    public void changeTenant() throws Exception {
        tap("change_tenant");
        MultiAppActivity m = launch(MultiAppActivity.class, nextStarted(h));
        assertTrue(h.isFinishing());
        EditText e = m.findViewById(R.id.multi_app_tenant);
        e.setText("nope");
        m.findViewById(R.id.multi_app_submit).performClick();
        // The unknown tenant leaves MultiAppActivity open with an error on the field.
        waitFor(() -> e.getError() != null);
        e.setText("diopitt");
        m.findViewById(R.id.multi_app_submit).performClick();
        is(LoginActivity.class, nextStarted(m));
        assertEquals("diopitt", p.getMultiTenantID());
        signIn("john.smith", "Secret456!");
    }

    /** Job 11: timeout asks the password; OK resumes, cancel logs out. */
    @Test
    public void timeout() {
        jane();
        Intent r = auth();
        PasswordActivity w = launch(PasswordActivity.class, r);
        ((EditText) w.findViewById(R.id.password_field)).setText("Secret123!");
        w.findViewById(R.id.password_ok).performClick();
        waitFor(w::isFinishing);
        // -1 is RESULT_OK. Later, 0 is RESULT_CANCELED, which should lead to sign-in.
        assertEquals(-1, shadowOf(w).getResultCode());
        shadowOf(c.get()).receiveResult(r, -1, null);
        // A successful password check clears the inactivity start.
        assertNull(p.getInactiveStartTime());
        shadowOf(c.get()).receiveResult(auth(), 0, null);
        is(LoginActivity.class, nextStarted(h));
    }

    /** Job 11: content refresh reloads via sign-in, no form. */
    @Test
    public void refresh() {
        jane();
        away(0, 3602);
        LoginActivity l = launch(LoginActivity.class, nextStarted(h));
        assertTrue(h.isFinishing());
        // 8 is View.GONE: the stored-token path hides the form.
        assertEquals(8, l.findViewById(R.id.login_form).getVisibility());
        is(HomeActivity.class, nextStarted(l));
    }

    /** Job 12: queued events reach the server on pause. */
    @Test
    public void analytics() {
        jane();
        c.pause();
        waitFor(() -> p.getAnalyticEvents().isEmpty());
        c.resume().pause();
        waitFor(() -> p.getAnalyticEvents().isEmpty());
        int[] d = mServer.events().stream().filter(e -> e.get("type").getAsString().equals("Session"))
                .mapToInt(e -> e.getAsJsonObject("metrics").get("Duration").getAsInt()).toArray();
        // Two Session events are expected; the second covers a resume followed at once by a pause,
        // so it lasts under 60.
        assertTrue(d.length == 2 && d[1] < 60);
        EventClient e = MobileAnalyticsManager.getOrCreateInstance(h, "diopitt-analytics", null, null, null).getEventClient();
        assertEquals("diopitt u-1001", e.getGlobalAttribute("TenantID") + " " + e.getGlobalAttribute("UserID"));
    }

    /** No soft logout/refresh before the deadline or for guests; a pause releases the receivers. */
    @Test
    public void deadlines() throws Exception {
        jane();
        c.pause();
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers"), r = HomeActivity.class.getDeclaredField("mFinishReceiver");
        f.setAccessible(true);
        r.setAccessible(true);
        // After pause, the finish receiver is no longer registered with LocalBroadcastManager.
        assertFalse(((java.util.Map<?, ?>) f.get(LocalBroadcastManager.getInstance(h))).containsKey(r.get(h)));
        c.resume();
        // 298 and 3598 seconds start nothing, while 302 and 3602 do in the tests above, so each
        // limit falls between those pairs.
        away(298, 3598);
        assertNull(shadowOf(h).getNextStartedActivity());
        p.setGuestMode(true);
        // In guest mode, even 9999 seconds start nothing.
        away(9999, 9999);
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    /** deleteAnalyticEvent drops all with its timestamp+type. */
    @Test
    public void deleteEvent() {
        p = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String s : "1A 1A 1B 2A".split(" ")) {
            AnalyticsBody e = new AnalyticsBody(p.mContext, s.substring(1));
            // The digit minus 48 (ASCII '0') gives timestamps 1, 1, 1 and 2.
            e.event_timestamp = s.charAt(0) - 48;
            p.addAnalyticEvent(e);
        }
        p.deleteAnalyticEvent(p.getAnalyticEvents().get(0));
        // Both 1A events go, while 1B, with the same time but another type, stays.
        assertEquals("[1B, 2A]", p.getAnalyticEvents().toString());
    }

    /** Stopwatch: runs, holds on pause, resumes without the paused span, resets. */
    @Test
    public void stopwatch() throws Exception {
        Stopwatch w = new Stopwatch();
        w.start();
        Thread.sleep(5);
        w.pause();
        long e = w.getElapsedTime();
        Thread.sleep(200);
        // Elapsed time is in nanoseconds (5 ms = 5000000) and doesn't move during 200 ms paused.
        assertTrue(e >= 5000000 && w.getElapsedTime() == e);
        w.resume();
        Thread.sleep(5);
        // After resuming it grows by the new 5 ms but stays under e + 200 ms, so the paused span
        // isn't counted.
        assertTrue(w.getElapsedTime() > e + 5000000 && w.getElapsedTime() < e + 200000000);
        w.reset();
        assertFalse(w.isStarted());
    }
}
