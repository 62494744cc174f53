package com.welrovex.chaos.process.collection;

import android.util.SparseArray;

/** Process records by pid. */
public class ProcessPidMap<E> extends SparseArray<E> {
}
