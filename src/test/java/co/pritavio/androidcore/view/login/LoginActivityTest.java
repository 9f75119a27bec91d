package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.view.HomeActivity;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {
    @Test
    public void signInReachesTheUsersHomePage() {
        HomeActivity home = signIn("jane.doe", "Secret123!");
        assertEquals("home-employees", home.getSupportFragmentManager().findFragmentById(co.pritavio.androidcore.R.id.fragment_container).getTag());
    }
}
