/*
 * Request body pairing the user's current password with the new one.
 */
package co.pritavio.androidcore.model.user;

public class ChangePasswordRequest {
    public String current_password;
    public String new_password;
}
