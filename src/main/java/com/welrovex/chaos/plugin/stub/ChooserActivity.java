/*
 * Stands in for the system chooser. check recognises chooser intents by their action. onCreate
 * copies the caller's options, result-who and request code into inherited fields. It then takes
 * the target intent, title and initial intents from the extras and passes them to
 * ResolverActivity's onCreate overload. If the target intent or any initial-intent entry is not an
 * Intent, the activity calls the plain onCreate and finishes.
 */
package com.welrovex.chaos.plugin.stub;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

public class ChooserActivity extends ResolverActivity {
    public static final String EXTRA_DATA = "android.intent.extra.virtual.data";
    public static final String EXTRA_WHO = "android.intent.extra.virtual.who";
    public static final String EXTRA_REQUEST_CODE = "android.intent.extra.virtual.request_code";
    public static final String EXTRA_RESULTTO = "chaos|ibinder|resultTo";
    /**
     * Computed once at class load from the action that createChooser sets. check matches it as
     * well as ACTION_CHOOSER.
     */
    public static final String ACTION = Intent.createChooser(new Intent(), "").getAction();

    /**
     * A null intent makes getAction throw, and that is caught and reported as false.
     */
    public static boolean check(Intent intent) {
        try {
            return TextUtils.equals(ACTION, intent.getAction()) ||
                    TextUtils.equals(Intent.ACTION_CHOOSER, intent.getAction());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The ResolverActivity overload is called at the end; every early exit calls the Bundle-only
     * super.onCreate and finishes.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // These are set before any super.onCreate call, so they are already in place when the
        // overload runs.
        mOptions = intent.getParcelableExtra(EXTRA_DATA);
        mResultWho = intent.getStringExtra(EXTRA_WHO);
        mRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);

        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Also covers a missing EXTRA_INTENT, because instanceof is false for null.
        if (!(targetParcelable instanceof Intent)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        Intent target = (Intent) targetParcelable;
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = "Choose";
        }

        Intent[] initialIntents = null;
        Parcelable[] parcelablesExtra = intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With no initial intents, null is passed. A single non-Intent element aborts the whole
        // launch instead of being skipped.
        if (parcelablesExtra != null) {
            initialIntents = new Intent[parcelablesExtra.length];
            for (int i = 0; i < parcelablesExtra.length; ++i) {
                if (!(parcelablesExtra[i] instanceof Intent)) {
                    super.onCreate(savedInstanceState);
                    finish();
                    return;
                }
                initialIntents[i] = (Intent) parcelablesExtra[i];
            }
        }

        super.onCreate(savedInstanceState, target, title, initialIntents, null, false);
    }
}
