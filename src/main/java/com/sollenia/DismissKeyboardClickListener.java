/*
 * Dialog click handler that toggles the on-screen keyboard. onClick follows the owning
 * InputHandler to its Menu's Context, fetches a system service whose name is decoded from
 * encodedChars, casts it to InputMethodManager and toggles soft input. Each static getter only
 * unwraps one field, so the chain needs owner, owner.menu and menu.context to be non-null.
 */
package com.sollenia;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

public class DismissKeyboardClickListener implements DialogInterface.OnClickListener {
    public final InputHandler owner;

    public DismissKeyboardClickListener(InputHandler owner) {
        this.owner = owner;
    }

    static private short[] encodedChars = {-31630, -31627, -31637, -31634, -31633, -31676, -31626, -31618, -31633, -31629, -31628, -31617, };

    /**
     * Returns end-start chars, each being encodedChars[start+i] XORed with xor and cut to a char;
     * onClick reads indices 0 to 11, the whole array.
     */
    static private String decode(int start, int end,int xor){
        char[] chars = new char[end-start];
        for (int i = 0; i < end - start;i++){
            chars[i]=(char)(encodedChars[start+i]^ xor);
        }
        return new String(chars);
    }

    static public InputHandler getOwner(DismissKeyboardClickListener self){
        return self.owner;
    }

    static public Menu getMenu(InputHandler inputHandler){
        return inputHandler.menu;
    }

    static public Context getContext(Menu menu){
        return menu.context;
    }

    static public String decodeServiceName(int start, int end, int xor){
        return decode(start,end,xor);
    }

    static public Object getSystemService(Context context, String service){
        return context.getSystemService(service);
    }

    static public void hideSoftInput(InputMethodManager inputMethodManager, int input, int item){
        inputMethodManager.toggleSoftInput(input,item);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        InputMethodManager input = (InputMethodManager) getSystemService(getContext(getMenu(getOwner(this))),
                decodeServiceName(0,12,-31717));
        // toggleSoftInput flips the keyboard's state rather than forcing it hidden; the clicked
        // button index i is ignored.
        hideSoftInput(input,InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }
}
