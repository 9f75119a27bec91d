/*
 * Request body naming a username and the tenant it belongs to.
 */
package co.pritavio.androidcore.model.user;

public class ForgotPasswordRequest {
    public String username;
    public String tenant_id;
}
