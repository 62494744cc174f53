/*
 * Holds handles for the mActions and mCategories fields of android.content.IntentFilter, typed as
 * a Collection and a List of Strings.
 */
package ref.android.content;

import java.util.Collection;
import java.util.List;

import ref.RefClass;
import ref.RefField;

public class IntentFilter {
    public static Class<?> TYPE = RefClass.load(IntentFilter.class, "android.content.IntentFilter");
    public static RefField<Collection<String>> mActions;
    public static RefField<List<String>> mCategories;
}
