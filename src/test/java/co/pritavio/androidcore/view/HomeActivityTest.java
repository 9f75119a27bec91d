/*
 * Drives HomeActivity under Robolectric after AppTestCase signs a user in, checking the home
 * components, drawer navigation, search results and snippets, favourites, sort order, link
 * handling for SSO and the back-stack rules. The helpers find and tap locate views by their
 * visible text, and search fills the query field and presses its icon. Both tap and search then
 * idle the main looper so posted work and fragment transactions finish before any assertion. at
 * checks two things together: the tag of the fragment shown in fragment_container and the
 * back-stack depth. p is the PreferenceHelper tied to the same activity, so tests can edit the
 * cached pages, user groups and favourites that the activity reads.
 */
package co.pritavio.androidcore.view;

import static co.pritavio.androidcore.R.id.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import co.pritavio.androidcore.*;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;

public class HomeActivityTest extends AppTestCase {
    HomeActivity a;
    PreferenceHelper p;

    /**
     * Runs before each test, so every test starts from a freshly signed-in HomeActivity and its
     * preference helper.
     */
    @Before
    public void jane() {
        a = signIn("jane.doe", "Secret123!");
        p = PreferenceHelper.getInstance(a);
    }

    /**
     * Advances the main looper's clock by ms and runs every message due in that window. The tests
     * use 99 ms after a click and 7000 ms to get past the undo delay of a swipe.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Fragment top() {
        return a.getSupportFragmentManager().findFragmentById(fragment_container);
    }

    void at(String g, int d) {
        assertEquals(g, top().getTag());
        assertEquals(d, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Depth-first, pre-order search. A TextView whose text has the same characters as t matches
     * itself; otherwise the children of a ViewGroup are tried in order until one returns non-null.
     * contentEquals compares characters, so styled (Spanned) text matches too. The result is null
     * when nothing matches.
     */
    View find(View v, String t) {
        View r = v instanceof TextView && t.contentEquals(((TextView) v).getText()) ? v : null;
        for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) r = find(((ViewGroup) v).getChildAt(i), t);
        return r;
    }

    /**
     * Text labels are usually not clickable themselves, so the loop climbs parents up to the first
     * clickable ancestor. If no view shows t, v is null and the test fails with an exception.
     */
    void tap(int root, String t) {
        View v = find(a.findViewById(root), t);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(99);
    }

    /**
     * Triggers the search through the icon rather than a keyboard action.
     */
    void search(String t) {
        ((EditText) a.findViewById(searchInput)).setText(t);
        a.findViewById(startSearchIcon).performClick();
        idle(99);
    }

    /**
     * The first laid-out result row, which is the top result under the current sort order.
     */
    View row() {
        return ((RecyclerView) a.findViewById(rvSearchResults)).getChildAt(0);
    }

    CharSequence text(int id) {
        return ((TextView) row().findViewById(id)).getText();
    }

    /** Jane's home shows her components; a carousel slide opens its page. */
    @Test
    public void homeShowsComponents() {
        // The home fragment's child fragments are tagged by component kind and appear in page
        // order.
        assertEquals(asList("c-emp-hero", "c-emp-carousel", "c-emp-children", "c-emp-markdown", "c-emp-image"),
                top().getChildFragmentManager().getFragments().stream().map(f -> f.getTag()).toList());
        ((ViewGroup) a.findViewById(carousel_pager)).getChildAt(0).performClick();
        idle(99);
        // Opening a page from the carousel pushes one back-stack entry.
        at("benefits", 1);
    }

    /** A drawer menu opens its page, pushed once. */
    @Test
    public void drawerMenuOpensPage() {
        tap(material_drawer_recycler_view, "My Team");
        at("team-directory", 1);
    }

    /** Search finds a markdown snippet, match in bold, a date in another form as it is; a tap opens its page. */
    @Test
    public void searchOpensMatchedPage() {
        // The page's timestamp is set to a bare date, and the expected label repeats it unchanged.
        p.getPageById("home-employees").updated_at = "2024-05-01";
        search("quokka");
        assertEquals("Last updated on 2024-05-01", text(resultUpdateDate).toString());
        Spanned s = (Spanned) text(resultBody);
        // The span search runs over 0..99, which covers the whole snippet. The first StyleSpan
        // must be bold (Typeface.BOLD is 1) and must span exactly the query word.
        StyleSpan b = s.getSpans(0, 99, StyleSpan.class)[0];
        assertEquals(1, b.getStyle());
        assertEquals("quokka", s.subSequence(s.getSpanStart(b), s.getSpanEnd(b)).toString());
        row().performClick();
        idle(99);
        // The result opens the home page, which leaves no back-stack entries.
        at("home-employees", 0);
    }

    /** A favourite is listed in Favorites; a swipe removes it after the undo time; its leaving row ignores a tap. */
    @Test
    public void favoriteListedAndSwiped() {
        // Marks the currently shown page (the home page) as a favourite.
        a.findViewById(fab_favorite).performClick();
        tap(material_drawer_recycler_view, "Favorites");
        RecyclerView rv = a.findViewById(recycler_view);
        assertNotNull(find(rv, "Employee Home"));
        View row = rv.getChildAt(0);
        ((SwipeToDeleteAdapter<?, ?>) rv.getAdapter()).remove(0, rv);
        row.performClick();
        idle(7000);
        assertTrue(p.getFavorites().isEmpty());
    }

    /** getHomePage: first page sharing a group (guests: guest_users) or "all", else home. */
    @Test
    public void homePageByGroups() {
        var u = p.getUser();
        u.group_ids = asList("managers");
        // A user in the managers group gets that group's home page. With a group that no page
        // shares, the fixture yields the news page.
        assertEquals("home-managers", p.getHomePage().id);
        u.group_ids = asList("x");
        assertEquals("news", p.getHomePage().id);
        // In guest mode the guest home page is chosen. Once home-managers also carries "all", it
        // wins even for a guest, so pages are tried in order and the first match returns.
        p.setGuestMode(true);
        assertEquals("home-guest", p.getHomePage().id);
        p.getPageById("home-managers").groups.add("all");
        assertEquals("home-managers", p.getHomePage().id);
    }

    /** Snippets keep 37 chars each side of the match, "..." where cut. */
    @Test
    public void snippetBounds() {
        search("hello");
        // Worked example: "Hello" is preceded by only "## " (3 chars), so there is no leading
        // "...". After it come exactly 37 chars (" team This quarter's **wellness** cha") and then
        // "...". Markdown markup stays in the snippet.
        assertEquals("## Hello team This quarter's **wellness** cha...", text(resultBody).toString());
        search("quokka");
        assertEquals("...ter's **wellness** challenge is the *quokka* trail walk along the river. Sign up...", text(resultBody).toString());
        search("counter");
        // The match near the end of the text has no trailing "..." because nothing was cut there.
        assertEquals("...th HR before Friday to get your step counter.", text(resultBody).toString());
    }

    /** The sort button flips the order and its icon. */
    @Test
    public void sortToggle() {
        // Gives the benefits page a timestamp so the two results have a definite order to flip.
        p.getPageById("benefits").updated_at = "2024-06-01T10:00:00";
        search("benefits");
        for (int y : new int[] {1, -1}) {
            a.findViewById(sortButton).performClick();
            idle(99);
            // First press: "Welcome" on top and the icon unflipped (scaleY 1). Second press: the
            // list reversed and the icon mirrored vertically (scaleY -1).
            assertEquals(y > 0 ? "Welcome" : "Benefits", text(resultTitle).toString());
            assertEquals(y, a.findViewById(sortIcon).getScaleY(), 0);
        }
    }

    /** matchSSO: no match opens a tab, a match re-authenticates, index chosen, no list: null. */
    @Test
    public void matchSSO() {
        a.handleLink("https://b.test/x");
        // A link that no SSO entry matches is started as-is with its own data URI.
        assertEquals("https://b.test/x", shadowOf(a).getNextStartedActivity().getDataString());
        a.handleLink("https://benefits.example.com/portal");
        var i = shadowOf(a).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), i.getComponent().getClassName());
        // A matching link first starts PasswordActivity. Result code -1 (RESULT_OK) leads to the
        // SSO login address, with the site's root URL-encoded as redirect_url. That address is
        // built asynchronously, hence the waitFor.
        shadowOf(a).receiveResult(i, -1, null);
        waitFor(() -> shadowOf(a).peekNextStartedActivity().getData() != null);
        assertEquals("https://benefits.example.com/sso/login?redirect_url=https%3A%2F%2Fbenefits.example.com", shadowOf(a).getNextStartedActivity().getDataString());
        SSO s = new SSO();
        s.urls = asList("a.test", "b.test");
        p.saveSSOList(asList(s));
        // selectedIndex is the position of the matched host in the entry's urls list: "b.test" is
        // at index 1.
        assertEquals(1, p.matchSSO("https://b.test").selectedIndex);
        p.logout();
        // After logout there is no SSO list, so matchSSO returns null.
        assertNull(p.matchSSO("https://b.test"));
    }

    /** navigateToFragment: known tag pops back, search pushes, home clears all. */
    @Test
    public void backStackRules() {
        tap(material_drawer_recycler_view, "Benefits");
        tap(fragment_container, "Read the employee handbook");
        tap(material_drawer_recycler_view, "Benefits");
        // Benefits pushes (depth 1), the link inside it pushes another page (2), and choosing
        // Benefits again pops back to its existing entry (1).
        at("benefits", 1);
        search("quokka");
        search("quokka");
        // Each search pushes, even when it repeats the same query: 1 + 2 = 3.
        at("search", 3);
        row().performClick();
        idle(99);
        // Opening the home page clears the whole stack.
        at("home-employees", 0);
    }
}
