/*
 * Mirrors ContextImpl's static getImpl and instance setOuterContext, both matched by name only.
 */
package ref.android.app;

import android.content.Context;

import ref.RefClass;
import ref.RefMethod;
import ref.RefMethodStatic;

public class ContextImpl {
    public static Class<?> TYPE = RefClass.load(ContextImpl.class, "android.app.ContextImpl");
    public static RefMethodStatic<Context> getImpl;
    public static RefMethod<Void> setOuterContext;
}
