/*
 * Button click handler that flips a boolean setting between two looks. Each click saves the
 * current enabled flag through Preferences.saveBoolean under label and index. It then switches
 * either to the off look (label plus one decoded suffix, menu.defaultTextColor and
 * menu.defaultColor) or to the on look (label plus the other suffix, menu.textColor and
 * menu.backgroundColor), and inverts enabled. The static helpers each read one field or make one
 * call, and several are exact duplicates under different names.
 */
package com.sollenia;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

public class ToggleClickListener implements View.OnClickListener {
    public final Menu menu;
    /**
     * Starting state that the constructor copies into enabled; it is not read again in this class.
     */
    public final boolean initial;

    public final String label;
    public final int index;
    public final Button button;

    /**
     * Mutable state that each click inverts; it matches the look set by the last click, or initial
     * before the first click.
     */
    public boolean enabled;


    public ToggleClickListener(Menu menu, boolean initial, String label, int index, Button button) {
        this.menu = menu;
        this.initial = initial;
        this.label = label;
        this.index = index;
        this.button = button;
        this.enabled = initial;
    }


    /**
     * Two XOR-encoded suffixes: indices 0 to 3 for the off caption and 4 to 7 for the on caption,
     * each decoded with its own key.
     */
    static private short[] encodedChars = {-25848, -25838, -15770, -500, -29378, -29404, -9011, -9011, };

    /**
     * Builds end-start chars, each being encodedChars[start+i] XORed with xor; ranges past the
     * eight entries throw.
     */
    static private String decode(int start, int end,int xor){
        char[] chars = new char[end-start];

        for (int i = 0; i<end - start;i++){
            chars[i]=(char)(encodedChars[start+i]^ xor);
        }

        return new String(chars);
    }

    static public String decodeLabelPrefix(int start, int end,int xor){
        return decode(start,end,xor);
    }

    static public String getPreferenceKey(ToggleClickListener self){
        return self.label;
    }

    /**
     * The label serves as the key and index as the slot, the same pattern the other listeners use
     * with saveInt.
     */
    static public void savePreference(String key, int index, boolean value){
        Preferences.saveBoolean(key,index,value);
    }

    static public Button getButton(ToggleClickListener self){
        return self.button;
    }

    static public StringBuilder newStringBuilder(){
        return new StringBuilder();
    }

    static public String getLabel(ToggleClickListener self){
        return self.label;
    }

    static public StringBuilder appendLabel(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public StringBuilder appendLabelPrefix(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public StringBuilder appendString(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public String decodeLabelSuffix(int start,int end, int xor){
        return decode(start,end,xor);
    }

    static public String buildSuffix(StringBuilder builder){
        return builder.toString();
    }

    static public Spanned toHtmlSuffix(String html){
        return Html.fromHtml(html);
    }

    static public void setSuffixButtonText(Button button, CharSequence text){
        button.setText(text);
    }

    static public Button getColorButton(ToggleClickListener self){
        return self.button;
    }

    static public  Menu getColorMenu(ToggleClickListener self){
        return self.menu;
    }

    static public void setColorButtonTextColor(Button button, int color){
        button.setTextColor(color);
    }

    static public void setColorButtonBackground(Button button, int color){
        button.setBackgroundColor(color);
    }

    static public StringBuilder newSaveBuilder(){
        return new StringBuilder();
    }

    static public String getSaveLabel(ToggleClickListener self){
        return self.label;
    }

    static public StringBuilder appendSaveLabel(StringBuilder builder, String value){
        return builder.append(value);
    }

    static public Button getBackgroundButton(ToggleClickListener self){
        return self.button;
    }

    static public Menu getBackgroundMenu(ToggleClickListener self){
        return self.menu;
    }

    static public void setButtonBackground(Button button,int color){
        button.setBackgroundColor(color);
    }

    static public Button getButtonText(ToggleClickListener self){
        return self.button;

    }

    static public String buildString(StringBuilder builder){
        return builder.toString();
    }

    static public Spanned toHtml(String html){
        return Html.fromHtml(html);
    }

    static public void setButtonText(Button button, CharSequence text){
        button.setText(text);
    }

    static public Button getButtonTextColor(ToggleClickListener self){
        return self.button;
    }

    static public Menu getMenuTextColor(ToggleClickListener self){
        return self.menu;
    }

    static public void setButtonTextColor(Button button,int color){
        button.setTextColor(color);
    }

    static public Button getBackgroundDefault(ToggleClickListener self){
        return self.button;
    }

    static public Menu getColorDefault(ToggleClickListener self){
        return self.menu;
    }


    /**
     * The saved value is the state before the flip: with enabled true, a click stores true and
     * then shows the off look with enabled set to false.
     */
    @Override
    public void onClick(View v) {

        // Persist the current state, then flip the button's look and state.
        savePreference(getPreferenceKey(this),
                index,
                this.enabled);
        // When enabled, switch to the off look using the first suffix and the menu's default
        // colors.
        if (this.enabled){
            setSuffixButtonText(getButton(this),
                    toHtmlSuffix(buildSuffix(appendLabelPrefix(
                            appendSaveLabel(newSaveBuilder(),getSaveLabel(this)),
                            decodeLabelPrefix(0,4,-25806)
                    ))));

            setColorButtonTextColor(getColorButton(this),
                    getColorMenu(this).defaultTextColor);

            setColorButtonBackground(getBackgroundDefault(this),
                    getColorDefault(this).defaultColor);
            // The return keeps the on-look code below from running and undoing this change.
            this.enabled = false;
            return;
        }

        // When disabled, switch to the on look using the second suffix, menu.textColor and
        // menu.backgroundColor.
        setButtonText(getButtonText(this),
                toHtml(buildString(appendString(
                        appendLabel(newStringBuilder(),getLabel(this)),
                        decodeLabelSuffix(4,8,-29436)
                ))));

        setButtonTextColor(getButtonTextColor(this),
                getMenuTextColor(this).textColor);

        setButtonBackground(getBackgroundButton(this),
                getBackgroundMenu(this).backgroundColor);

        // Set last, after the text and both colors have been applied.
        this.enabled = true;
    }

}
