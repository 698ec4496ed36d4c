package helper;

import android.widget.EditText;

public class Validation {

    /**
     * False, with the message set as the field's error, when the field holds no text.
     */
    public static boolean hasText(EditText editText, String message) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            editText.setError(message);
            return false;
        }
        return true;
    }
}
