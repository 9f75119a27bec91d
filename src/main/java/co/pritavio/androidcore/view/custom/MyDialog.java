/*
 * Shows a two-button alert whose message, button labels and request code all come from the
 * fragment arguments, so those arguments must be set before the dialog is created. Each button
 * reports its choice through OnDialogResultListener.onDialogResult with a null Intent.
 */
package co.pritavio.androidcore.view.custom;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/no dialog built from its "MyDialog.*" arguments. The answer goes to the parent fragment when
 * it implements OnDialogResultListener, else to the activity.
 */
public class MyDialog extends DialogFragment {

    public interface OnDialogResultListener {
        void onDialogResult(int requestCode, boolean positiveResult, Intent data);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setMessage(args.getString("MyDialog.Message"))
                .setPositiveButton(args.getString("MyDialog.YesMessage"), (dialog, which) -> sendResult(true))
                .setNegativeButton(args.getString("MyDialog.NoMessage"), (dialog, which) -> sendResult(false))
                .create();
    }

    private void sendResult(boolean positive) {
        // The parent fragment is used only when it implements the listener. Otherwise the activity
        // is cast to the listener, so whichever host is picked must implement it.
        Object host = getParentFragment() instanceof OnDialogResultListener ? getParentFragment() : getActivity();
        ((OnDialogResultListener) host).onDialogResult(requireArguments().getInt("MyDialog.RequestCode"), positive, null);
    }
}
