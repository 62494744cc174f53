/*
 * Drives a Menu end to end under Robolectric and prints each state instead of asserting it. It
 * attaches the menu to an activity window, opens the panel with the icon, enters a number through
 * an InputHandler dialog, and closes the panel again. The main looper is idled after the menu is
 * created and after the dialog is confirmed, so posted work has run before the result is printed.
 * The layouts printed here are the same Menu fields that MenuTest asserts on.
 */
package com.sollenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Example: a floating menu in an activity, expanded and collapsed with its own buttons, and a
 * number entered through an InputHandler dialog. Run: mvn -B -q test -Dtest=MenuExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MenuExample {
    /**
     * Set in run before show is first called, since show reads its layouts.
     */
    Menu menu;

    /**
     * Prints "shown" only for VISIBLE, so GONE or INVISIBLE both print as hidden.
     */
    void show(String step) {
        System.out.println(step + ": icon " + (menu.collapsedLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", panel " + (menu.expandedLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new Menu(activity, "example_menu");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("menu in window: " + menu.rootFrame.isAttachedToWindow());
        show("start");

        // A number button in the panel, opening the input dialog.
        Button coins = new Button(activity);
        // Label Coins and index 1 give the preference key 1_Coins read below, and 9999 is the cap
        // on the value entered.
        InputHandler input = new InputHandler(menu, coins, "Coins", 1, 9999);
        coins.setOnClickListener(input);
        ((ViewGroup) menu.primaryContent).addView(coins);

        ((ViewGroup) menu.collapsedLayout).getChildAt(0).performClick();
        // The click just above went to the first child of collapsedLayout, the icon, so the panel
        // should now show and the icon be hidden.
        show("icon clicked");

        coins.performClick();
        // Clicking coins makes the InputHandler show its dialog, fetched here as the latest dialog
        // Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("input dialog showing: " + dialog.isShowing());
        input.editText.setText("250");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 250 is below the 9999 cap, so 250 should be stored under 1_Coins; -1 would mean nothing
        // was saved.
        System.out.println("entered 250, saved: "
                + activity.getSharedPreferences("example_menu", 0).getInt("1_Coins", -1));

        ((ViewGroup) ((ViewGroup) menu.expandedLayout).getChildAt(1)).getChildAt(0).performClick();
        // The click just above went to the first button in the second child of expandedLayout,
        // which MenuTest shows is the close button.
        show("close clicked");
        // MenuTest shows that a FINISH request makes the menu's poller post FINISH to
        // menu.handler, which takes the menu out of the window once the looper runs.
        menu.request = Menu.FINISH;
    }
}
