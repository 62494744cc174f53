/*
 * Indexes intent filters under scheme, MIME type and action keys, then answers a query by matching
 * the intent only against the filters filed under its keys. addFilter files a filter into several
 * maps from string to array, and removeFilter takes it out of the same maps. queryIntent picks up
 * to four candidate arrays and runs each through collectMatches, which applies the real
 * IntentFilter match. Subclasses decide which filters are accepted, how results are built and how
 * the final list is pruned.
 */
package com.welrovex.chaos.host.pm;

import android.content.Intent;
import android.net.Uri;

import com.welrovex.chaos.host.pm.parser.VPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract public class IntentResolver<F extends VPackage.IntentInfo, R extends Object> {

    /**
     * Holds every filter passed to addFilter until removeFilter drops it.
     */
    private HashSet<F> filterSet = new HashSet<>();
    private HashMap<String, F[]> typeWildcardFilters = new HashMap<>();
    private HashMap<String, F[]> typeFilters = new HashMap<>();
    /**
     * Keyed by declared types that have no slash, e.g. "image" or "*".
     */
    private HashMap<String, F[]> baseTypeFilters = new HashMap<>();
    private HashMap<String, F[]> schemeFilters = new HashMap<>();
    /**
     * Only filters that declare neither a scheme nor a type are filed here, by action.
     */
    private HashMap<String, F[]> actionFilters = new HashMap<>();
    private HashMap<String, F[]> typedActionFilters = new HashMap<>();

    /**
     * Called for each candidate with the results collected so far; returning false skips the
     * filter before matching.
     */
    protected abstract boolean acceptFilter(F filter, List<R> dest);

    /**
     * Consulted only when the intent names a package; false skips the filter.
     */
    protected abstract boolean matchPackage(String packageName, F info);

    /**
     * Builds a result from a matching filter and the IntentFilter match code; a null return adds
     * nothing.
     */
    protected abstract R newResult(F filter, int match);

    /**
     * Runs once on the complete list, after every candidate array has been processed.
     */
    protected abstract void filterResults(List<R> results);

    /**
     * Must return an F array of the given length; the index arrays are created only through it.
     */
    protected abstract F[] newArray(int size);

    /**
     * Arrays in the maps keep live entries packed at the front, with nulls after them. New keys
     * get length 2 and a full array grows by half (2, 3, 4, 6, 9). No array is ever shorter than
     * 2, so N*3/2 always adds a slot.
     */
    private void addFilterToMap(HashMap<String, F[]> map, String key, F filter) {
        final F[] existing = map.get(key);
        if (existing == null) {
            // Start with room for two entries.
            @SuppressWarnings("unchecked")
            F[] array = newArray(2);
            map.put(key, array);
            array[0] = filter;
        } else {
            // Look for space.
            final int N = existing.length;
            int i;
            // Scans back over trailing nulls, so i ends as the count of live entries; e.g. [a, b,
            // null] gives i = 2.
            for (i = N; i > 0 && existing[i - 1] == null; i--) {
            }
            if (i < N) {
                // Found space.
                existing[i] = filter;
            } else {
                // Need to allocate space.
                @SuppressWarnings("unchecked")
                F[] newarray = newArray(N * 3 / 2);
                System.arraycopy(existing, 0, newarray, 0, N);
                // The old length N is the first free slot in the grown array.
                newarray[N] = filter;
                map.put(key, newarray);
            }
        }
    }

    /**
     * Appends a result to dest for each filter in src that passes the package check, acceptFilter
     * and IntentFilter.match, stopping at the first null slot.
     */
    private void collectMatches(Intent intent, ArrayBackedSet<String> categories, boolean defaultOnly, String resolvedType, String scheme, F[] src, List<R> dest) {
        final String action = intent.getAction();
        final Uri data = intent.getData();

        String packageName = intent.getPackage();

        // A missing array counts as empty.
        final int N = src != null ? src.length : 0;
        boolean hasNonDefaults = false;
        int i;
        F filter;
        for (i = 0; i < N && (filter = src[i]) != null; i++) {
            // With no package on the intent, every filter is considered.
            if (packageName != null && !matchPackage(packageName, filter)) {
                continue;
            }
            if (!acceptFilter(filter, dest)) {
                continue;
            }
            // IntentFilter.match returns a negative code on failure and a non-negative match
            // quality on success.
            int match = filter.intentFilter.match(action, resolvedType, scheme, data, categories, "IntentResolver");
            if (match >= 0) {
                // With defaultOnly, a matching filter still yields nothing unless it declares
                // CATEGORY_DEFAULT.
                if (!defaultOnly || filter.intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                    final R oneResult = newResult(filter, match);
                    if (oneResult != null) {
                        dest.add(oneResult);
                    }
                } else {
                    hasNonDefaults = true;
                }
            }
        }

        if (hasNonDefaults) {
            if (dest.size() == 0) {
            } else if (dest.size() > 1) {
            }
        }
    }

    /**
     * Copies the intent's categories into an array-backed set for matching; an intent with no
     * categories gives null rather than an empty set.
     */
    private static ArrayBackedSet<String> buildCategorySet(Intent intent) {
        final Set<String> categories = intent.getCategories();
        if (categories == null) {
            return null;
        }

        return new ArrayBackedSet<String>(categories.toArray(new String[categories.size()]));
    }

    /**
     * Files the filter under each name from the iterator and returns how many names there were; a
     * null iterator counts as zero.
     */
    private int addFilters(F filter, Iterator<String> i,
                           HashMap<String, F[]> dest, String prefix) {
        if (i == null) {
            return 0;
        }
        int num = 0;
        String name;

        while (i.hasNext()) {
            name = i.next();
            num++;
            addFilterToMap(dest, name, filter);
        }
        return num;
    }

    private int addTypeFilters(F filter, String prefix) {
        final Iterator<String> i = filter.intentFilter.typesIterator();
        if (i == null) {
            return 0;
        }
        int num = 0;
        while (i.hasNext()) {
            String name = i.next();
            num++;
            String baseName;
            int slashpos = name.indexOf('/');
            if (slashpos > 0) {
                baseName = name.substring(0, slashpos).intern();
            } else {
                baseName = name;
                name = name + "/*";
            }
            addFilterToMap(typeWildcardFilters, name, filter);
            if (slashpos > 0) {
                addFilterToMap(typeFilters, baseName, filter);
            } else {
                addFilterToMap(baseTypeFilters, baseName, filter);
            }
        }
        return num;
    }


    /**
     * Removes every slot holding this exact object (compared with ==) and closes the gap, so live
     * entries stay packed at the front.
     */
    private void removeFilterFromMap(HashMap<String, F[]> map, String action, Object filter) {
        final F[] array = map.get(action);
        if (array != null) {
            int N = array.length;
            int i;
            for (i = N - 1; i >= 0; i--) {
                if (array[i] != null) {
                    break;
                }
            }
            //最后一个元素下标
            int fin = i;
            // Walking down from fin, each hit shifts the later entries left by one. Example:
            // removing b from [a, b, c, null] gives fin = 2, copies c into slot 1, nulls slot 2
            // and leaves fin = 1.
            while (i >= 0) {
                if (array[i] == filter) {
                    int copyItems = fin - i;
                    if (copyItems > 0) {
                        System.arraycopy(array, i + 1, array, i, copyItems);
                    }
                    array[fin] = null;
                    fin--;
                }
                i--;
            }
            // An emptied array drops its key. If the last live index falls below half the length,
            // the array is reallocated at fin + 2, keeping one free slot; e.g. 1 live entry of 6
            // gives length 2.
            if(fin < 0){
                map.remove(action);
            } else if(fin < N/2){
                @SuppressWarnings("unchecked") F[] newa = newArray(fin + 1 + 1);
                System.arraycopy(array, 0, newa, 0, fin + 1);
                map.put(action, newa);
            }
        }
    }

    /**
     * Mirrors addFilters and returns the number of names, so removeFilterInternal can choose the
     * same maps addFilter chose.
     */
    private int removeFilters(F filter, Iterator<String> i,
                              HashMap<String, F[]> dest, String prefix) {
        if (i == null) {
            return 0;
        }
        int num = 0;
        while (i.hasNext()) {
            String name = i.next();
            num++;
            removeFilterFromMap(dest, name, filter);
        }
        return num;
    }

    /**
     * Recomputes the same keys as addTypeFilters, so the filter's declared types must be unchanged
     * since it was added.
     */
    private int removeTypeFilters(F filter, String prefix) {
        final Iterator<String> i = filter.intentFilter.typesIterator();
        if (i == null) {
            return 0;
        }
        int num = 0;
        while (i.hasNext()) {
            String name = i.next();
            num++;
            String baseName;
            int slashpos = name.indexOf('/');
            if (slashpos > 0) {
                baseName = name.substring(0, slashpos).intern();
            } else {
                baseName = name;
                name = name + "/*";
            }
            removeFilterFromMap(typeWildcardFilters, name, filter);
            if (slashpos > 0) {
                removeFilterFromMap(typeFilters, baseName, filter);
            } else {
                removeFilterFromMap(baseTypeFilters, baseName, filter);
            }
        }
        return num;
    }

    /**
     * A filter with schemes goes under each scheme, and one with types goes under its type keys
     * with its actions in typedActionFilters. Only a filter with neither goes into actionFilters,
     * by action.
     */
    public void addFilter(F filter) {
        filterSet.add(filter);
        int numS = addFilters(filter, filter.intentFilter.schemesIterator(), schemeFilters, "      Scheme: ");
        int numT = addTypeFilters(filter, "      Type: ");
        if (numS == 0 && numT == 0) {
            addFilters(filter, filter.intentFilter.actionsIterator(), actionFilters, "      Action: ");
        }
        if (numT != 0) {
            addFilters(filter, filter.intentFilter.actionsIterator(), typedActionFilters, "      TypedAction: ");
        }
    }

    /**
     * Chooses candidate arrays from the intent's type, scheme and action, runs each through
     * collectMatches into one list, then lets filterResults prune it. A filter filed under several
     * keys can be offered more than once; acceptFilter sees the list so far.
     */
    public List<R> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
        String scheme = intent.getScheme();

        ArrayList<R> finalList = new ArrayList<R>();

        F[] firstTypeCut = null;
        F[] secondTypeCut = null;
        F[] thirdTypeCut = null;
        F[] schemeCut = null;

        // If the intent includes a MIME type, then we want to collect all of
        // the filters that match that MIME type.
        if (resolvedType != null) {
            // A type with no slash at index 1 or later leaves all type cuts null.
            int slashpos = resolvedType.indexOf('/');
            if (slashpos > 0) {
                final String baseType = resolvedType.substring(0, slashpos);
                if (!baseType.equals("*")) {
                    if (resolvedType.length() != slashpos + 2 ||
                            resolvedType.charAt(slashpos + 1) != '*') {
                        // Not a wild card, so we can just look for all filters that
                        // sub-match this type.
                        firstTypeCut = typeWildcardFilters.get(resolvedType);
                        secondTypeCut = baseTypeFilters.get(baseType);
                    } else {
                        // Wildcard subtype: match anything with the same base type.
                        firstTypeCut = typeFilters.get(baseType);
                        secondTypeCut = baseTypeFilters.get(baseType);
                    }
                    // Any */* types always apply, but we only need to do this
                    // if the intent type was not already */*.
                    thirdTypeCut = baseTypeFilters.get("*");
                } else if (intent.getAction() != null) {
                    // The intent specified any type ({@literal *}/*).  This
                    // can be a whole heck of a lot of things, so as a first
                    // cut let's use the action instead.
                    firstTypeCut = typedActionFilters.get(intent.getAction());
                }
            }
        }

        if (scheme != null) {
            schemeCut = schemeFilters.get(scheme);
        }
        // If the intent does not specify any data -- i.e., both the MIME
        // type and data are null -- then just search for any filters that
        // match the action.
        if (resolvedType == null && scheme == null && intent.getAction() != null) {
            // Reached only when resolvedType is null, so it never overwrites a type cut.
            firstTypeCut = actionFilters.get(intent.getAction());
        }

        // Built once and shared by every collectMatches call below.
        ArrayBackedSet<String> categories = buildCategorySet(intent);
        if (firstTypeCut != null) {
            collectMatches(intent, categories, defaultOnly, resolvedType, scheme, firstTypeCut, finalList);
        }
        if (secondTypeCut != null) {
            collectMatches(intent, categories, defaultOnly, resolvedType, scheme, secondTypeCut, finalList);
        }
        if (thirdTypeCut != null) {
            collectMatches(intent, categories, defaultOnly, resolvedType, scheme, thirdTypeCut, finalList);
        }
        if (schemeCut != null) {
            collectMatches(intent, categories, defaultOnly, resolvedType, scheme, schemeCut, finalList);
        }
        filterResults(finalList);
        return finalList;
    }

    /**
     * Runs the same matching over arrays the caller has already selected, skipping the index
     * lookup. Each array must keep nulls only after its live entries, since scanning stops at the
     * first null.
     */
    public List<R> queryIntentFromList(Intent intent, String resolvedType, boolean defaultOnly, ArrayList<F[]> listCut) {
        ArrayList<R> resultList = new ArrayList<R>();
        final ArrayBackedSet<String> categories = buildCategorySet(intent);
        String scheme = intent.getScheme();
        int N = listCut.size();
        for (int i = 0; i < N; ++i) {
            collectMatches(intent, categories, defaultOnly, resolvedType, scheme, listCut.get(i), resultList);
        }
        filterResults(resultList);
        return resultList;
    }

    public void removeFilter(F f) {
        removeFilterInternal(f);
        filterSet.remove(f);
    }

    /**
     * Mirrors addFilter's branching, so the filter leaves exactly the maps it was filed in.
     */
    void removeFilterInternal(F f) {
        int numS = removeFilters(f, f.intentFilter.schemesIterator(), schemeFilters, "      Scheme: ");
        int numT = removeTypeFilters(f, "      Type: ");
        if (numS == 0 && numT == 0) {
            removeFilters(f, f.intentFilter.actionsIterator(), actionFilters, "      Action: ");
        }
        if (numT != 0) {
            removeFilters(f, f.intentFilter.actionsIterator(), typedActionFilters, "      TypedAction: ");
        }
    }

}
