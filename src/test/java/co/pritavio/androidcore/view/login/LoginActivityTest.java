/*
 * Tests LoginActivity against the stub server through the AppTestCase helpers: a successful
 * sign-in, a wrong password followed by a password reset, validation of blank fields, and guest
 * mode with its login banner. shown reads the on-screen login message, events joins the types of
 * the queued analytic events, and page returns the tag of the fragment in the home container.
 */
package co.pritavio.androidcore.view.login;

import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import co.pritavio.androidcore.*;
import co.pritavio.androidcore.view.HomeActivity;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {
    static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.login_message)).getText().toString();
    }

    static String events(Activity a) {
        return PreferenceHelper.getInstance(a).getAnalyticEvents().stream().map(e -> e.type).collect(joining(" "));
    }

    static String page(HomeActivity h) {
        return h.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag();
    }

    @Test
    public void signInReachesTheUsersHomePage() {
        HomeActivity home = signIn("jane.doe", "Secret123!");
        // Sign-in lands on the user's group home page and queues a LoginEvent.
        assertEquals("home-employees", page(home));
        assertTrue(events(home).contains("LoginEvent"));
    }

    /** A wrong password shows the server's error and queues LoginError; forgot password then sends. */
    @Test
    public void wrongPasswordShowsErrorThenForgotPasswordSends() {
        LoginActivity login = typeCredentials("jane.doe", "nope");
        // The server's reply arrives asynchronously, so the test waits for the LoginError event
        // before reading the message.
        waitFor(() -> events(login).contains("LoginError"));
        assertEquals("Invalid username or password", shown(login));
        login.findViewById(R.id.login_forgot_password).performClick();
        waitFor(() -> events(login).contains("ForgotPasswordRequest"));
        assertEquals(login.getString(R.string.login_forgot_password_sent), shown(login));
        // The login screen started no activity, so the user stays there.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A blank field asks for it and requests no token; a blank username can't reset a password. */
    @Test
    public void blankFieldMakesNoCall() {
        LoginActivity login = typeCredentials("", "Secret123!");
        settle();
        assertEquals(login.getString(R.string.login_error_blank), shown(login));
        // Validation stops before any request, so no API token is stored.
        assertNull(PreferenceHelper.getInstance(login).getApiToken());
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.login_forgot_password).performClick();
        // With the username blank, the reset shows its own message instead of sending.
        assertEquals(login.getString(R.string.login_forgot_password_blank), shown(login));
    }

    /** A guest sees the guest home page with the login banner, which opens the sign-in form. */
    @Test
    public void guestBannerOpensTheSignInForm() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.login_guest).performClick();
        // The guest button starts HomeActivity, which opens the guest home page.
        HomeActivity home = launch(HomeActivity.class, nextStarted(login));
        assertEquals("home-guest", page(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_layout).getVisibility());
        home.findViewById(R.id.login_layout).performClick();
        // The banner starts LoginActivity with the sign-in form visible.
        LoginActivity form = launch(LoginActivity.class, nextStarted(home));
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_form).getVisibility());
    }
}
