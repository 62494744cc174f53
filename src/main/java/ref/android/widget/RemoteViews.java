/*
 * Holds handles for android.widget.RemoteViews and four of its nested classes: the view's mActions
 * list, a TYPE for each nested class, and the fields that hold the PendingIntent of the
 * click-related actions.
 */
package ref.android.widget;

import android.app.PendingIntent;
import java.util.ArrayList;

import ref.RefClass;
import ref.RefField;

public class RemoteViews {
    public static Class<?> TYPE = RefClass.load(RemoteViews.class, "android.widget.RemoteViews");
    public static RefField<ArrayList<Object>> mActions;

    /**
     * ReflectionAction has only its class loaded, with no member handles.
     */
    public static class ReflectionAction {
        public static Class<?> TYPE = RefClass.load(ReflectionAction.class, "android.widget.RemoteViews$ReflectionAction");
    }

    public static class RemoteResponse {
        public static Class<?> TYPE = RefClass.load(RemoteResponse.class, "android.widget.RemoteViews$RemoteResponse");
        public static RefField<PendingIntent> mPendingIntent;
    }

    /**
     * SetOnClickPendingIntent keeps its PendingIntent directly in pendingIntent, while
     * SetOnClickResponse keeps a RemoteResponse in mResponse whose PendingIntent sits in
     * mPendingIntent, so reaching that intent takes one more field read.
     */
    public static class SetOnClickPendingIntent {
        public static Class<?> TYPE = RefClass.load(SetOnClickPendingIntent.class, "android.widget.RemoteViews$SetOnClickPendingIntent");
        public static RefField<PendingIntent> pendingIntent;
    }

    public static class SetOnClickResponse {
        public static Class<?> TYPE = RefClass.load(SetOnClickResponse.class, "android.widget.RemoteViews$SetOnClickResponse");
        public static RefField<Object> mResponse;
    }
}
