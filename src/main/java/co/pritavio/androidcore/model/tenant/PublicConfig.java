/*
 * Public settings of a tenant, using snake_case field names. Nested classes group the analytics
 * identifiers, the application settings and the login timeout, and the two constants name plan
 * type values.
 */
package co.pritavio.androidcore.model.tenant;

public class PublicConfig {
    public static final String PLAN_TYPE_BASE = "base";
    public static final String PLAN_TYPE_GROUP = "group";

    public String tenant_id;
    public String privacy_policy_url;
    public String terms_of_use_url;
    public AwsAnalytics aws_analytics;
    public AppSettings application;

    public static class AwsAnalytics {
        public String idp_id;
        public String region;
        public String application_id;
    }

    public static class AppSettings {
        public String plan_type;
        public LoginTimeout login_timeout;
        /** Seconds; 0 turns content refresh off. */
        public int content_refresh_interval;
    }

    public static class LoginTimeout {
        /** Idle seconds before re-authentication. */
        public int timeout;
        public boolean fingerprint_auth_enabled;
    }
}
