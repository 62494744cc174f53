/*
 * Namespaces Intent actions per host package: addActionPrefix puts "chaos.intent.<host package>."
 * in front of an action and removeActionPrefix strips it again, while actions listed in
 * SYSTEM_ACTIONS pass through unchanged. The Intent and IntentFilter helpers apply the same rule
 * to an Intent's single action and, through a reflective handle on the filter's action collection,
 * to every action a filter holds. The prefix and the set are built once in the static block, so
 * ChaosCore must already report the host package name when this class is first touched.
 */
package com.welrovex.chaos.constants;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Telephony;

import com.welrovex.chaos.core.ChaosCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IntentActionPrefixes {

    /**
     * Exact, case-sensitive membership test for actions that are never prefixed; the capacity 7 is
     * only a starting size, and the table grows as the static block adds many more entries.
     */
    private static final Set<String> SYSTEM_ACTIONS = new HashSet<>(7);
    /**
     * Always ends in a dot; for a host package "host.pkg" the static block replaces this starting
     * value with "chaos.intent.host.pkg.".
     */
    private static String actionPrefix = "chaos.intent.";

    static {
        actionPrefix = "chaos.intent." + ChaosCore.getInstance().getHostPackageName() + ".";

        SYSTEM_ACTIONS.add(Intent.ACTION_SCREEN_ON);
        SYSTEM_ACTIONS.add(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_SCREEN_OFF);
        SYSTEM_ACTIONS.add(Intent.ACTION_NEW_OUTGOING_CALL);

		SYSTEM_ACTIONS.add(Intent.ACTION_TIME_TICK);
        SYSTEM_ACTIONS.add(Intent.ACTION_TIME_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_TIMEZONE_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_BATTERY_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_BATTERY_LOW);
        SYSTEM_ACTIONS.add(Intent.ACTION_BATTERY_OKAY);
        SYSTEM_ACTIONS.add(Intent.ACTION_BOOT_COMPLETED);
        SYSTEM_ACTIONS.add(Intent.ACTION_CAMERA_BUTTON);
        SYSTEM_ACTIONS.add(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        SYSTEM_ACTIONS.add("android.intent.action.ACTION_POWER_CONNECTED");
        SYSTEM_ACTIONS.add("android.intent.action.ACTION_POWER_DISCONNECTED");
        SYSTEM_ACTIONS.add(Intent.ACTION_CONFIGURATION_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_HEADSET_PLUG);
        SYSTEM_ACTIONS.add(Intent.ACTION_INPUT_METHOD_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_LOCALE_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_SCANNER_STARTED);

        SYSTEM_ACTIONS.add(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        SYSTEM_ACTIONS.add(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        SYSTEM_ACTIONS.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        SYSTEM_ACTIONS.add(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        SYSTEM_ACTIONS.add(WifiManager.RSSI_CHANGED_ACTION);
        SYSTEM_ACTIONS.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
        SYSTEM_ACTIONS.add(ConnectivityManager.CONNECTIVITY_ACTION);

        SYSTEM_ACTIONS.add("android.intent.action.USER_PRESENT");
        SYSTEM_ACTIONS.add("android.intent.action.ANY_DATA_STATE");
        SYSTEM_ACTIONS.add("android.intent.action.SIM_STATE_CHANGED");
        SYSTEM_ACTIONS.add("android.location.PROVIDERS_CHANGED");
        SYSTEM_ACTIONS.add("android.location.MODE_CHANGED");

        SYSTEM_ACTIONS.add("android.bluetooth.device.action.FOUND");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.BOND_STATE_CHANGED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.ACL_CONNECTED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.ACL_DISCONNECTED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.NAME_CHANGED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.UUID");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.CLASS_CHANGED");
        SYSTEM_ACTIONS.add("android.bluetooth.device.action.PAIRING_REQUEST");


        SYSTEM_ACTIONS.add("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        SYSTEM_ACTIONS.add(Intent.ACTION_CONFIGURATION_CHANGED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_REMOVED);

        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_EJECT);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_BAD_REMOVAL);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_MOUNTED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_UNMOUNTED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_SHARED);
        SYSTEM_ACTIONS.add(Intent.ACTION_MY_PACKAGE_REPLACED);
        SYSTEM_ACTIONS.add("android.intent.action.TIME_SET");

        SYSTEM_ACTIONS.add("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        SYSTEM_ACTIONS.add("android.intent.action.PHONE_STATE");
        SYSTEM_ACTIONS.add("android.intent.action.PHONE_STATE2");
        SYSTEM_ACTIONS.add("android.intent.action.PHONE_STATE_2");
        SYSTEM_ACTIONS.add("android.intent.action.PHONE_STATE_EXT");
        SYSTEM_ACTIONS.add("android.os.action.PROXY_CHANGE");

        SYSTEM_ACTIONS.add("android.intent.action.CAPTURE_SCREENSHOT");
        SYSTEM_ACTIONS.add("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        SYSTEM_ACTIONS.add("android.intent.action.DOWNLOAD_COMPLETE");
        SYSTEM_ACTIONS.add("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        SYSTEM_ACTIONS.add("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        SYSTEM_ACTIONS.add("android.hardware.usb.action.USB_DEVICE_DETACHED");
        SYSTEM_ACTIONS.add("android.intent.action.PROXY_CHANGE");

        SYSTEM_ACTIONS.add("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
        SYSTEM_ACTIONS.add("android.bluetooth.adapter.action.DISCOVERY_STARTED");


        SYSTEM_ACTIONS.add("com.miui.util.LongScreenshotUtils.LongScreenshot");
        SYSTEM_ACTIONS.add(Intent.ACTION_PACKAGE_ADDED);
        SYSTEM_ACTIONS.add(Intent.ACTION_PACKAGE_REMOVED);
        SYSTEM_ACTIONS.add(Intent.ACTION_PACKAGE_CHANGED);

        SYSTEM_ACTIONS.add(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        SYSTEM_ACTIONS.add("android.intent.action.MEDIA_SCANNER_SCAN_DIR");

        //用户中心
        SYSTEM_ACTIONS.add("com.usercenter.action.receiver.account_login");
    }

    /**
     * Returns false for null, since no null entry is ever added, and for any action that differs
     * from a listed one even in letter case.
     */
    public static boolean isSystemAction(String action) {
        return SYSTEM_ACTIONS.contains(action);
    }

    /**
     * The checks run in order. A null action stays null, and an action that already carries the
     * prefix is returned as is, so repeated calls never stack prefixes. A system action is kept,
     * and anything else gets the prefix: "my.ACTION" becomes "chaos.intent.host.pkg.my.ACTION".
     */
    public static String addActionPrefix(String action) {
        if (action == null) {
            return null;
        }
        if (action.startsWith(actionPrefix)) {
            return action;
        }
        if (isSystemAction(action)) {
            return action;
        }
        return actionPrefix + action;
    }

    /**
     * The intent must be non-null; an intent with no action keeps none, because addActionPrefix
     * maps null to null.
     */
    public static void addPrefixToIntentAction(Intent intent) {
        intent.setAction(addActionPrefix(intent.getAction()));
    }

    public static void addPrefixToFilterActions(IntentFilter filter) {
        if (filter == null) {
            return;
        }
        // The framework keeps the actions in an ArraySet, so they are renamed by rebuilding it.
        Collection<String> actions = ref.android.content.IntentFilter.mActions.get(filter);
        // Results are gathered in a separate list because adding to or removing from actions while
        // the loop walks it would break the iteration. Afterwards the filter's own collection is
        // emptied and refilled in place, so the filter keeps the same object and the same order.
        List<String> renamed = new ArrayList<>();
        for (String nextAction : actions) {
            // System actions and a null entry give null here, and the original text is kept. Every
            // other action is prefixed exactly as addActionPrefix does, including ones that
            // already carry the prefix.
            String action = SYSTEM_ACTIONS.contains(nextAction) ? null : addActionPrefix(nextAction);
            renamed.add(action != null ? action : nextAction);
        }
        actions.clear();
        actions.addAll(renamed);
    }

    /**
     * Strips only one leading prefix and leaves system actions and any action without it
     * untouched. For a non-system action it therefore undoes addActionPrefix:
     * "chaos.intent.host.pkg.my.ACTION" gives back "my.ACTION".
     */
    public static String removeActionPrefix(String action) {
        if (action == null) {
            return null;
        }
        if (action.startsWith(actionPrefix)) {
            return action.substring(actionPrefix.length());
        }
        return action;
    }

    /**
     * Counterpart of addPrefixToIntentAction; the intent must be non-null, and a null action stays
     * null.
     */
    public static void removePrefixFromIntentAction(Intent intent) {
        intent.setAction(removeActionPrefix(intent.getAction()));
    }
}
