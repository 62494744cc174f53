/*
 * Spinner selection handler that saves the chosen position as an int preference and recolors the
 * spinner's displayed text. The key is the selected item's string form, and the slot is the index
 * given at construction.
 */
package com.sollenia;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener{
    public final Menu menu;
    public final Spinner spinner;

    public final int index;

    public SpinnerSelectionListener(Menu menu, Spinner spinner, int index) {
        this.menu = menu;
        this.spinner = spinner;
        this.index = index;
    }

    static public Spinner getSpinner(SpinnerSelectionListener self){
        return self.spinner;
    }

    static public Object getSelectedItem(Spinner spinner){
        return spinner.getSelectedItem();
    }

    static public String toStringValue(Object value){
        return value.toString();
    }

    static public void savePreference(String key, int index, int value){
        Preferences.saveInt(key,index,value);
    }

    static public View getChildView(AdapterView adapterView,int position){
        return adapterView.getChildAt(position);
    }

    static public Menu getMenu(SpinnerSelectionListener self){
        return self.menu;
    }

    static public void setTextColor(TextView textView,int color){
        textView.setTextColor(color);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        // The key comes from the selected item, so each choice is stored under its own key, with
        // the position as the value.
        savePreference(toStringValue(getSelectedItem(getSpinner(this))),
                index,position);

        // Child 0 is the first visible row; the cast assumes it is a TextView, and getChildAt
        // returns null when there are no children.
        setTextColor( (TextView) getChildView(adapterView,0),
                getMenu(this).spinnerTextColor);
    }

    /**
     * Clearing the selection saves nothing and leaves the colors unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
