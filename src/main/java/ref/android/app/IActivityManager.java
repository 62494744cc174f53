/*
 * Mirrors two IActivityManager methods with exact signatures, plus the nested
 * ContentProviderHolder's info and provider fields.
 */
package ref.android.app;

import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class IActivityManager {
    public static Class<?> TYPE = RefClass.load(IActivityManager.class, "android.app.IActivityManager");
    /**
     * A platform whose method has a different parameter list leaves this field null.
     */
    @MethodParams({IBinder.class, boolean.class}) public static RefMethod<Integer> getTaskForActivity;
    @MethodParams({IBinder.class, int.class}) public static RefMethod<Void> setRequestedOrientation;

    /**
     * Loaded separately, so if this inner class is absent only its two fields stay null.
     */
    public static class ContentProviderHolder {
        public static Class<?> TYPE = RefClass.load(ContentProviderHolder.class, "android.app.IActivityManager$ContentProviderHolder");
        public static RefField<ProviderInfo> info;
        public static RefField<IInterface> provider;
    }
}
