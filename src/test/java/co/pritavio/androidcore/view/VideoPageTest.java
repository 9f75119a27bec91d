/*
 * Signs in as the manager user, whose home page holds a video, lets the UI settle and asserts that
 * the page's ScrollView is still at the top.
 */
package co.pritavio.androidcore.view;

import static org.junit.Assert.assertEquals;

import android.widget.ScrollView;
import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.R;
import org.junit.Test;

public class VideoPageTest extends AppTestCase {
    /** Manager Home, which holds a video, opens at its top. */
    @Test
    public void managerHomeOpensAtTop() {
        HomeActivity h = signIn("john.smith", "Secret456!");
        settle();
        // The fragment's root view must be a ScrollView, or the cast fails.
        ScrollView page = (ScrollView) h.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(0, page.getScrollY());
    }
}
