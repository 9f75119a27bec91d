/*
 * A page of inbox entries plus its pagination count.
 */
package co.pritavio.androidcore.model;

import java.util.ArrayList;

public class InboxResponse {
    public ArrayList<InboxMessage> inbox_messages;
    public Pagination pagination;

    public static class Pagination {
        public int count;
    }
}
