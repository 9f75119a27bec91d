package co.pritavio.androidcore.model.tenant;

/**
 * Where to download the user's application JSON, and which version it is.
 */
public class ApplicationVersion {
    public String url;
    public int version;
    public String hash;
}
