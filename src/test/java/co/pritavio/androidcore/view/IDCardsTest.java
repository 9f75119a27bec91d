/*
 * Tests the ID card list in HomeActivity and the IDCardDetailsActivity editor, with the package
 * manager reporting a camera. open reaches the list through the idcards menu item, runs a tap that
 * must start the details activity for a result, and launches that activity from the captured
 * intent. back relays the details activity's result code and data to home by hand, then sums up
 * the outcome as "finishing flag, first row name/row count". pick opens the photo-source dialog
 * for one side and chooses an item; grant answers the runtime permission request the details
 * activity recorded. r holds the latest start-for-result and is shared by next, open, back and
 * grant, so they must run in that order.
 */
package co.pritavio.androidcore.view;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static co.pritavio.androidcore.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import co.pritavio.androidcore.*;
import co.pritavio.androidcore.model.idcards.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class IDCardsTest extends AppTestCase {
    HomeActivity h;
    CardDatabase db;
    /**
     * The latest start-for-result; its intent identifies which request a relayed result answers.
     */
    IntentForResult r;
    IDCardDetailsActivity d;
    RecyclerView v;

    @Before
    public void camera() {
        // Declares a camera on the device before sign-in; photosBySide depends on the camera
        // choice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(FEATURE_CAMERA_ANY, true);
        h = signIn("jane.doe", "Secret123!");
        db = CardDatabase.getDatabase(h);
    }

    /**
     * Pops the recorded start, so each call returns a newer one, and keeps it in r.
     */
    IntentForResult next() {
        return r = shadowOf(h).getNextStartedActivityForResult();
    }

    void open(Runnable tap) {
        shadowOf(h).clickMenuItem(idcards);
        settle();
        v = h.findViewById(recycler_view);
        tap.run();
        assertEquals(IDCardDetailsActivity.class.getName(), next().intent.getComponent().getClassName());
        // Builds the details activity from the exact intent home sent, so any extras home set are
        // delivered.
        d = launch(IDCardDetailsActivity.class, r.intent);
    }

    String back() {
        settle();
        // Robolectric does not connect the two activities, so the code and intent the details
        // activity set are delivered to home manually.
        shadowOf(h).receiveResult(r.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        settle();
        // For example, "true Gym/1" means the details activity finished, the first row is titled
        // Gym and the list holds one card.
        return d.isFinishing() + " " + ((TextView) v.getChildAt(0).findViewById(name)).getText() + "/" + v.getAdapter().getItemCount();
    }

    void pick(int side, int item) {
        // The click opens an AlertDialog list; performItemClick picks by position (0 for camera, 1
        // for picker in photosBySide).
        d.findViewById(side).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
    }

    void grant(String p) {
        // Robolectric records a permission request as an activity start with
        // ACTION_REQUEST_PERMISSIONS. The reply grants p, and new int[1] holds 0, which is
        // PERMISSION_GRANTED.
        assertEquals(ACTION_REQUEST_PERMISSIONS, next().intent.getAction());
        shadowOf(d.getApplication()).grantPermissions(p);
        shadowOf(d).receiveResult(r.intent, -1, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {p}).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[1]));
    }

    /** A new card is saved for the user, handed back and listed. */
    @Test
    public void savedCardIsListed() {
        open(() -> h.findViewById(fab_add).performClick());
        d.<TextView>findViewById(card_title).setText("Gym");
        d.<TextView>findViewById(card_description).setText("42");
        shadowOf(d).clickMenuItem(save_card);
        assertEquals("true Gym/1", back());
        // The card is stored under the signed-in user's id.
        assertEquals("42", db.getCards("u-1001").get(0).description);
    }

    /** A viewed card, deleted on confirmation, leaves its list row and the database; others' cards aren't listed. */
    @Test
    public void deletedCardIsGone() {
        // Two cards belong to the signed-in user and one to another user. Only A and B are listed,
        // so row 1 is B.
        for (String t : "A B C".split(" "))
            db.insert(new Card(t, "", "", "", t.equals("C") ? "u-1002" : "u-1001"));
        open(() -> v.getChildAt(1).performClick());
        TextView t = d.findViewById(card_title);
        // An existing card opens read-only, so its title field is disabled.
        assertEquals("Bfalse", t.getText() + "" + t.isEnabled());
        shadowOf(d).clickMenuItem(delete_card);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        assertEquals("true A/1", back());
        assertEquals(1, db.getCards("u-1001").size());
    }

    /** Camera (a file via FileProvider, its result surviving a recreation) or picker per side, once permitted; a cancelled camera shows an error and keeps the photo. */
    @Test
    public void photosBySide() {
        // Built through an ActivityController rather than open, so the activity can be recreated
        // later.
        var a = org.robolectric.Robolectric.buildActivity(IDCardDetailsActivity.class, IDCardDetailsActivity.newIntent(h)).setup();
        d = a.get();
        pick(card_front, 0);
        grant(CAMERA);
        // "output" is the MediaStore.EXTRA_OUTPUT key. The target file already exists in the app's
        // files directory under the Uri's last path segment.
        Uri u = next().intent.getParcelableExtra("output");
        assertEquals("android.media.action.IMAGE_CAPTURE", r.intent.getAction());
        assertTrue(new java.io.File(d.getFilesDir(), u.getLastPathSegment()).exists());
        // Recreation replaces the instance, and the new one must still know the pending photo Uri:
        // delivering the camera result to it sets the front side's background to a bitmap.
        d = a.recreate().get();
        d.onActivityResult(r.requestCode, -1, null);
        assertTrue(d.findViewById(card_front).getBackground() instanceof BitmapDrawable);
        pick(card_front, 0);
        // Result 0 is RESULT_CANCELED. It shows the generic error toast, and the save below still
        // stores the first photo's Uri.
        shadowOf(d).receiveResult(next().intent, 0, null);
        assertEquals(d.getString(R.string.error_very_generic), ShadowToast.getTextOfLatestToast());
        pick(card_back, 1);
        // The gallery pick asks for READ_MEDIA_IMAGES, unlike the camera, which asked for CAMERA.
        grant(READ_MEDIA_IMAGES);
        Uri p = Uri.parse("content://p/1");
        shadowOf(d).receiveResult(next().intent, -1, new Intent().setData(p));
        shadowOf(d).clickMenuItem(save_card);
        Card c = db.getCards("u-1001").get(0);
        // The front keeps the camera file's Uri and the back keeps the Uri the picker returned.
        assertEquals(u + " " + p, c.frontImageUri + " " + c.backImageUri);
    }
}
