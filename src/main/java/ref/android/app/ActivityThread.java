package ref.android.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import java.util.List;
import java.util.Map;

import ref.MethodParams;
import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefField;
import ref.RefFieldStatic;
import ref.RefFieldStaticInt;
import ref.RefMethod;
import ref.RefMethodStatic;

/**
 * Mirrors internals of android.app.ActivityThread: the current thread object, its handler,
 * activity map, initial application and instrumentation, plus nested record, handler-constant and
 * result classes. Each nested class binds on its own, so a missing inner class leaves only its own
 * fields null. Instance members need the object returned by currentActivityThread as receiver.
 */
public class ActivityThread {
    public static Class<?> TYPE = RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    public static RefMethodStatic<Object> currentActivityThread;
    public static RefMethod<IBinder> getApplicationThread;
    /**
     * The types are given by name because CompatibilityInfo can't be written as a class literal
     * here. If either name fails to load, the field stays null.
     */
    @MethodReflectParams({"android.content.pm.ApplicationInfo", "android.content.res.CompatibilityInfo"}) public static RefMethod<Object> getPackageInfoNoCheck;
    public static RefMethod<String> getProcessName;
    public static RefField<Map<IBinder, Object>> mActivities;
    public static RefField<Handler> mH;
    public static RefField<Application> mInitialApplication;
    public static RefField<Instrumentation> mInstrumentation;
    public static RefFieldStatic<IInterface> sPermissionManager;
    /**
     * All five parameter types must match exactly. A platform with another signature leaves this
     * null.
     */
    @MethodParams({IBinder.class, String.class, int.class, int.class, Intent.class}) public static RefMethod<Void> sendActivityResult;

    public static class ActivityClientRecord {
        public static Class<?> TYPE = RefClass.load(ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");
        public static RefField<android.app.Activity> activity;
        public static RefField<ActivityInfo> activityInfo;
        public static RefField<Intent> intent;
        public static RefField<Boolean> isTopResumedActivity;
        public static RefField<IBinder> token;
    }

    public static class H {
        public static Class<?> TYPE = RefClass.load(H.class, "android.app.ActivityThread$H");
        /**
         * Each constant is null on a platform whose H lacks it, so test the field before calling
         * get, which returns 0 on access failure.
         */
        public static RefFieldStaticInt CREATE_SERVICE;
        public static RefFieldStaticInt EXECUTE_TRANSACTION;
        public static RefFieldStaticInt LAUNCH_ACTIVITY;
        public static RefFieldStaticInt SCHEDULE_CRASH;
        public static RefFieldStaticInt SEND_RESULT;
    }

    public static class ResultData {
        public static Class<?> TYPE = RefClass.load(ResultData.class, "android.app.ActivityThread$ResultData");
        public static RefField<List<Object>> results;
    }
}
