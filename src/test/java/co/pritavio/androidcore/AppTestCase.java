package co.pritavio.androidcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.browser.customtabs.CustomTabsService;

import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * A fresh device for each test: the stub backend from its data file, the host's part (Picasso's
 * provider, no custom tabs browser) and the app's singletons emptied, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer mServer;

    @Before
    public void startDevice() throws Exception {
        mServer = StubServer.start(8095);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        for (String name : new String[] {"mPreferenceHelper", "cachedMessages", "cachedUser", "cachedConfig", "cachedApplication"}) {
            clear(PreferenceHelper.class, name);
        }
        clear(AnalyticsHelper.class, "mAnalyticsHelper");
        clear(AnalyticsHelper.class, "mAnalytics");
        clear(CardDatabase.class, "mInstance");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, letting the app's HTTP calls and tasks finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Counted, since the looper's clock stands still while idling.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits a little for late callbacks (the second one of getPageByIdAsync, say). */
    public static void settle() {
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 50);
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the launcher's sign-in form and taps sign in. */
    public static LoginActivity typeCredentials(String username, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Signs in from the launcher and opens the HomeActivity it starts. */
    public static HomeActivity signIn(String username, String password) {
        Intent home = nextStarted(typeCredentials(username, password));
        return launch(HomeActivity.class, home);
    }
}
