/*
 * A flat, serializable inbox message built from an InboxMessage. equals and hashCode use only id,
 * so sets and list lookups treat two copies with different read state or text as the same message.
 */
package co.pritavio.androidcore.model;

import co.pritavio.androidcore.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.TimeZone;

/**
 * An inbox message; identity is the id alone.
 */
public class Message implements Serializable {
    public String id;
    public String campaign_id;
    public String message_id;
    public String title;
    public String message;
    public String deep_link;
    public String web_link;
    public String partner_logo_url;
    public String partner_name;
    public long date;
    public boolean read;

    /**
     * The message must have metadata (deleted ones have none).
     */
    public static Message fromInboxMessage(InboxMessage inboxMessage) {
        Message m = new Message();
        InboxMessage.Metadata metadata = inboxMessage.metadata;
        m.id = inboxMessage.id;
        m.read = inboxMessage.read;
        m.campaign_id = metadata.campaign_id;
        m.message_id = metadata.message_id;
        m.title = metadata.title;
        m.message = metadata.body;
        m.deep_link = metadata.deep_link;
        m.web_link = metadata.web_link;
        m.partner_logo_url = metadata.partner_logo_url;
        m.partner_name = metadata.partner_name;

        // 'Z' is a literal, so only UTC timestamps ending in Z parse; an offset such as +01:00
        // fails.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // After a parse failure the message is still returned, with date left at 0.
            m.date = format.parse(inboxMessage.created_at).getTime();
        } catch (ParseException e) {
            Log.e(Message.class.getName(), "unable to parse date: " + inboxMessage.created_at);
        }
        return m;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Message && Objects.equals(((Message) obj).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
