/*
 * Editor-action listener that turns both the keyboard's done action and a hardware enter key-down
 * into a single onEnterPressed call, and consumes only those events.
 */
package co.pritavio.androidcore.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Calls onEnterPressed when the keyboard's done action or the enter key is pressed.
 */
public abstract class EnterListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for keyboard actions, so it is checked before use. Requiring ACTION_DOWN
        // keeps one key press from firing again on key up.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            onEnterPressed();
            return true;
        }
        return false;
    }

    public abstract void onEnterPressed();
}
