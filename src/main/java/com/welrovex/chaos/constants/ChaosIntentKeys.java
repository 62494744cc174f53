/*
 * Collects the string names that the program's components use to put values into Intent and Bundle
 * extras and read them back, plus one broadcast action; every value begins with "chaos." so these
 * names stay apart from extras set by other code.
 */
package com.welrovex.chaos.constants;

public class ChaosIntentKeys {

    public static String EXTRA_INTENT = "chaos.intent";

    public static String EXTRA_INTENT_SENDER = "chaos.intentsender";
    //目标ActivityInfo
    public static String EXTRA_ACTIVITY_INFO = "chaos.activityinfo";
    //调用者
    public static String EXTRA_CALLER = "chaos.caller";
    //目标ResultTo
    public static String EXTRA_RESULT_TO = "chaos.result.to";
    public static String EXTRA_BINDER_PROCESS_RECORD = "chaos.binder.processrecord";
    public static String EXTRA_SERVICE_FETCHER = "chaos.service.fetcher";
    // 客户端进程
    public static String EXTRA_PID = "chaos.pid";

    public static String EXTRA_IPLUGIN = "chaos.iplugin";
    public static String EXTRA_CUID = "chaos.cuid";
    // 插件进程名
    public static String EXTRA_PROCESS_NAME = "chaos.processname";
    public static String EXTRA_PKG_NAME = "chaos.pkgName";
    public static String EXTRA_CPID = "chaos.cpid";

    /**
     * This is an action rather than an extra name: it goes in Intent.setAction and is matched by
     * receivers' filters, not looked up with a getExtra call.
     */
    public static String ACTION_BADGER_CHANGE = "chaos.action.badger.change";

    public static String EXTRA_STATIC_RECEIVER = "chaos.static.receiver";
    public static String EXTRA_BROADCAST_INTENT = "chaos.broadcast.intent";
    public static String EXTRA_BROADCAST_PACKAGE = "chaos.broadcast.package";

    /**
     * Keys in the bridge group share the "chaos.bridge." stem, and those naming the sender add
     * ".sender.", so a sender's fields never clash with the bridged request's own keys.
     */
    public static String EXTRA_BRIDGE = "chaos.bridge";
    public static String EXTRA_BRIDGE_INTENT = "chaos.bridge.intent";
    public static String EXTRA_BRIDGE_COMPONENT_NAME = "chaos.bridge.componentName";
    // startActivityForResult options
    public static String EXTRA_BRIDGE_OPTIONS = "chaos.bridge.options";
    public static String EXTRA_BRIDGE_REQUEST_CODE = "chaos.bridge.requestCode";
    public static String EXTRA_BRIDGE_SENDER_HOST_PKG = "chaos.bridge.sender.hostPkg";
    public static String EXTRA_BRIDGE_SENDER_PLUGIN_PKG = "chaos.bridge.sender.pluginPkg";
    public static String EXTRA_BRIDGE_SENDER_IS_RE_BRIDGE = "chaos.bridge.sender.isReBridge";
    public static String EXTRA_BRIDGE_SENDER_START_ACTIVITY = "chaos.bridge.sender.startActivity";
}
