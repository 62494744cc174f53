package com.sollenia;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler of a number button: opens a dialog whose OK saves the entered value under
 * `label` and `index` (InputConfirmClickListener) and writes it into the button.
 */
public class InputHandler implements View.OnClickListener {
    public final Menu menu;
    public final Button button;
    public final String label;
    public final int index;
    /** Cap for the entered value; 0 means none. */
    public final int maxValue;
    public EditText editText;

    public InputHandler(Menu menu, Button button, String label, int index, int maxValue) {
        this.menu = menu;
        this.button = button;
        this.label = label;
        this.index = index;
        this.maxValue = maxValue;
    }

    @Override
    public void onClick(View v) {
        editText = new EditText(menu.context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setOnFocusChangeListener(new FocusKeyboardListener(this));
        AlertDialog dialog = new AlertDialog.Builder(menu.context)
                .setTitle(label)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new InputConfirmClickListener(this, editText))
                .setNegativeButton(android.R.string.cancel, new DismissKeyboardClickListener(this))
                .create();
        // The menu is an overlay window, so its dialog must be one as well.
        dialog.getWindow().setType(menu.params.type);
        dialog.show();
    }
}
