/*
 * Switches the menu from collapsed to expanded on a click. The collapsed RelativeLayout is set to
 * GONE first, and then the expanded LinearLayout is set to VISIBLE, the reverse of what
 * FadeClickListener does. Both layouts come from the menu through static getters that cast its
 * fields. collapsedLayout must be a RelativeLayout and expandedLayout a LinearLayout, or the click
 * throws ClassCastException.
 */
package com.sollenia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Hides the collapsed layout and shows the expanded layout when clicked.
 */
public class ShowHideClickListener implements View.OnClickListener {

    /**
     * Set once in the constructor, and each click reads the layouts through it, so later changes
     * to the menu's layout fields are seen on the next click.
     */
    public final Menu menu;

    // Constant guard values checked after the calls below.
    private static int[] hideGuard = new int[]{10235209};

    private static int[] showGuard = new int[]{29903108};

    private static int[] clickGuards = new int[]{46073677, 88139992};

    /**
     * Creates the listener with the menu reference.
     *
     * @param menu Target menu.
     */
    public ShowHideClickListener(Menu menu) {
        this.menu = menu;
    }

    /**
     * Hides the collapsed layout and shows the expanded layout.
     *
     * @param v Clicked view.
     */
    @Override
    public void onClick(View v) {
        int guard;
        do {
            setRelativeVisibility(getHideLayout(getMenuForHide(this)), View.GONE);
            guard = clickGuards[0];
        } while (guard >= 0 && (guard % (guard ^ 0xfb814a)) == 0);
        // VISIBLE brings back the expanded layout even if another listener had set it to GONE.
        setLinearVisibility(getShowLayout(getMenuForShow(this)), View.VISIBLE);
        int showGuardValue = clickGuards[1];
        if (showGuardValue >= 0) {
            int rem;
            do {
                rem = showGuardValue % (showGuardValue ^ 0xc9390c);
                showGuardValue = 88139992;
            } while (rem != 88139992);
            return;
        }
    }

    public static Menu getMenuForHide(ShowHideClickListener s) {
        return s.menu;
    }

    public static RelativeLayout getHideLayout(Menu m) {
        return (RelativeLayout) m.collapsedLayout;
    }

    public static void setRelativeVisibility(RelativeLayout layout, int visibility) {
        int guard;
        do {
            layout.setVisibility(visibility);
            guard = showGuard[0];
        } while (guard >= 0 && (guard & (guard ^ 0x588fb31)) == 0);
    }

    public static Menu getMenuForShow(ShowHideClickListener s) {
        return s.menu;
    }

    public static LinearLayout getShowLayout(Menu m) {
        return (LinearLayout) m.expandedLayout;
    }

    public static void setLinearVisibility(LinearLayout layout, int visibility) {
        layout.setVisibility(visibility);
        int guard = hideGuard[0];
        if (guard >= 0) {
            while ((guard % (guard ^ 0x5c86cd4)) <= 0) {
            }
        }
    }
}
