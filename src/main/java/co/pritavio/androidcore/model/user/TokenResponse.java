/*
 * Access token with its type and expiry; getTokenForAuthorization prefixes "Bearer " to form a
 * header value.
 */
package co.pritavio.androidcore.model.user;

public class TokenResponse {
    public String access_token;
    public String token_type;
    public int expires_in;

    public String getTokenForAuthorization() {
        return "Bearer " + access_token;
    }
}
