/*
 * An EditText that lets its host react to Back while the soft keyboard is up. A Back release that
 * arrives before the input method sees it is sent to the registered handleDismissingKeyboard
 * callback and consumed.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public interface handleDismissingKeyboard {
        void dismissKeyboard();
    }

    private handleDismissingKeyboard handleDismissingKeyboard;

    /**
     * Must be called before the user can press Back while this field has focus, because
     * onKeyPreIme calls the callback without checking it.
     */
    public void setHandleDismissingKeyboard(handleDismissingKeyboard dismissingKeyboard) {
        this.handleDismissingKeyboard = dismissingKeyboard;
    }

    /**
     * The four-argument EditText constructor exists only from API 21, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    public CustomEditText(Context context, AttributeSet attrs,
                                        int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomEditText(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
          // Only the key-up of Back is handled, and returning true keeps the input method from
          // doing its own Back handling.
          if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
              handleDismissingKeyboard.dismissKeyboard();
              return true;
          }
        // Every other key event gets the default pre-IME handling.
        return super.onKeyPreIme(keyCode, event);
    }

}
