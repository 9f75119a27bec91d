/*
 * Shows the caller's title and message and collects a password. validate sends it as basic auth
 * with the stored username and the tenant id. The activity finishes from the request callback.
 * Cancel, back and a refused password all end as RESULT_CANCELED, so callers can't tell them
 * apart, and this screen has no retry.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Re-authentication: RESULT_OK when the server accepts the signed-in user's password, else
 * RESULT_CANCELED (also on cancel or back).
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Extras written by newIntent and read in onCreate.
     */
    private static final String EXTRA_TITLE = "PasswordActivity.Title";
    private static final String EXTRA_MESSAGE = "PasswordActivity.Message";

    private EditText mPassword;

    public static Intent newIntent(Context context, String title, String message) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ((TextView) findViewById(R.id.password_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.password_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        mPassword = findViewById(R.id.password_field);
        // The keyboard's enter key submits, the same as the OK button.
        mPassword.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                validate();
            }
        });
        findViewById(R.id.password_ok).setOnClickListener(v -> validate());
        // No result is set here, so the activity's default, RESULT_CANCELED, is returned.
        findViewById(R.id.password_cancel).setOnClickListener(v -> finish());
    }

    private void validate() {
        // Credentials pair the stored user's username with the typed password.
        String auth = Utils.getBasicAuth(PreferenceHelper.getInstance(this).getUser().username, mPassword.getText().toString());
        Utils.getUserService(this).validateCredentials(auth, Utils.getTenantId(this)).enqueue(new AuthCallback(this) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                // Any failure, a wrong password included, reports cancellation.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
