package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that splits 2xx answers from failures. A failure carries the server's
 * ErrorBody (when it sent one) and a Throwable with a readable message. A 401 on a call made with
 * the stored session token means the session is gone, so an Activity context is logged out.
 */
public abstract class AuthCallback implements Callback<ResponseBody> {

    private static final String TAG = AuthCallback.class.getName();
    private final Context mContext;

    public AuthCallback(Context context) {
        mContext = context;
    }

    public abstract void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response);

    public abstract void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
            return;
        }

        ErrorBody error = null;
        try {
            if (response.errorBody() != null) {
                error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        String message = error != null && !TextUtils.isEmpty(error.message)
                ? error.message : "HTTP " + response.code();
        onFail(call, error, new Throwable(message));

        String auth = call.request().header("Authorization");
        if (response.code() == 401 && mContext instanceof Activity && auth != null && auth.startsWith("Bearer ")
                && PreferenceHelper.getInstance(mContext).getApiToken() != null) {
            Utils.logout((Activity) mContext);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        onFail(call, null, t);
    }
}
