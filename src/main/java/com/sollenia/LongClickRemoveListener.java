package com.sollenia;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * On a long click shows a toast, removes the menu layout from its frame and the frame from the window.
 */
public class LongClickRemoveListener implements View.OnLongClickListener {

    // Constant guard values checked after the calls below.
    private static int[] frameGuards = new int[]{38662671, 54524903};

    private static int[] longClickGuard = new int[]{67007954};

    private static int[] removeGuard = new int[]{22705085};

    /**
     * Encoded characters, one per output char; decodeString(0, 11, ...) reads all 11 entries.
     */
    private static short[] strings = {-580, -620, -609, -636, -559, -614, -616, -611, -611, -620, -619};

    public final Menu menu;

    /**
     * Creates the long-click listener with the target menu.
     *
     * @param menu Menu instance.
     */
    public LongClickRemoveListener(Menu menu) {
        this.menu = menu;
    }

    /**
     * Shows a toast, removes the menu layout from the frame, and removes the frame from the window.
     *
     * @param v Clicked view.
     * @return False, so the long click is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        // The toast is its own window, so it still shows after the menu frame is removed below.
        showToast(makeToast(getContext(v), decodeString(0, 11, -527), Toast.LENGTH_LONG));
        int toastGuardValue = frameGuards[0];
        if (toastGuardValue >= 0) {
            int rem;
            do {
                rem = toastGuardValue % (toastGuardValue ^ 0x32a3a1b);
                toastGuardValue = 15084027;
            } while (rem != 15084027);
        }
        Menu mRemove = getMenuForLongClick(this);
        // Detaches menuLayout from rootFrame before the frame leaves the window. rootFrame must be
        // a FrameLayout and menuLayout a RelativeLayout.
        removeViewFromFrame(getFrameLayoutForRemove(mRemove), getRelativeLayout(mRemove));
        int removeGuardValue = frameGuards[1];
        if (removeGuardValue >= 0) {
            while ((removeGuardValue % (removeGuardValue ^ 0x56b7188)) <= 0) {
            }
        }
        Menu mWindow = getMenuForRemoveView(this);
        // WindowManager.removeView throws IllegalArgumentException if the frame is not attached to
        // this window manager, so this can succeed only once per addView of the frame.
        getWindowManager(mWindow).removeView(getFrameLayout(mWindow));
        return false;
    }

    // Decodes a slice of the XOR-encoded string table.
    private static String decrypt(int start, int end, int keyAdd) {
        // The output length is end - start; end < start throws NegativeArraySizeException, and end
        // past the table throws ArrayIndexOutOfBoundsException.
        char[] ca = new char[end - start];
        for (int i = 0; i < ca.length; i++) {
            // The cast to char keeps the low 16 bits of the sign-extended short XOR key.
            ca[i] = (char) (strings[start + i] ^ keyAdd);
        }
        return toStringFromChars(ca);
    }

    public static FrameLayout getFrameLayout(Menu m) {
        return (FrameLayout) m.rootFrame;
    }

    public static String toStringFromChars(char[] ca) {
        return new String(ca);
    }

    public static Context getContext(View v) {
        return v.getContext();
    }

    public static String decodeString(int start, int end, int key) {
        return decrypt(start, end, key);
    }

    public static Toast makeToast(Context c, CharSequence t, int duration) {
        return Toast.makeText(c, t, duration);
    }

    public static void showToast(Toast t) {
        t.show();
        int guard = longClickGuard[0];
        if (guard >= 0) {
            while ((guard & (guard ^ 0x242cd3b)) <= 0) {
            }
        }
    }

    public static Menu getMenuForLongClick(LongClickRemoveListener l) {
        return l.menu;
    }

    public static FrameLayout getFrameLayoutForRemove(Menu m) {
        return (FrameLayout) m.rootFrame;
    }

    public static RelativeLayout getRelativeLayout(Menu m) {
        return (RelativeLayout) m.menuLayout;
    }

    public static void removeViewFromFrame(FrameLayout f, View v) {
        f.removeView(v);
        int guard = removeGuard[0];
    }

    public static Menu getMenuForRemoveView(LongClickRemoveListener l) {
        return l.menu;
    }

    public static WindowManager getWindowManager(Menu m) {
        return m.windowManager;
    }
}
