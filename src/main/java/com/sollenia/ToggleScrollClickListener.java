/*
 * Swaps which of two LinearLayouts sits inside the menu's ScrollView, using the toggled flag to
 * choose the direction. When a click sets toggled to true, primaryContent is removed,
 * secondaryContent is added and the view scrolls to the top. When a click sets toggled back to
 * false, secondaryContent is removed and primaryContent is added again. The first click therefore
 * expects primaryContent to be the scroll view's child. An IllegalStateException from any step
 * inside the try is caught and dropped, and the click then ends.
 */
package com.sollenia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Swaps the content shown in the menu's scroll view on each click.
 */
public class ToggleScrollClickListener implements View.OnClickListener {

    public final Menu menu;

    /**
     * Starts false, so the first click takes the branch that shows the secondary content. The flag
     * belongs to this listener, not to the menu.
     */
    public boolean toggled;

    // Constant guard values checked after the calls below.
    private static int[] addGuard = new int[]{97926810};

    private static int[] toggleGuards = new int[]{64464862, 81839718, 57450042, 7607751, 30443326};

    private static int[] removeGuard = new int[]{79973085};

    private static int[] scrollPosGuard = new int[]{52016499};

    private static int[] appendGuard = new int[]{39176961};

    private static int[] scrollGuard = new int[]{94018550};

    /**
     * Creates the listener with the menu reference.
     *
     * @param menu Target menu.
     */
    public ToggleScrollClickListener(Menu menu) {
        this.menu = menu;
    }

    /**
     * Replaces the primary content with the secondary content and scrolls to the top, or swaps back.
     *
     * @param v Clicked view.
     */
    @Override
    public void onClick(View v) {
        try {
            while (true) {
                // The flag is flipped before any view changes, so if a later call throws and is
                // caught, toggled no longer matches what the scroll view shows.
                toggled = toggled ? false : true;
                if (toggled) {
                    Menu mRemove = getMenuForCheckRemove(this);
                    // Removing comes first because ScrollView accepts only one direct child, and
                    // its addView throws IllegalStateException when it already has one.
                    removeLayoutFromScroll(getScrollViewForCheck(mRemove), getLayoutForRemove(mRemove));
                    int guard = toggleGuards[0];
                    if (guard >= 0 && (guard % (guard ^ 0x256cd73)) == 0) {
                        continue;
                    }
                    Menu mAppend = getMenuForAppend(this);
                    appendViewToScroll(getScrollViewForAppend(mAppend), getAppendLayout(mAppend));
                    int mask = toggleGuards[1];
                    if (mask >= 0) {
                        int masked;
                        do {
                            masked = mask & (mask ^ 0x4f2e114);
                            mask = 1634;
                        } while (masked != 1634);
                    }
                    // Only the switch to the secondary content scrolls to 0,0; the switch back
                    // makes no scrollTo call.
                    scrollToPosition(getScrollViewForScroll(getMenuForScroll(this)), 0, 0);
                    int scrollGuardValue = toggleGuards[2];
                    if (scrollGuardValue >= 0) {
                        while ((scrollGuardValue % (scrollGuardValue ^ 0x5ddc71a)) <= 0) {
                        }
                    }
                    return;
                }
                Menu mRemove = getMenuForRemove(this);
                // After this removal the scroll view has no child until primaryContent is added
                // below.
                removeViewFromScroll(getScrollViewForRemove(mRemove), getContentLayout(mRemove));
                int guard = toggleGuards[3];
                if (guard < 0 || (guard & (guard ^ 0xd9a6c4)) != 0) {
                    break;
                }
            }
            Menu mAdd = getMenuForAdd(this);
            // addView also throws IllegalStateException if primaryContent already has a parent.
            // The catch drops that exception, and the scroll view stays empty.
            addViewToScroll(getScrollViewForAdd(mAdd), getAddLayout(mAdd));
            int guard = toggleGuards[4];
            if (guard >= 0) {
                int rem = guard % (guard ^ 0x9e81ab);
            }
            return;
        } catch (IllegalStateException ignored) {
        }
    }

    public static Menu getMenuForRemove(ToggleScrollClickListener t) {
        return t.menu;
    }

    public static ScrollView getScrollViewForRemove(Menu m) {
        return (ScrollView) m.scrollView;
    }

    public static LinearLayout getContentLayout(Menu m) {
        return (LinearLayout) m.secondaryContent;
    }

    public static void removeViewFromScroll(ScrollView s, View v) {
        int guard;
        do {
            s.removeView(v);
            guard = removeGuard[0];
        } while (guard >= 0 && (guard % (guard ^ 0x4192938)) == 0);
    }

    public static Menu getMenuForAdd(ToggleScrollClickListener t) {
        return t.menu;
    }

    public static ScrollView getScrollViewForAdd(Menu m) {
        return (ScrollView) m.scrollView;
    }

    public static LinearLayout getAddLayout(Menu m) {
        // The cast throws ClassCastException if primaryContent holds another view type, and the
        // catch in onClick, which handles only IllegalStateException, does not stop it.
        return (LinearLayout) m.primaryContent;
    }

    public static void addViewToScroll(ScrollView s, View v) {
        s.addView(v);
        int guard = addGuard[0];
        if (guard >= 0) {
            int masked;
            do {
                masked = guard & (guard ^ 0x50535c4);
                guard = 13765146;
            } while (masked != 13765146);
            return;
        }
    }

    public static Menu getMenuForAppend(ToggleScrollClickListener t) {
        return t.menu;
    }

    public static ScrollView getScrollViewForAppend(Menu m) {
        return (ScrollView) m.scrollView;
    }

    public static LinearLayout getAppendLayout(Menu m) {
        return (LinearLayout) m.secondaryContent;
    }

    public static void appendViewToScroll(ScrollView s, View v) {
        int guard;
        do {
            s.addView(v);
            guard = appendGuard[0];
        } while (guard >= 0 && (guard % (guard ^ 0x165ebc3)) == 0);
    }

    public static Menu getMenuForScroll(ToggleScrollClickListener t) {
        return t.menu;
    }

    public static ScrollView getScrollViewForScroll(Menu m) {
        return (ScrollView) m.scrollView;
    }

    public static void scrollToPosition(ScrollView s, int x, int y) {
        s.scrollTo(x, y);
        int guard = scrollPosGuard[0];
        if (guard >= 0) {
            int rem;
            do {
                rem = guard % (guard ^ 0x124ad10);
                guard = 14458128;
            } while (rem != 14458128);
            return;
        }
    }

    public static Menu getMenuForCheckRemove(ToggleScrollClickListener t) {
        return t.menu;
    }

    public static ScrollView getScrollViewForCheck(Menu m) {
        return (ScrollView) m.scrollView;
    }

    public static LinearLayout getLayoutForRemove(Menu m) {
        return (LinearLayout) m.primaryContent;
    }

    public static void removeLayoutFromScroll(ScrollView s, View v) {
        s.removeView(v);
        int guard = scrollGuard[0];
        if (guard >= 0 && (guard % (guard ^ 0xf49b86)) == 2923398) {
        }
    }
}
