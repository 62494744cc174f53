/*
 * Focus listener that shows or hides the soft keyboard as a view gains or loses focus. Each focus
 * change resolves the Context through owner.menu.context, decodes the service name from
 * encodedChars and casts the result to InputMethodManager. The show and hide helpers both just
 * call toggleSoftInput and differ only in the flags onFocusChange passes them.
 */
package com.sollenia;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class FocusKeyboardListener implements View.OnFocusChangeListener{
    public final InputHandler owner;

    public FocusKeyboardListener(InputHandler owner) {
        this.owner = owner;
    }

    static private short[] encodedChars={-14146, -14151, -14169, -14174, -14173, -14200, -14150, -14158, -14173, -14145, -14152, -14157, };

    /**
     * Uses the same XOR scheme as the dialog listener but with its own table and key; start and
     * end must stay within the twelve entries or indexing throws.
     */
    static private String decode(int start, int end,int xor){
        char[] chars = new char[end-start];
        for (int i = 0; i < end - start; i++){
            chars[i] = (char) (encodedChars[start+i] ^ xor);
        }
        return new String(chars);
    }

    static public InputHandler getOwner(FocusKeyboardListener self){
        return self.owner;
    }

    static public Menu getMenu(InputHandler owner){
        return owner.menu;
    }

    static public Context getContext(Menu menu){
        return menu.context;
    }

    static public String decodeServiceName(int start, int end,int xor){
        return decode(start,end,xor);
    }

    static public Object getSystemService(Context context, String name){
        return context.getSystemService(name);
    }

    static public void showSoftInput(InputMethodManager input, int flag, int hideFlag){
        input.toggleSoftInput(flag,hideFlag);
    }

    static public void hideSoftInput(InputMethodManager input, int flag, int hideFlag){
        input.toggleSoftInput(flag,hideFlag);
    }

    @Override
    public void onFocusChange(View view, boolean has) {
        InputMethodManager input = (InputMethodManager) getSystemService(getContext(getMenu(getOwner(this))),
                decodeServiceName(0,12,-14121));

        // Gaining focus passes SHOW_FORCED with HIDE_IMPLICIT_ONLY, and losing focus passes
        // SHOW_IMPLICIT with no hide flag; because toggleSoftInput toggles, the outcome also
        // depends on whether the keyboard is already showing.
        if (has){
            showSoftInput(input,InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            hideSoftInput(input,InputMethodManager.SHOW_IMPLICIT,0);
        }
    }
}
