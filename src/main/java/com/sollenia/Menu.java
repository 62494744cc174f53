package com.sollenia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * The floating menu: a collapsed icon and an expanded panel in a WindowManager overlay. The panel
 * holds a scroll view showing primaryContent (or secondaryContent, see ToggleScrollClickListener)
 * and a row of buttons. The app that embeds it adds its own views to the two content areas.
 */
public class Menu {
    public static final int FINISH = 64443;
    public static final int RETRY = 64444;
    public static final int UPDATE = 64439;

    public final Context context;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams params;
    public View rootFrame, menuLayout, collapsedLayout, expandedLayout, scrollView;
    public View primaryContent, secondaryContent;

    public float collapsedAlpha = 0.8f;
    /** Name of the SharedPreferences file that Preferences writes to. */
    public String preferenceKey;
    /** Colours of a switched-on button (textColor, backgroundColor), a switched-off one and spinner text. */
    public int textColor = Color.WHITE, backgroundColor = Color.rgb(0, 128, 0);
    public int defaultTextColor = Color.WHITE, defaultColor = Color.DKGRAY;
    public int spinnerTextColor = Color.WHITE;

    public volatile boolean prepared;
    /** FINISH, RETRY or UPDATE when the embedding app wants the poller to report it; 0 otherwise. */
    public volatile int request;
    /** The request taken by the poller's last pollState. */
    public volatile int polled;

    /** Receives the one message each MenuPoller sends before it ends. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FINISH) {
                windowManager.removeView(rootFrame);
                return;
            }
            if (msg.what == UPDATE) {
                windowManager.updateViewLayout(rootFrame, params);
            }
            // The poller ended with its message; retry and update keep the menu polling.
            new MenuPoller(Menu.this).start();
        }
    };

    public Menu(Context context, String preferenceKey) {
        this.context = context;
        this.preferenceKey = preferenceKey;
        Preferences.preferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        FrameLayout frame = new FrameLayout(context);
        RelativeLayout layout = new RelativeLayout(context);
        frame.addView(layout);

        RelativeLayout collapsed = new RelativeLayout(context);
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_menu_manage);
        collapsed.addView(icon);
        collapsed.setAlpha(collapsedAlpha);
        layout.addView(collapsed);

        LinearLayout expanded = new LinearLayout(context);
        expanded.setOrientation(LinearLayout.VERTICAL);
        expanded.setBackgroundColor(Color.argb(220, 30, 30, 30));
        expanded.setVisibility(View.GONE);
        layout.addView(expanded);

        ScrollView scroll = new ScrollView(context);
        LinearLayout primary = new LinearLayout(context);
        primary.setOrientation(LinearLayout.VERTICAL);
        LinearLayout secondary = new LinearLayout(context);
        secondary.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(primary);
        expanded.addView(scroll);

        LinearLayout buttons = new LinearLayout(context);
        ImageButton close = button(buttons, android.R.drawable.ic_menu_close_clear_cancel);
        ImageButton hide = button(buttons, android.R.drawable.ic_menu_view);
        ImageButton more = button(buttons, android.R.drawable.ic_menu_more);
        expanded.addView(buttons);

        rootFrame = frame;
        menuLayout = layout;
        collapsedLayout = collapsed;
        expandedLayout = expanded;
        scrollView = scroll;
        primaryContent = primary;
        secondaryContent = secondary;

        icon.setOnClickListener(new ShowHideClickListener(this));
        icon.setOnLongClickListener(new LongClickRemoveListener(this));
        close.setOnClickListener(new FadeClickListener(this));
        hide.setOnClickListener(new ToastClickListener(this));
        more.setOnClickListener(new ToggleScrollClickListener(this));

        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(frame, params);
        new MenuPoller(this).start();
    }

    private ImageButton button(LinearLayout row, int icon) {
        ImageButton b = new ImageButton(context);
        b.setImageResource(icon);
        row.addView(b);
        return b;
    }

    /** Nothing has to be loaded before polling; MenuPoller calls this once on its own thread. */
    public void prepare() {
        prepared = true;
    }

    /** Takes the pending request, so the poller's three checks in one round see the same one. */
    public static boolean pollState(Menu m) {
        m.polled = m.request;
        m.request = 0;
        return m.polled != 0;
    }

    public boolean finishRequested() {
        return polled == FINISH;
    }

    /** Whether the poller should report a retry. */
    public boolean retryRequested() {
        return polled == RETRY;
    }

    public static boolean updateRequested(Menu m) {
        return m.polled == UPDATE;
    }
}
