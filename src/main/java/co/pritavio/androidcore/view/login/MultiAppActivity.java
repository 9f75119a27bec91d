/*
 * Accepts a tenant id and checks it by loading that tenant's public config. The tenant is saved
 * only after the config has been read. Then the screen moves to sign-in. An unknown tenant or an
 * unreadable reply leaves the user here with an error on the field.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.view.EnterListener;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Tenant choice: the entered tenant id is kept once its public config loads, then sign-in starts.
 */
public class MultiAppActivity extends AppCompatActivity {

    private EditText mTenant;

    public static Intent newIntent(Context context) {
        return new Intent(context, MultiAppActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_app);
        mTenant = findViewById(R.id.multi_app_tenant);
        mTenant.setOnEditorActionListener(new EnterListener() {
            @Override
            public void onEnterPressed() {
                submit();
            }
        });
        findViewById(R.id.multi_app_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        // Surrounding spaces are trimmed, so a field of blanks counts as empty.
        final String tenantId = mTenant.getText().toString().trim();
        if (TextUtils.isEmpty(tenantId)) {
            mTenant.setError(getString(R.string.multi_app_error_blank));
            return;
        }
        // The request uses the entered tenant, not the stored one, so the id is tested before
        // anything is saved.
        Utils.getUserService(this).getConfig(tenantId, getString(R.string.namespace), null).enqueue(new AuthCallback(this) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    PublicConfig config = GsonHelper.getInstance().getObjectFromJson(response.body().string(), PublicConfig.class);
                    PreferenceHelper prefs = PreferenceHelper.getInstance(MultiAppActivity.this);
                    // The tenant id and its config are saved together, so LoginActivity starts
                    // with a matching config and skips fetching one before a sign-in.
                    prefs.setMultiTenantId(tenantId);
                    prefs.setConfig(config);
                    // The sign-in form is forced, so a token stored for a previous tenant isn't
                    // used to reload automatically.
                    startActivity(LoginActivity.newIntent(MultiAppActivity.this, null, true));
                    finish();
                } catch (IOException e) {
                    // A body that can't be read counts as a failure with no error body, which
                    // shows the not-found text.
                    onFail(call, null, e);
                }
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                mTenant.setError(error != null && !TextUtils.isEmpty(error.message) ? error.message : getString(R.string.multi_app_error_not_found));
            }
        });
    }
}
