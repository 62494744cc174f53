package com.welrovex.chaos.helper.compat;

import android.content.Intent;
import android.os.IBinder;

import com.welrovex.chaos.helper.utils.ReflectUtils;

import ref.android.app.ActivityClient;
import ref.android.app.ActivityManagerNative;

public class ActivityFinisher {

    /**
     * Finishes the activity of token with its result, through ActivityClient from S on and
     * through the activity manager before.
     */
    public static void finishActivity(IBinder token, int resultCode, Intent data) {
        Object target = BuildCompat.isS() ? ActivityClient.getInstance.invoke() : ActivityManagerNative.getDefault.invoke();
        ReflectUtils.on(target).callWithArgs("finishActivity", token, resultCode, data, 0);
    }
}
