/*
 * Dialog that checks the password fields locally, then sends a change-password request with the
 * stored API token. onCreateDialog builds the views and buttons. onStart replaces the OK handler
 * so the dialog stays open. The request callback either closes the dialog with a toast or writes
 * the server's message into the error text.
 */
package co.pritavio.androidcore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.ChangePasswordRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks for the current and a new password (twice); stays open showing any error until the server
 * accepts the change.
 */
public class ChangePasswordDialog extends DialogFragment {

    private EditText mCurrent;
    private EditText mNew;
    private EditText mConfirm;
    private TextView mError;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog content has no parent yet, so it is inflated without a root and attached by
        // setView.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null);
        mCurrent = view.findViewById(R.id.change_password_current);
        mNew = view.findViewById(R.id.change_password_new);
        mConfirm = view.findViewById(R.id.change_password_confirm);
        mError = view.findViewById(R.id.change_password_error);
        // A null positive listener still shows the button; onStart later gives it the real
        // handler.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.change_password_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // The AlertDialog's buttons exist only after it is shown, which super.onStart does, so the
        // button lookup must come after this call.
        super.onStart();
        // Replaces the default listener, which would close the dialog before the server answers.
        ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        String current = mCurrent.getText().toString();
        String newPassword = mNew.getText().toString();
        // All three fields are checked for emptiness first. Whitespace-only input passes, because
        // TextUtils.isEmpty checks only length.
        if (TextUtils.isEmpty(current) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(mConfirm.getText())) {
            mError.setText(R.string.change_password_error_blank);
            return;
        }
        // Exact, case-sensitive comparison: "abc" against "Abc" shows the mismatch error.
        if (!newPassword.equals(mConfirm.getText().toString())) {
            mError.setText(R.string.change_password_error_mismatch);
            return;
        }
        // Clears any earlier error; the same view shows a server failure later.
        mError.setText(null);
        ChangePasswordRequest request = new ChangePasswordRequest();
        request.current_password = current;
        request.new_password = newPassword;
        // Also serves the callbacks, for the toast and strings, after the dialog may be gone.
        final Context context = requireContext().getApplicationContext();
        String token = PreferenceHelper.getInstance(context).getApiToken().getTokenForAuthorization();
        // The application context keeps AuthCallback from logging out if a wrong password gets a 401.
        Utils.getUserService(context).changePassword(token, request).enqueue(new AuthCallback(context) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                Toast.makeText(context, R.string.change_password_success, Toast.LENGTH_SHORT).show();
                // The answer may arrive after the activity saved its state, when a plain dismiss
                // would throw.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                // Prefers the server's message and falls back to the generic string when there is
                // no body or the message is empty. The dialog stays open so the user can retry.
                mError.setText(error != null && !TextUtils.isEmpty(error.message) ? error.message : context.getString(R.string.error_very_generic));
            }
        });
    }
}
