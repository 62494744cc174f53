/*
 * Wraps a call to a content provider's call method. Builder gathers the authority, method name,
 * user id and a Bundle of extras, and callProvider turns the authority into a content Uri and
 * hands everything to ProviderClients. callOrNull and callProviderSafe are the non-throwing
 * variants, and they return null on failure.
 */
package com.welrovex.chaos.plugin.account;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.ProviderClients;
import com.welrovex.chaosapp.application.BLYApplication;

import java.io.Serializable;

/*
  类似ContentResolver.call的功能，利用Content Provider进行进程间通信
 */
public class ProviderCall {

    public static final class Builder {

        private String authority;//标识
        private Context context;
        private String method;//方法名
        private String arg;
        private Bundle extras;
        /**
         * Stays 5 unless setUserId overrides it; callProviderSafe does not use the Builder and
         * passes 10.
         */
        private int userId = 5;//用户id

        public Builder(Context context, String authority) {
            extras = new Bundle();
            this.context = context;
            this.authority = authority;
        }

        /**
         * Null values are skipped. The instanceof order matters because Boolean, Integer and
         * String are also Serializable, and Bundle is also Parcelable, so the more specific put
         * methods are tried first. A value matching none of the branches throws
         * IllegalArgumentException.
         */
        public Builder putValue(String key, Object value) {
            if (value != null) {
                if (value instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    extras.putInt(key, (Integer) value);
                } else if (value instanceof String) {
                    extras.putString(key, (String) value);
                } else if (value instanceof Serializable) {
                    extras.putSerializable(key, (Serializable) value);
                } else if (value instanceof Bundle) {
                    extras.putBundle(key, (Bundle) value);
                } else if (value instanceof Parcelable) {
                    extras.putParcelable(key, (Parcelable) value);
                } else if (value instanceof int[]) {
                    extras.putIntArray(key, (int[]) value);
                } else {
                    throw new IllegalArgumentException("Unknown type " + value.getClass() + " in Bundle.");
                }
            }
            return this;
        }

        public Bundle call() throws IllegalAccessException {
            return ProviderCall.callProvider(authority, context, method, arg, extras, userId);
        }

        /**
         * Catches any exception: with BLYApplication.PROXY_HOST_NAME null it prints the error and
         * returns null, otherwise it returns whatever ChaosRuntime.crash yields for a
         * RemoteException with the same message.
         */
        public Bundle callOrNull() {
            Bundle res = null;
            try {
                res = call();
            } catch (Exception e) {
                if (BLYApplication.PROXY_HOST_NAME == null) {
                    e.printStackTrace();
                } else {
                    res = ChaosRuntime.crash(new RemoteException(e.getMessage()));
                }
            }
            return res;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }
    }

    public static Bundle callProvider(String authority, Context context, String method, String arg, Bundle extras, int userId) throws IllegalAccessException {
        return ProviderClients.callProvider(context, Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), method, arg, extras, userId);
    }


    public static Bundle callProviderSafe(String authority, String method, String arg, Bundle extras) {
        Bundle res = null;
        try {
            res = callProvider(authority, ChaosCore.getInstance().getContext(), method, arg, extras, 10);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return res;
    }

}
