/*
 * User profile data: ids, username, names, title, avatar url and the ids of the user's groups.
 */
package co.pritavio.androidcore.model.user;

import java.util.List;

public class User {
    public String id;
    public String username;
    public String first_name;
    public String last_name;
    public String title;
    public String avatar_url;
    public List<String> group_ids;
}
