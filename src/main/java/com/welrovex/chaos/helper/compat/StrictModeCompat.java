/*
 * Turns off the VM policy's file URI exposure check, preferring the platform method and falling
 * back to clearing its bits in the policy mask.
 */
package com.welrovex.chaos.helper.compat;

import ref.RefFieldStaticInt;
import ref.android.os.StrictMode;

public class StrictModeCompat {


    public static int detectFileUriMask;
    public static int penaltyDeathMask;

    static {
        // Each mask is read from StrictMode when the field resolves, and otherwise falls back to a
        // fixed constant.
        RefFieldStaticInt detectField = StrictMode.DETECT_VM_FILE_URI_EXPOSURE;
        detectFileUriMask = detectField == null ? 8192 : detectField.get();
        RefFieldStaticInt penaltyField = StrictMode.PENALTY_DEATH_ON_FILE_URI_EXPOSURE;
        penaltyDeathMask = penaltyField == null ? 67108864 : penaltyField.get();
    }

    public static boolean disableFileUriExposure() {
        try {
            StrictMode.disableDeathOnFileUriExposure.invoke();
            return true;
        } catch (Throwable e) {
            try {
                // VM_POLICY_MASK
                int vmPolicyMask = StrictMode.sVmPolicyMask.get();
                // Clears only the detect and penalty bits, leaving every other policy bit
                // unchanged; false is returned only when both approaches throw.
                vmPolicyMask = vmPolicyMask & ~(detectFileUriMask | penaltyDeathMask);
                StrictMode.sVmPolicyMask.set(vmPolicyMask);
                return true;
            } catch (Throwable maskError) {
                maskError.printStackTrace();
            }
            return false;
        }
    }
}
