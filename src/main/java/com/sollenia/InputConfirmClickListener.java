/*
 * Dialog confirm handler that turns an EditText entry into an integer setting. onClick reads the
 * text, substitutes a decoded one-character string when it is empty, parses it, caps it at the
 * owner's maxValue when that is non-zero, and falls back to a fixed number when parsing fails. It
 * then rebuilds the owner's button caption as HTML around the value, stores the value through
 * Preferences.saveInt under the owner's label and index, and makes the EditText unfocusable. Each
 * static one-line helper wraps a single field read, append or platform call.
 */
package com.sollenia;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

public class InputConfirmClickListener implements DialogInterface.OnClickListener {
    public final InputHandler owner;
    public final EditText editText;

    public InputConfirmClickListener(InputHandler owner, EditText editText) {
        this.owner = owner;
        this.editText = editText;
    }

    /**
     * XOR-encoded text split by range: index 0 is the empty-input substitute, 1 to 15 the title,
     * 16 to 17 the header and 18 to 24 the footer, and each range is decoded with its own key.
     */
    static private short[] encodedChars = {-31600, -31170, -31196, -31176, -31134, -31125, -31126, -31120, -31196, -31129, -31125, -31128, -31125, -31114, -31175, -31197, -26547, -26540, -16485, -16504, -16447, -16440, -16439, -16429, -16487, };

    static private String decode(int start, int end, int mask){
        char[] chars = new char[end-start];

        for (int i = 0; i < end-start; i++){
            chars[i] = (char) (encodedChars[start +i] ^ mask);
        }

        return new String(chars);
    }

    static public String decodeTitle(int start, int end, int mask){
        return decode(start,end,mask);
    }

    static public StringBuilder appendString(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public InputHandler getOwner(InputConfirmClickListener self){
        return self.owner;
    }

    static public Menu getMenu(InputHandler owner){
        return owner.menu;
    }

    static public String getPreferenceKey(Menu menu){
        return menu.preferenceKey;
    }

    static public StringBuilder appendPreferenceKey(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public String decodeHeader(int start, int end, int mask){
        return decode(start,end,mask);
    }

    static public StringBuilder appendHeader(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public StringBuilder appendValue(StringBuilder builder, int value){
        return builder.append(value);
    }

    static public String decodeFooter(int start, int end, int mask){
        return decode(start,end,mask);
    }

    static public StringBuilder appendFooter(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public String buildHtml(StringBuilder builder){
        return builder.toString();
    }

    static public Spanned toHtml(String html){
        return Html.fromHtml(html);
    }

    static public void setButtonText(Button button,CharSequence charSequence){
        button.setText(charSequence);
    }

    static public void savePreference(String key, int index, int value){
        Preferences.saveInt(key,index,value);
    }

    static public InputHandler getOwnerForSave(InputConfirmClickListener self){
        return self.owner;
    }

    /**
     * Returns owner.label, not menu.preferenceKey; onClick uses this label as the key passed to
     * saveInt.
     */
    static public String getPreferenceKeyForSave(InputHandler owner){
        return owner.label;
    }

    static public EditText getEditText(InputConfirmClickListener self){
        return self.editText;
    }

    static public void setFocusable(EditText editText, boolean focusable){
        editText.setFocusable(focusable);
    }

    static public EditText getEditTextForText(InputConfirmClickListener self){
        return self.editText;
    }

    static public Editable getEditable(EditText editText){
        return editText.getText();
    }

    static public String toStringValue(Object value){
        return value.toString();
    }

    static public boolean isEmpty(CharSequence charSequence){
        return TextUtils.isEmpty(charSequence);
    }

    static public String decodeEmptyMessage(int start, int end, int mask){
        return decode(start,end,mask);
    }

    static public EditText getEditTextForParse(InputConfirmClickListener self){
        return self.editText;
    }

    static public Editable getEditableForParse(EditText editText){
        return editText.getText();
    }

    static public String toStringForParse(Object value){
        return value.toString();
    }

    static public int parseInt(String string){
        return Integer.parseInt(string);
    }

    static public InputHandler getOwnerForLimit(InputConfirmClickListener self){
        return self.owner;
    }

    static public InputHandler getOwnerForDefault(InputConfirmClickListener self){
        return self.owner;
    }

    static public InputHandler getOwnerForButton(InputConfirmClickListener self){
        return self.owner;
    }

    static public Button getButton(InputHandler owner){
        return owner.button;
    }

    static public StringBuilder newStringBuilder(){
        return new StringBuilder();
    }

    static public InputHandler getOwnerForLabel(InputConfirmClickListener self){
        return self.owner;
    }

    static public String getLabel(InputHandler owner){
        return owner.label;
    }

    static public StringBuilder appendLabel(StringBuilder builder, String value){
        return builder.append(value);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        int value;
        try {
            // The non-empty branch below calls getText() again instead of reusing valueText.
            String valueText = toStringValue(getEditable(getEditText(this)));
            if (isEmpty(valueText)){
                valueText = decodeEmptyMessage(0,1,-31584);
            } else {
                valueText = toStringForParse(getEditableForParse(getEditTextForParse(this)));
            }

            // Throws NumberFormatException for non-digits or values outside int range, such as
            // "12a" or "99999999999", which sends control to the catch block.
            value = parseInt(valueText);

            // A maxValue of 0 means no cap. With maxValue 50, input 80 becomes 50 and input 50
            // stays 50; negative input is never raised.
            if (getOwnerForLimit(this).maxValue != 0){
                if (value >= getOwnerForLimit(this).maxValue) {
                    value = getOwnerForLimit(this).maxValue;
                }
            }
        } catch (NumberFormatException e){
            // Unparseable input takes maxValue when a cap is set, so "abc" with maxValue 50 stores
            // 50.
            if (getOwnerForDefault(this).maxValue != 0){
                value = getOwnerForDefault(this).maxValue;
            } else {
                value = 2147483640; // fallback when the input cannot be parsed
            }
        }

        // The caption is the label, the title text, menu.preferenceKey, the header text, the value
        // and the footer text concatenated in that order, then parsed by Html.fromHtml into a
        // Spanned for the button.
        setButtonText(getButton(getOwnerForButton(this)),
                toHtml(buildHtml(appendFooter(appendValue(
                        appendHeader(appendPreferenceKey(appendString(
                                appendLabel(
                                newStringBuilder(),getLabel(getOwnerForLabel(this))),
                        decodeTitle(1,16,-31228)
                        ),getPreferenceKey(getMenu(getOwner(this)))), decodeHeader(16,18,-26518)
                        ), value
                ), decodeFooter(18,25,-16473)))));
        // Runs after the caption update, so the stored value is the same capped or fallback number
        // that the button shows.
        savePreference(getPreferenceKeyForSave(getOwnerForSave(this)),
                getOwnerForSave(this).index,
                value);

        // Leaves the field unable to take focus after confirming; nothing in this method turns it
        // back on.
        setFocusable(getEditTextForText(this),false);


    }
}
