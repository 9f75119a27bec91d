package co.pritavio.androidcore.model.user;

/**
 * token is the push token, so the server unregisters it.
 */
public class LogoutRequest {
    public String token;
}
