/*
 * Targets android.app.ContentProviderHolder, even though this holder is in the android.content
 * package, and types its info field as ProviderInfo and its provider field as IInterface.
 */
package ref.android.content;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class ContentProviderHolderOreo {
    public static Class<?> TYPE = RefClass.load(ContentProviderHolderOreo.class, "android.app.ContentProviderHolder");
    public static RefField<ProviderInfo> info;
    public static RefField<IInterface> provider;
}
