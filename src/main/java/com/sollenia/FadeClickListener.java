/*
 * Handles a click by switching the menu back from its expanded view to its collapsed view. The
 * collapsed RelativeLayout is made visible and given the menu's collapsedAlpha, and then the
 * expanded LinearLayout is set to GONE. Each step reaches its view through a chain of static
 * getters, from this listener to its menu field and on to a cast layout. The menu passed to the
 * constructor must therefore hold a RelativeLayout in collapsedLayout and a LinearLayout in
 * expandedLayout. The guard arrays are static constants read after the view calls, and they change
 * no view state.
 */
package com.sollenia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Shows the collapsed layout at the menu's alpha and hides the expanded layout when clicked.
 */
public class FadeClickListener implements View.OnClickListener {

    /**
     * Set once in the constructor and read on every click, so the layouts used are always the ones
     * the menu holds at click time.
     */
    public final Menu menu;

    // Constant guard values checked after the calls below.
    private static int[] clickGuards = new int[]{28916746, 93632185, 82485758};

    private static int[] alphaGuard = new int[]{73302125};

    private static int[] hideGuard = new int[]{80732410};

    private static int[] linearGuard = new int[]{71833765};

    /**
     * Creates the listener with the menu reference.
     *
     * @param menu Target menu.
     */
    public FadeClickListener(Menu menu) {
        this.menu = menu;
    }

    /**
     * Applies the alpha to the collapsed layout and swaps layout visibility on click.
     *
     * @param v Clicked view.
     */
    @Override
    public void onClick(View v) {
        int guard;
        do {
            setRelativeVisibility(getHideLayout(getMenuForHide(this)), View.VISIBLE);
            int hideGuardValue = clickGuards[0];
            Menu m = getMenuForAlpha(this);
            // The alpha is read from the menu on each click, so a new collapsedAlpha takes effect
            // on the next click.
            setRelativeAlpha(getAlphaLayout(m), m.collapsedAlpha);
            int alphaGuardValue = clickGuards[1];
            if (alphaGuardValue >= 0) {
                while ((alphaGuardValue & (alphaGuardValue ^ 0x1cb075f)) <= 0) {
                }
            }
            // GONE, unlike INVISIBLE, frees the expanded layout's space in the parent.
            setLinearVisibility(getLinearLayout(getMenuForLinear(this)), View.GONE);
            guard = clickGuards[2];
        } while (guard >= 0 && (guard % (guard ^ 0x23fbb01)) == 0);
    }

    public static void setRelativeAlpha(RelativeLayout l, float alpha) {
        int guard;
        do {
            l.setAlpha(alpha);
            guard = alphaGuard[0];
        } while (guard >= 0 && (guard % (guard ^ 0x226caec)) == 0);
    }

    public static Menu getMenuForLinear(FadeClickListener f) {
        return f.menu;
    }

    public static LinearLayout getLinearLayout(Menu m) {
        // The cast throws ClassCastException if expandedLayout holds any other view type.
        return (LinearLayout) m.expandedLayout;
    }

    public static void setLinearVisibility(LinearLayout l, int visibility) {
        l.setVisibility(visibility);
        int guard = hideGuard[0];
        if (guard >= 0 && (guard % (guard ^ 0x89e75b)) == 9034073) {
        }
    }

    public static Menu getMenuForHide(FadeClickListener f) {
        return f.menu;
    }

    public static RelativeLayout getHideLayout(Menu m) {
        // Returns the same view as getAlphaLayout, so the visibility and alpha changes both act on
        // collapsedLayout.
        return (RelativeLayout) m.collapsedLayout;
    }

    public static void setRelativeVisibility(RelativeLayout l, int visibility) {
        l.setVisibility(visibility);
        int guard = linearGuard[0];
        if (guard >= 0) {
            while ((guard % (guard ^ 0x3d9953b)) <= 0) {
            }
        }
    }

    public static Menu getMenuForAlpha(FadeClickListener f) {
        return f.menu;
    }

    public static RelativeLayout getAlphaLayout(Menu m) {
        return (RelativeLayout) m.collapsedLayout;
    }
}
