/*
 * Mirrors LoadedApk and its receiver and service dispatcher classes down to their inner binder
 * classes. Each inner class has an mDispatcher field typed as a raw WeakReference, so its referent
 * is read with get and may be null once collected.
 */
package ref.android.app;

import android.content.Context;
import android.content.ServiceConnection;
import java.lang.ref.WeakReference;

import ref.RefClass;
import ref.MethodParams;
import ref.RefField;
import ref.RefMethod;

public class LoadedApk {
    public static Class<?> TYPE = RefClass.load(LoadedApk.class, "android.app.LoadedApk");
    /**
     * Matched exactly on a boolean and an Instrumentation parameter.
     */
    @MethodParams({boolean.class, android.app.Instrumentation.class}) public static RefMethod<android.app.Application> makeApplication;

    public static class ReceiverDispatcher {
        public static Class<?> TYPE = RefClass.load(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");
        public static RefField<Object> mIIntentReceiver;

        public static class InnerReceiver {
            public static Class<?> TYPE = RefClass.load(InnerReceiver.class, "android.app.LoadedApk$ReceiverDispatcher$InnerReceiver");
            public static RefField<WeakReference> mDispatcher;
        }
    }

    /**
     * mConnection and mContext are read from a dispatcher object, not from its inner connection.
     */
    public static class ServiceDispatcher {
        public static Class<?> TYPE = RefClass.load(ServiceDispatcher.class, "android.app.LoadedApk$ServiceDispatcher");
        public static RefField<ServiceConnection> mConnection;
        public static RefField<Context> mContext;

        public static class InnerConnection {
            public static Class<?> TYPE = RefClass.load(InnerConnection.class, "android.app.LoadedApk$ServiceDispatcher$InnerConnection");
            public static RefField<WeakReference> mDispatcher;
        }
    }
}
