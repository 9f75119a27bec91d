/*
 * Plain holder for an application version entry: its url, version number and hash.
 */
package co.pritavio.androidcore.model.tenant;

public class ApplicationVersion {
    public String url;
    public int version;
    public String hash;
}
