/*
 * Builds an AlertDialog whose only content is one single-line text field; a caller fills it with
 * setText_function and reads it back with getText_function inside the OK listener.
 */
package com.developer.kim.voicerecorder.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialogs about files.
 */
public class File_Dialog {

    /**
     * A dialog holding one text field, with OK and cancel buttons.
     */
    public static class EditTextDialog extends AlertDialog.Builder {
        private final EditText _EditText;

        public EditTextDialog(Context context) {
            super(context);
            _EditText = new EditText(context);
            _EditText.setSingleLine();
            setView(_EditText);
            setNegativeButton(android.R.string.cancel, null);
        }

        public void setText_function(String text) {
            _EditText.setText(text);
            // Selecting the whole text lets the first keystroke replace the name, e.g. the "a" a
            // rename dialog starts with.
            _EditText.selectAll();
        }

        public String getText_function() {
            return _EditText.getText().toString();
        }

        /**
         * Only the listener is given; the label is the platform OK string, while cancel, having no
         * listener, just closes the dialog.
         */
        public void setPositiveButton(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
        }
    }
}
