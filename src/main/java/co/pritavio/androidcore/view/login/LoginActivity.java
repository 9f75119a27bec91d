/*
 * Signs a user in through a fixed chain of calls: public config, then a token for the form or
 * guest paths, then the user, the SSO list and the application. Each step starts from the previous
 * step's success callback, and the chain ends in HomeActivity. With a stored API token and no
 * forced form, the form stays hidden and the chain starts at the user once the config is loaded.
 * Each result is saved to PreferenceHelper as it arrives. A failed step shows the form again with
 * a message.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.BuildConfig;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.UserService;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.EnterListener;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Launcher. Signs in from the form (or as guest), or with a stored API token reloads the user,
 * SSO list and application without asking for a password; then opens HomeActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getCanonicalName();
    private static final String EXTRA_MESSAGE = "LoginActivity.Message";
    private static final String EXTRA_SHOW_LOGIN_FORM = "LoginActivity.ShowLoginForm";

    private PreferenceHelper mPrefs;
    private UserService mUserService;
    private GsonHelper mGson;
    private String mTenantId;
    private View mForm;
    private EditText mUsername;
    private EditText mPassword;
    private TextView mMessage;
    // True after a form or guest sign-in, false for a reload with the stored token.
    private boolean mFreshLogin;

    /**
     * Both extras are optional. A missing show-form flag reads as false, which allows the
     * stored-token path.
     */
    public static Intent newIntent(Context context, String message, boolean showLoginForm) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_SHOW_LOGIN_FORM, showLoginForm);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPrefs = PreferenceHelper.getInstance(this);
        mUserService = Utils.getUserService(this);
        mGson = GsonHelper.getInstance();
        mTenantId = Utils.getTenantId(this);

        mForm = findViewById(R.id.login_form);
        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        mMessage = findViewById(R.id.login_message);
        mMessage.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        findViewById(R.id.login_button).setOnClickListener(v -> signIn(false));
        findViewById(R.id.login_guest).setOnClickListener(v -> signIn(true));
        findViewById(R.id.login_forgot_password).setOnClickListener(v -> forgotPassword());
        mPassword.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                signIn(false);
            }
        });

        // The automatic path runs only when the form isn't forced and a token is stored. The form
        // is hidden so nothing can be typed while the user reloads.
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_LOGIN_FORM, false) && mPrefs.getApiToken() != null) {
            mForm.setVisibility(View.GONE);
            fetchConfig(this::loadUser);
        } else {
            // The form path still loads the config up front, so a later sign-in can skip fetching
            // it.
            fetchConfig(() -> { });
        }
    }

    private void fetchConfig(Runnable next) {
        mUserService.getConfig(mTenantId, getString(R.string.namespace), null).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                // The config is stored before next runs, because signIn checks getConfig to decide
                // whether to fetch it.
                mPrefs.setConfig(mGson.getObjectFromJson(body, PublicConfig.class));
                next.run();
            }
        });
    }

    private void signIn(boolean guest) {
        // A guest uses the fixed guest username and the build's guest password. The typed username
        // is trimmed, but the password is sent exactly as typed.
        String username = guest ? PreferenceHelper.GUEST_LOGIN_USERNAME : mUsername.getText().toString().trim();
        String password = guest ? BuildConfig.GUEST_LOGIN_PASSWORD : mPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            mMessage.setText(R.string.login_error_blank);
            return;
        }
        mMessage.setText(null);
        Runnable next = () -> requestToken(username, password, guest);
        // The token request waits for the config when none is stored yet.
        if (mPrefs.getConfig() == null) {
            fetchConfig(next);
        } else {
            next.run();
        }
    }

    private void requestToken(String username, String password, boolean guest) {
        mUserService.getToken(Utils.getBasicAuth(username, password), mTenantId, mPrefs.getTokenRequest()).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                // Guest mode and the token are saved before loadUser, which reads the token back
                // from preferences.
                mPrefs.setGuestMode(guest);
                mPrefs.setApiToken(mGson.getObjectFromJson(body, TokenResponse.class));
                mFreshLogin = true;
                loadUser();
            }

            // Replaces BodyCallback's generic failure handling: a failed token request means bad
            // credentials, and it is counted as a login error event.
            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                showError(error, R.string.error_invalid_credentials);
                AnalyticsHelper.getInstance(LoginActivity.this).sendLoginErrorEvent();
            }
        });
    }

    private void loadUser() {
        // The authorization string is read once and handed down the chain, so the user, SSO and
        // application calls all use the same token.
        String token = mPrefs.getApiToken().getTokenForAuthorization();
        mUserService.getUser(token).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                User user = mGson.getObjectFromJson(body, User.class);
                mPrefs.setUser(user);
                if (mFreshLogin) {
                    // Token reloads at launch don't count as logins.
                    AnalyticsHelper.getInstance(LoginActivity.this).sendLoginEvent(user.id);
                }
                loadSSOs(token);
            }
        });
    }

    private void loadSSOs(String token) {
        mUserService.getSSOs(token).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                List<SSO> ssoList = mGson.getObjectFromJson(body, new TypeToken<List<SSO>>() {
                }.getType());
                mPrefs.saveSSOList(ssoList);
                loadApplication(token);
            }
        });
    }

    private void loadApplication(String token) {
        mUserService.getApplication(token).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                ApplicationVersion version = mGson.getObjectFromJson(body, ApplicationVersion.class);
                // A fresh sign-in always downloads: a stored application may be sanitized for a guest.
                if (mFreshLogin || mPrefs.getApplication() == null || version.version != mPrefs.getApplicationVersion()
                        || !TextUtils.equals(version.hash, mPrefs.getUserApplicationHash())) {
                    // The guest flag is passed on so the task can prepare the application for the
                    // current mode.
                    new DownloadAndSanitizeApplicationTask(getApplicationContext(), mPrefs.isGuestMode()) {
                        @Override
                        protected void onPostExecute(Void result) {
                            // The stored application is checked after the task ends; a missing one
                            // means the download or its preparation failed.
                            if (mPrefs.getApplication() == null) {
                                showError(null, R.string.error_very_generic);
                            } else {
                                openHome();
                            }
                        }
                    }.execute(version);
                } else {
                    openHome();
                }
            }
        });
    }

    private void openHome() {
        mPrefs.setContentRefreshTime();
        // Clears the task, so pressing back from HomeActivity doesn't return to the sign-in
        // screen. finish also closes this activity if it is still running.
        startActivity(HomeActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void forgotPassword() {
        String username = mUsername.getText().toString().trim();
        // The reset request needs only a username; the password field is ignored.
        if (TextUtils.isEmpty(username)) {
            mMessage.setText(R.string.login_forgot_password_blank);
            return;
        }
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.username = username;
        request.tenant_id = mTenantId;
        mUserService.forgotPassword(request).enqueue(new BodyCallback(this) {
            @Override
            void onBody(String body) {
                mMessage.setText(R.string.login_forgot_password_sent);
                AnalyticsHelper.getInstance(LoginActivity.this).sendForgotPasswordEvent();
            }
        });
    }

    private void showError(ErrorBody error, int fallback) {
        // The form is made visible again because the automatic path hid it; the server's message
        // wins over the fallback text.
        mForm.setVisibility(View.VISIBLE);
        mMessage.setText(error != null && !TextUtils.isEmpty(error.message) ? error.message : getString(fallback));
    }

    /**
     * Hands the body text to onBody; any failure, including an unreadable body, is shown on screen.
     */
    private abstract class BodyCallback extends AuthCallback {

        BodyCallback(Context context) {
            super(context);
        }

        /**
         * May throw; the exception is caught in onSuccess.
         */
        abstract void onBody(String body) throws Exception;

        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // Parse errors thrown inside onBody land in the same catch as a failed body read,
                // so both show the generic error rather than crashing.
                onBody(response.body().string());
            } catch (Exception e) {
                Log.e(TAG, "unreadable response", e);
                showError(null, R.string.error_very_generic);
            }
        }

        @Override
        public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
            // Only the throwable's message is logged here.
            Log.e(TAG, "request failed: " + t.getMessage());
            showError(error, R.string.error_very_generic);
        }
    }
}
