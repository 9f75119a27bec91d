/*
 * An inbox entry whose display content is in the nested Metadata; Message.fromInboxMessage copies
 * both levels into one object.
 */
package co.pritavio.androidcore.model;

public class InboxMessage {
    public String id;
    public boolean read;
    public String created_at;
    /** Null for a deleted message. */
    public Metadata metadata;

    public static class Metadata {
        public String title;
        public String body;
        public String deep_link;
        public String web_link;
        public String campaign_id;
        public String message_id;
        public String partner_logo_url;
        public String partner_name;
    }
}
