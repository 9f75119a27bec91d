/*
 * Opens URLs in a Custom Tab whose toolbar uses ColorHelper's primary colour. For single sign-on,
 * openSSOLink first asks the backend for a signed-in URL using the stored API token, then passes
 * the returned URL to openLink. Any failure along that path ends in a log line and a generic
 * toast.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Opens links in a Custom Tab coloured with the primary colour.
 */
public class LinkHelper {

    private static final String TAG = LinkHelper.class.getName();

    public static void openLink(Context context, Uri uri) {
        new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ColorHelper.getPrimaryColor(context))
                        .build())
                .build()
                .launchUrl(context, uri);
    }

    /**
     * Asks the server for a signed-in URL for the SSO ({"url": "..."}) and opens that.
     */
    public static void openSSOLink(final Context context, Uri uri, String ssoId) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // The call is asynchronous; the callbacks run later, on the main thread as set up by
        // Utils.getUserService.
        Utils.getUserService(context)
                .ssoLogin(prefs.getApiToken().getTokenForAuthorization(), ssoId, uri.toString())
                .enqueue(new AuthCallback(context) {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JsonObject body = GsonHelper.getInstance()
                                    .getObjectFromJson(response.body().string(), JsonObject.class);
                            // The body must be a JSON object with a string "url", which is opened
                            // in place of the original uri.
                            openLink(context, Uri.parse(body.get("url").getAsString()));
                        } catch (IOException e) {
                            // A failure while reading the body goes through the same path as a
                            // failed response.
                            onFail(call, null, e);
                        }
                    }

                    @Override
                    public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                        Log.e(TAG, "sso login failed: " + t.getMessage());
                        // The toast shows a generic string and ignores the server's ErrorBody.
                        Toast.makeText(context, R.string.error_very_generic, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
