/*
 * Shared helpers for backend access, session teardown and small UI chores. getUserService builds
 * the Retrofit client that logout and other callers use. logout combines PreferenceHelper,
 * AnalyticsHelper and LoginActivity in a required order: the analytics are sent before the stored
 * data is wiped, and the login screen starts last. setColors and the other helpers are stateless.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.view.login.LoginActivity;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.typeface.IIcon;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    private static final String TAG = Utils.class.getName();

    /**
     * The backend on the base_url setting; callbacks run on the main thread.
     */
    public static UserService getUserService(Context context) {
        // A new Retrofit instance and service proxy are built on every call; nothing is cached.
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(UserService.class);
    }

    public static String getTenantId(Context context) {
        String tenantId = PreferenceHelper.getInstance(context).getMultiTenantID();
        // A stored multi-tenant id wins; null or empty falls back to the tenant_id string
        // resource.
        return TextUtils.isEmpty(tenantId) ? context.getString(R.string.tenant_id) : tenantId;
    }

    public static String getBasicAuth(String username, String password) {
        // getBasicAuth("ann", "pw") encodes "ann:pw" in UTF-8; NO_WRAP keeps line breaks out of
        // the header value.
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String toBcp47LanguageCode(Locale locale) {
        // For example, an English US locale gives "en-US".
        return locale.toLanguageTag();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Unregisters the push token on the server, sends the logout event, wipes the user's data and
     * returns to the sign-in form as a new task.
     */
    public static void logout(Activity activity) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
        TokenResponse token = prefs.getApiToken();
        // The server is told only when a token is stored. The request is enqueued, so its answer
        // arrives after the local wipe below; the token and push token are read before that wipe.
        if (token != null) {
            LogoutRequest request = new LogoutRequest();
            request.token = prefs.getFirebasePushToken();
            getUserService(activity).logout(token.getTokenForAuthorization(), request).enqueue(new AuthCallback(activity) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "logged out on server");
                }

                @Override
                public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                    Log.e(TAG, "server logout failed: " + t.getMessage());
                }
            });
        }

        // Queued events live in the data that logout wipes, so they are sent first.
        AnalyticsHelper analytics = AnalyticsHelper.getInstance(activity);
        analytics.sendLogoutEvent();
        analytics.submitAllEvents();
        prefs.logout();

        Intent intent = LoginActivity.newIntent(activity, null, true);
        // Clearing the task keeps Back from returning to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * "fa-home" -> FontAwesome.Icon.faw_home.
     */
    public static IIcon getFontIcon(String glyph) {
        // The first three characters are dropped, so glyph must carry a prefix such as "fa-";
        // valueOf throws IllegalArgumentException if no icon matches.
        return FontAwesome.Icon.valueOf("faw_" + glyph.substring(3).replace('-', '_'));
    }

    public static void initializeActionView(View actionView, android.view.Menu menu, final MenuItem item,
                                            final Activity activity) {
        // A custom action view does not trigger the menu callback by itself, so its click is
        // forwarded to onOptionsItemSelected.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(item);
            }
        });
    }

    /**
     * Toolbar (and the optional view) in the primary colour, toolbar title in its contrast colour.
     */
    public static void setColors(AppCompatActivity activity, View view, Toolbar toolbar) {
        // The title colour is black or white, chosen from the same primary colour's luminance.
        int primary = ColorHelper.getPrimaryColor(activity);
        if (view != null) {
            view.setBackgroundColor(primary);
        }
        toolbar.setBackgroundColor(primary);
        toolbar.setTitleTextColor(ColorHelper.getContrastingColorOnBackground(primary));
    }
}
