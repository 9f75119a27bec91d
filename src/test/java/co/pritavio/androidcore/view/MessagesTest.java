/*
 * Tests the message inbox that HomeActivity fills from the stub server (mServer): badges, the
 * new-message dialog, swipe deletion, the inbox hash, and the callback of asynchronous page
 * loading. inbox waits until the helper holds the server's three messages and lets the UI settle.
 * dialogWith stores only two adjacent messages, launches a fresh HomeActivity whose fetch refills
 * the inbox, and reports whether the "new_messages" dialog fragment appeared. p is reassigned on
 * each inbox call and is shared with the test bodies.
 */
package co.pritavio.androidcore.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessagesTest extends AppTestCase {
    PreferenceHelper p;

    HomeActivity inbox(HomeActivity h) {
        p = PreferenceHelper.getInstance(h);
        waitFor(() -> p.getMessages().size() == 3);
        settle();
        return h;
    }

    boolean dialogWith(int from) {
        // from 0 keeps messages 0 and 1, leaving out the third; from 1 keeps 1 and 2, leaving out
        // the first. The message left out is the only one the refetch can add back.
        p.setMessages(new ArrayList<>(p.getMessages().subList(from, from + 2)));
        return inbox(launch(HomeActivity.class, null)).getSupportFragmentManager().findFragmentByTag("new_messages") != null;
    }

    String text(ViewGroup v, int i, int id) {
        return ((TextView) v.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** The inbox fills the badges and, through the dialog, Messages; a swipe deletes on the server. */
    @Test
    public void inboxFillsMessagesAndSwipeDeletes() {
        HomeActivity h = inbox(signIn("jane.doe", "Secret123!"));
        // The toolbar count and the drawer item at position 2 both show 2.
        assertEquals("2", ((TextView) h.findViewById(R.id.count)).getText().toString());
        assertEquals("2", text(h.findViewById(R.id.material_drawer_recycler_view), 2, R.id.material_drawer_badge));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
        ViewGroup rv = h.findViewById(R.id.recycler_view);
        assertEquals("Open enrollment", text(rv, 0, R.id.message_title));
        float y = rv.getChildAt(0).getTop() + 9;
        for (int i = 0; i < 12; i++) {
            // A synthetic horizontal drag: event 0 is ACTION_DOWN (0), events 1 to 10 are
            // ACTION_MOVE (2) and event 11 is ACTION_UP (1). x advances 30 px per event, up to
            // 330, at a fixed y 9 px inside the first row.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? 0 : i < 11 ? 2 : 1, i * 30, y, 0));
        }
        // Runs past the swipe's undo delay. The server then shows the deletion as null metadata on
        // the user's first inbox entry.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> mServer.inbox("u-1001").get(0).getAsJsonObject().get("metadata").isJsonNull());
        assertEquals(2, p.getMessages().size());
    }

    /** Only a new unread id raises the dialog; the hash follows read flags; a page can arrive twice. */
    @Test
    public void inboxRulesAndPageCallback() {
        inbox(signIn("jane.doe", "Secret123!"));
        // Re-adding the third message raises no dialog, while re-adding the first one does.
        assertFalse(dialogWith(0));
        assertTrue(dialogWith(1));
        String hash = p.getInboxHash();
        p.setMessageRead("msg-2");
        // Marking one message read changes the hash; clearing the messages resets it.
        assertNotEquals(hash, p.getInboxHash());
        p.clearMessages();
        assertEquals("", p.getInboxHash());
        var got = new ArrayList<Page>();
        OnPageRetrievedCallback cb = new OnPageRetrievedCallback() {
            public void onPageRetrieved(Page page) { got.add(page); }
            public void onPageRetrieveFailed() { got.add(null); }
        };
        p.getPageByIdAsync("benefits", cb);
        // A cached page is delivered synchronously as the same instance. A second callback follows
        // with a freshly fetched copy that has the same id but is another object. An unknown id
        // gives a single failure callback, recorded here as null.
        assertSame(p.getPageById("benefits"), got.get(0));
        waitFor(() -> got.size() == 2);
        p.getPageByIdAsync("nope", cb);
        waitFor(() -> got.size() == 3);
        assertEquals("benefits", got.get(1).id);
        assertNotSame(got.get(0), got.get(1));
        assertNull(got.get(2));
    }
}
