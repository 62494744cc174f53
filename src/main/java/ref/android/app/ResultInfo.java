/*
 * Binds ResultInfo's mData intent and mResultCode, which is read and written as a primitive int.
 */
package ref.android.app;

import android.content.Intent;

import ref.RefClass;
import ref.RefField;
import ref.RefFieldInt;

public class ResultInfo {
    public static Class<?> TYPE = RefClass.load(ResultInfo.class, "android.app.ResultInfo");
    public static RefField<Intent> mData;
    public static RefFieldInt mResultCode;
}
