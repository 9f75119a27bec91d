/*
 * Request body describing the device and app: platform, OS version, model, locale, device id, app
 * version and a token.
 */
package co.pritavio.androidcore.model.user;

public class TokenRequest {
    public String platform;
    public String os_version;
    public String device_model;
    public String locale;
    public String token;
    public String device_id;
    public String app_version;
}
