/*
 * Parcelable ID card record, the row type that CardDatabase writes and reads. writeToParcel and
 * the parcel constructor use one order, five strings and then the id, so the id survives being
 * passed through a Parcel.
 */
package co.pritavio.androidcore.model.idcards;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ID card stored in CardDatabase; the image fields hold content/file URI strings.
 */
public class Card implements Parcelable {
    /**
     * Row id. The public constructor leaves it at 0, and getCards sets it from the id column.
     */
    public int id;
    public String title;
    public String description;
    public String frontImageUri;
    public String backImageUri;
    public String userId;

    public Card(String title, String description, String frontImageUri, String backImageUri, String userId) {
        this.title = title;
        this.description = description;
        this.frontImageUri = frontImageUri;
        this.backImageUri = backImageUri;
        this.userId = userId;
    }

    private Card(Parcel in) {
        // Reads the strings in the order writeToParcel wrote them. The id is written last, so it
        // must be read after this constructor call.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frontImageUri);
        dest.writeString(backImageUri);
        dest.writeString(userId);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
