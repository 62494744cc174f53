/*
 * Handles a click by collapsing the menu so that nothing of it stays visible, and then shows a
 * toast. The collapsed RelativeLayout is made VISIBLE but given alpha 0, and the expanded
 * LinearLayout is set to GONE. A long toast then shows text decoded from the strings table. The
 * layouts come from the menu through static getters that cast its fields, and the toast uses the
 * clicked view's Context. Unlike FadeClickListener, this class does not read the alpha from the
 * menu; it always sets 0.
 */
package com.sollenia;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Makes the collapsed layout transparent, hides the expanded layout and shows a toast when clicked.
 */
public class ToastClickListener implements View.OnClickListener {

    // Constant guard values checked after the calls below.
    private static int[] clickGuards = new int[]{65754880, 14398538, 35706731, 41151785};

    private static int[] toastGuard = new int[]{15650868};

    private static int[] alphaGuard = new int[]{28269809};

    private static int[] hideLayoutGuard = new int[]{58454963};

    private static int[] menuGuard = new int[]{92844647};

    /**
     * decrypt XORs each entry of a slice with the given key to get one char, so a wrong slice or
     * key gives a different string and no error.
     */
    private static short[] strings = {1971, -10438, -9827, 4863, 416, 31587, -2858, -10860, 4863, 416, -13534, -1279, -10468, -10368, -6596, -9361, 1971, -10438};

    public final Menu menu;

    /**
     * Creates the toast click listener for the menu instance.
     *
     * @param menu Target menu.
     */
    public ToastClickListener(Menu menu) {
        this.menu = menu;
    }

    /**
     * Shows a toast and updates layout visibility on click.
     *
     * @param view Clicked view.
     */
    @Override
    public void onClick(View view) {
        int guard;
        do {
            RelativeLayout rl = getHideLayout(getMenuForHide(this));
            setRelativeVisibility(rl, View.VISIBLE);
            int showGuardValue = clickGuards[0];
            if (showGuardValue >= 0) {
                int rem;
                do {
                    rem = showGuardValue % (showGuardValue ^ 0x40d7cdc);
                    showGuardValue = 65754880;
                } while (rem != 65754880);
            }
            RelativeLayout nrl = getAlphaLayout(getMenuForAlpha(this));
            // Alpha 0 hides the layout while it stays VISIBLE and keeps its place in the layout.
            setRelativeAlpha(nrl, 0.0F);
            guard = clickGuards[1];
        } while (guard >= 0 && (guard & (guard ^ 0x33bf90a)) == 0);
        LinearLayout ll = getLinearLayout(getMenuForLinear(this));
        setLinearVisibility(ll, View.GONE);
        int toastGuardValue = clickGuards[2];
        // The slice from 0 to 18 covers all 18 entries of strings, which gives an 18-character
        // message.
        showToast(makeToast(getContext(view), decodeString(0, 18, -31633), Toast.LENGTH_LONG));
        int endGuard = clickGuards[3];
        if (endGuard >= 0 && (endGuard % (endGuard ^ 0xd158e)) == 41151785) {
        }
    }

    // Decodes a slice of the XOR-encoded string table.
    private static String decrypt(int start, int end, int keyAdd) {
        // The length is end minus start, so start must not exceed end and end must not exceed
        // strings.length, or the allocation or the index throws.
        char[] ca = new char[end - start];
        for (int i = 0; i < ca.length; i++) {
            // The cast keeps the low 16 bits of the XOR result, so each char comes from the bits
            // of the short entry and the key.
            ca[i] = (char) (strings[start + i] ^ keyAdd);
        }
        return toStringFromChars(ca);
    }

    public static String toStringFromChars(char[] ca) {
        return new String(ca);
    }

    public static Menu getMenuForHide(ToastClickListener t) {
        return t.menu;
    }

    public static RelativeLayout getHideLayout(Menu m) {
        return (RelativeLayout) m.collapsedLayout;
    }

    public static void setRelativeVisibility(RelativeLayout layout, int visibility) {
        layout.setVisibility(visibility);
        int guard = menuGuard[0];
        if (guard >= 0) {
            while ((guard % (guard ^ 0x4895b00)) <= 0) {
            }
        }
    }

    public static Menu getMenuForAlpha(ToastClickListener t) {
        return t.menu;
    }

    public static RelativeLayout getAlphaLayout(Menu m) {
        return (RelativeLayout) m.collapsedLayout;
    }

    public static void setRelativeAlpha(RelativeLayout layout, float alpha) {
        int guard;
        do {
            layout.setAlpha(alpha);
            guard = alphaGuard[0];
        } while (guard >= 0 && (guard % (guard ^ 0x859b0c)) == 0);
    }

    public static Menu getMenuForLinear(ToastClickListener t) {
        return t.menu;
    }

    public static LinearLayout getLinearLayout(Menu m) {
        return (LinearLayout) m.expandedLayout;
    }

    public static void setLinearVisibility(LinearLayout layout, int visibility) {
        int guard;
        do {
            layout.setVisibility(visibility);
            guard = hideLayoutGuard[0];
        } while (guard >= 0 && (guard % (guard ^ 0x4ad5cf7)) == 0);
    }

    public static Context getContext(View v) {
        return v.getContext();
    }

    public static String decodeString(int start, int end, int key) {
        return decrypt(start, end, key);
    }

    public static Toast makeToast(Context c, CharSequence t, int duration) {
        // Toast.makeText needs a thread with a Looper, and onClick runs on the UI thread, which
        // has one.
        return Toast.makeText(c, t, duration);
    }

    public static void showToast(Toast t) {
        t.show();
        int guard = toastGuard[0];
        if (guard >= 0) {
            while ((guard & (guard ^ 0x73e7bc)) <= 0) {
            }
        }
    }

}
