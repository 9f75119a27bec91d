package co.pritavio.androidcore.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Results are ordered by comparing the raw updated-at strings. This is chronological only when
 * every value uses the same fixed-width yyyy-MM-dd'T'HH:mm:ss form.
 */
public class SearchResult implements Comparable<SearchResult> {
    private String mTitle;
    private String mBody;
    private String mPageId;
    private String mUpdatedAt;
    private String mImageUrl;

    public SearchResult(String title, String body, String pageId, String date) {
        this.mTitle = title;
        this.mBody = body;
        this.mPageId = pageId;
        this.mUpdatedAt = date;
        // No image for this constructor, so getImageUrl returns null.
        this.mImageUrl = null;

    }

    public SearchResult(String title, String body, String pageId, String date, String imageUrl) {
        this.mTitle = title;
        this.mBody = body;
        this.mPageId = pageId;
        this.mUpdatedAt = date;
        this.mImageUrl = imageUrl;

    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Formats the argument, not the stored updated-at. The output is a month abbreviation,
     * two-digit day, comma and year, with the month named in the default locale; an argument in
     * another form is returned as it is. Both formatters
     * are built per call because SimpleDateFormat instances are not thread-safe.
     */
    public String getDisplayUpdatedDate(String updatedAt){
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd',' yyyy");
        Date originalDate = null;
        try {
            originalDate = originalFormat.parse(updatedAt);
        } catch (ParseException e) {
            e.printStackTrace();
            return updatedAt;
        }
        return targetFormat.format(originalDate);
    }

    @Override
    public int compareTo(SearchResult that) {
        return this.getUpdatedAt().compareTo(that.getUpdatedAt());

    }
}
