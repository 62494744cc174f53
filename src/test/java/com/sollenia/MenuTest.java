/*
 * Checks Menu and its click handlers under Robolectric, against a real activity and the menu_test
 * preferences file. Each test gets a fresh activity and Menu from setUp, and the main looper is
 * idled first so the menu is in the window before any click. The tests cover expanding and
 * collapsing through the menu's own buttons, toggle state saved as booleans, number input saved as
 * capped ints, and shutdown through a FINISH request.
 */
package com.sollenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MenuTest {
    Activity activity;
    Menu menu;
    /**
     * Opened with the same name that is passed to Menu, so the tests read back what the handlers
     * store.
     */
    SharedPreferences saved;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new Menu(activity, "menu_test");
        saved = activity.getSharedPreferences("menu_test", 0);
        // Runs any work Menu posted when it was created; the poller test relies on rootFrame being
        // attached after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconExpandsAndCloseButtonCollapses() {
        ((ViewGroup) menu.collapsedLayout).getChildAt(0).performClick();
        assertEquals(View.GONE, menu.collapsedLayout.getVisibility());
        assertEquals(View.VISIBLE, menu.expandedLayout.getVisibility());

        // Set before closing to show that the close button gives the icon collapsedAlpha rather
        // than a fixed alpha.
        menu.collapsedAlpha = 0.5f;
        ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.expandedLayout).getChildAt(1);
        buttons.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, menu.collapsedLayout.getVisibility());
        assertEquals(0.5f, menu.collapsedLayout.getAlpha(), 0f);
        assertEquals(View.GONE, menu.expandedLayout.getVisibility());
    }

    @Test
    public void toggleButtonSavesPreviousStateAndSwapsColours() {
        Button button = new Button(activity);
        ((ViewGroup) menu.primaryContent).addView(button);
        button.setOnClickListener(new ToggleClickListener(menu, false, "Speed", 3, button));

        // The listener starts in state false, and after this first click 3_Speed reads false even
        // with a default of true, so the value saved is the state before the click; the button
        // then takes the menu's backgroundColor and textColor.
        button.performClick();
        assertFalse(saved.getBoolean("3_Speed", true));
        assertEquals(menu.backgroundColor, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(menu.textColor, button.getCurrentTextColor());

        // The second click saves true, the state the first click set, and puts the background back
        // to defaultColor.
        button.performClick();
        assertTrue(saved.getBoolean("3_Speed", false));
        assertEquals(menu.defaultColor, ((ColorDrawable) button.getBackground()).getColor());
    }

    /**
     * Opens the handler's dialog by clicking its button, types the text and confirms, then returns
     * the int stored under index_label, or -1 if nothing was stored; it also checks that the edit
     * field is no longer focusable after confirming.
     */
    int enter(InputHandler input, String text) {
        input.button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        input.editText.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.editText.isFocusable());
        return saved.getInt(input.index + "_" + input.label, -1);
    }

    @Test
    public void inputConfirmSavesValueCappedAtMax() {
        // With max 100, 42 is stored as typed and 500 is cut down to 100.
        InputHandler capped = new InputHandler(menu, new Button(activity), "Coins", 2, 100);
        capped.button.setOnClickListener(capped);
        assertEquals(42, enter(capped, "42"));
        assertEquals(100, enter(capped, "500"));

        // With max 0 the value is not cut to 0: 3000000000, beyond Integer.MAX_VALUE of
        // 2147483647, is expected back as 2147483640.
        InputHandler open = new InputHandler(menu, new Button(activity), "Gems", 4, 0);
        open.button.setOnClickListener(open);
        assertEquals(2147483640, enter(open, "3000000000"));
    }

    @Test
    public void pollerSendsFinishAndMenuLeavesWindow() throws InterruptedException {
        assertTrue(menu.rootFrame.isAttachedToWindow());
        // The loop below only sleeps, so the FINISH message must be posted by the menu's poller
        // while it waits, up to 100 tries of 20 ms each, about two seconds.
        menu.request = Menu.FINISH;
        for (int i = 0; i < 100 && !menu.handler.hasMessages(Menu.FINISH); i++) {
            Thread.sleep(20);
        }
        // The main looper is not idled during the wait, so the message stays queued until the idle
        // below runs it and the menu leaves the window.
        assertTrue(menu.handler.hasMessages(Menu.FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.rootFrame.isAttachedToWindow());
    }
}
