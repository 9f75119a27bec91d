/*
 * SQLite store of ID cards, shared as one process-wide instance. getDatabase builds it on first
 * use from the application context. onCreate makes the single table, insert and delete change
 * rows, and getCards reads one user's rows back into Card objects in id order. The cursor indexes
 * read in getCards follow the COLUMNS array.
 */
package co.pritavio.androidcore.model.idcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the users' ID cards, one row per card.
 */
public class CardDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cards.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "cards";
    /**
     * Order matters: getCards reads cursor columns by index, so 0 is id and 5 is user_id.
     */
    private static final String[] COLUMNS = {"id", "title", "description", "front_image_uri", "back_image_uri", "user_id"};

    private static CardDatabase mInstance;

    public static synchronized CardDatabase getDatabase(Context context) {
        if (mInstance == null) {
            // The application context keeps the long-lived singleton from holding on to an
            // activity.
            mInstance = new CardDatabase(context.getApplicationContext());
        }
        return mInstance;
    }

    private CardDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "description TEXT, front_image_uri TEXT, back_image_uri TEXT, user_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does. AUTOINCREMENT
     * assigns the id, and the card object's own id field is not changed here.
     */
    public long insert(Card card) {
        ContentValues values = new ContentValues();
        values.put("title", card.title);
        values.put("description", card.description);
        values.put("front_image_uri", card.frontImageUri);
        values.put("back_image_uri", card.backImageUri);
        values.put("user_id", card.userId);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public void delete(Card card) {
        // Matches on id alone. A card still at id 0 matches no row, since AUTOINCREMENT ids start
        // at 1.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(card.id)});
    }

    /**
     * The user's cards, oldest first.
     */
    public List<Card> getCards(String userId) {
        List<Card> cards = new ArrayList<>();
        // try-with-resources closes the cursor. Ordering by id gives insertion order, because
        // AUTOINCREMENT ids only increase.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "user_id = ?",
                new String[]{userId}, null, null, "id")) {
            while (cursor.moveToNext()) {
                Card card = new Card(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5));
                card.id = cursor.getInt(0);
                cards.add(card);
            }
        }
        return cards;
    }
}
