/*
 * Compares two signature arrays and returns an integer code for a match or the kind of mismatch.
 */
package com.welrovex.chaos.helper.utils;

import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * 签名帮助类
 */
public class SignatureUtils {

    /**
     * 因为每个包签名的数组长度可能不是1，因此需要检验数组中的每一个签名
     */
    public static int compareSignatures(Signature[] signature1, Signature[] signature2) {
        // Both null gives 1, only the first null gives -1 and only the second null gives -2.
        // Different lengths or differing content give -3, and a match gives 0.
        if (signature1 == null) {
            return (signature2 != null) ? -1 : 1;
        }
        if (signature2 == null) {
            return -2;
        }
        if (signature1.length != signature2.length) {
            return -3;
        }
        if (signature1.length == 1) {
            return (signature1[0].equals(signature2[0])) ? 0 : -3;
        } else {
            // List equality compares element by element in order, so the same signatures in a
            // different order count as a mismatch.
            List<Signature> l1 = new ArrayList<>();
            for (Signature s : signature1) {
                l1.add(s);
            }
            List<Signature> l2 = new ArrayList<>();
            for (Signature s : signature2) {
                l2.add(s);
            }
            if (!l1.equals(l2)) {
                return -3;
            }
            return 0;
        }
    }

}
