/*
 * Decides how an activity launch inside the virtual environment is routed, and builds the intents
 * that carry it through the bridge stub activities. Static tables, filled once by the initializer,
 * hold known login and payment entry components, callback class suffixes, a per-package redirect
 * class and packages whose launcher start counts as an auth launch. The is* predicates match a
 * ComponentName against these tables. createBridgeIntent wraps an original launch for the host's
 * prepare stub, while createReBridgeIntent sends it to the bridge stub of another package.
 * getPluginApps lists the installed packaged apps of one plugin, ranked by install time.
 */
package com.welrovex.chaos.plugin.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.stub.StubBridgeActivity;
import com.welrovex.chaos.plugin.stub.StubBridgePrepareActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 插件桥接器
 */

public class PluginBridge {


    /**
     * Keys are "package/class" strings, the same form that isWxPayComponent builds with
     * String.format.
     */
    private static Set<String> wxPayComponents = new HashSet<>();
    /**
     * Same "package/class" form; isAuthComponent looks up exact keys.
     */
    private static Set<String> authComponents = new HashSet<>();
    /**
     * Matched against the class name with the package name removed. For example, class
     * com.foo.wxapi.WXEntryActivity in package com.foo yields ".wxapi.WXEntryActivity". An entry
     * without a leading dot matches only a class whose name does not contain its package name.
     */
    private static Set<String> callbackActivitySuffixes = new HashSet<>();
    /**
     * Maps a package to one exact class name that isCallbackComponent also treats as a callback.
     */
    private static Map<String, String> redirectPackages = new HashMap<>();
    /**
     * Packages whose MAIN/LAUNCHER start isAuthComponent counts as a match.
     */
    private static Set<String> mainLauncherPackages = new HashSet<>();

    static {
        mainLauncherPackages.add("com.tencent.mm");
        mainLauncherPackages.add("com.tencent.mobileqq");

        // 授权登录API
        authComponents.add("com.tencent.mm/com.tencent.mm.plugin.base.stub.WXEntryActivity");
        authComponents.add("com.sina.weibo/com.sina.weibo.SSOActivity");
        authComponents.add("com.sina.weibo/com.sina.weibo.composerinde.ComposerDispatchActivity");
        authComponents.add("com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity");
        authComponents.add("com.tencent.mobileqq/com.tencent.open.agent.AgentActivity");
        authComponents.add("com.oppo.usercenter/com.platform.usercenter.ui.open.UserCenterContainerActivity");
        authComponents.add("com.ss.android.article.news/com.ss.android.article.news.bdopen.BdAuthorizeActivity");

        // 支付宝授权
        authComponents.add("com.eg.android.AlipayGphone/com.alipay.android.app.TransProcessPayActivity");
        authComponents.add("com.eg.android.AlipayGphone/com.alipay.mobile.quinox.SchemeLauncherActivity");
        authComponents.add("com.taobao.taobao/com.taobao.android.auth.AuthEntranceActivity");

        // 京东授权
        authComponents.add("com.jingdong.app.mall/com.jingdong.app.mall.open.InterfaceActivity");

        // 抖音授权
        authComponents.add("com.ss.android.ugc.aweme/com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity");

        // 快手授权
        authComponents.add("com.smile.gifmaker/com.yxcorp.plugin.qrcode.AuthorizationActivity");

        //银联授权调起
        authComponents.add("com.unionpay/com.unionpay.uppay.PayActivity");
        authComponents.add("com.unionpay/com.unionpay.UPPayWapActivity");

        wxPayComponents.add("com.tencent.mm/com.tencent.mm.plugin.base.stub.WXPayEntryActivity");

        // 回调识别关键字
        callbackActivitySuffixes.add(".wxapi.WXEntryActivity");
        callbackActivitySuffixes.add(".wxapi.WXPayEntryActivity");
        callbackActivitySuffixes.add(".qq.QQPayCallbackActivity");
        callbackActivitySuffixes.add("com.tencent.tauth.AuthActivity");
        callbackActivitySuffixes.add(".ttopenapi.TtEntryActivity");
        callbackActivitySuffixes.add("com.ss.android.ugc.aweme.ttopenapi.TtEntryActivity");
        callbackActivitySuffixes.add(".bdopen.BdEntryActivity");
        callbackActivitySuffixes.add(".douyinapi.DouYinEntryActivity");
        callbackActivitySuffixes.add("com.ss.android.account.activity.DouyinEntryActivity");


        callbackActivitySuffixes.add(".ResultActivity");
        callbackActivitySuffixes.add(".bm.login.context.LoginInterfaceActivity");
        callbackActivitySuffixes.add("com.jd.wjloginclient.InterfaceActivity");// 京东
        callbackActivitySuffixes.add(".login.JDAuthLoginActivity");// 京东
        redirectPackages.put("com.taobao.litetao", "com.taobao.ltao.login.AlipaySSOResultActivity");
    }


    /**
     * requestCode is unboxed by putInt, so it must be non-null.
     */
    public static Intent createBridgeIntent(Intent intent, Integer requestCode, Bundle options, ComponentName componentName, IBinder callerToken) {
        Intent bridgeIntent = new Intent();
        // Addressed to the host's prepare stub. The original intent, options, target component and
        // sender identity travel together in one nested bundle under EXTRA_BRIDGE.
        bridgeIntent.setClassName(ChaosCore.getInstance().getHostPackageName(), StubBridgePrepareActivity.class.getCanonicalName());

        Bundle bridgeBundle = new Bundle();
        intent.setFlags(intent.getFlags());
        bridgeBundle.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT, intent);
        bridgeBundle.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_OPTIONS, options);
        bridgeBundle.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_COMPONENT_NAME, componentName);
        bridgeBundle.putInt(ChaosIntentKeys.EXTRA_BRIDGE_REQUEST_CODE, requestCode);
        bridgeBundle.putString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_HOST_PKG, ChaosCore.getInstance().getHostPackageName());
        bridgeBundle.putString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_PLUGIN_PKG, ChaosRuntime.PLUGIN_PACKAGE);
        bridgeIntent.putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridgeBundle);
        return bridgeIntent;
    }

    // 某个插件下某个应用需要re bridge
    public static Intent createReBridgeIntent(Intent intent, Integer requestCode, Bundle options, String bridgePackage) {
        Intent bridgeIntent = new Intent();
        // Targets the stub activity class inside bridgePackage, so that package must declare the
        // stub.
        bridgeIntent.setClassName(bridgePackage, StubBridgeActivity.class.getName());

        Bundle bridgeBundle = new Bundle();
        bridgeBundle.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT, intent);
        bridgeBundle.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_OPTIONS, options);
        bridgeBundle.putInt(ChaosIntentKeys.EXTRA_BRIDGE_REQUEST_CODE, requestCode);
        bridgeBundle.putString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_HOST_PKG, ChaosCore.getInstance().getHostPackageName());
        bridgeBundle.putString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_PLUGIN_PKG, ChaosRuntime.PLUGIN_PACKAGE);
        // Flag that tells the receiver this is a re-bridge. Unlike createBridgeIntent, no target
        // component name is carried here.
        bridgeBundle.putInt(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_IS_RE_BRIDGE, 1);
        bridgeIntent.putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridgeBundle);
        return bridgeIntent;
    }


    /**
     * 获取某个插件下的全部包装好的应用
     *
     * @param pluginPackage 包名
     * @return 应用列表
     */
    public static List<BridgeApp> getPluginApps(String pluginPackage) {
        List<BridgeApp> list = new ArrayList<>();
        // GET_META_DATA is needed so that applicationInfo.metaData is filled in; without it every
        // package would be skipped below.
        List<PackageInfo> packageInfoList = ChaosCore.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packageInfoList != null) {
            PackageInfo firstInstalled = null;
            for (PackageInfo p : packageInfoList) {
                ApplicationInfo applicationInfo = p.applicationInfo;
                // Only packages with these name prefixes, or the two exact names, are candidates
                // for being a plugin's app.
                if (applicationInfo.packageName.startsWith("dkmodel") || applicationInfo.packageName.startsWith("dkplugin")
                        || applicationInfo.packageName.startsWith("dkfsapp")
                        || "com.welrovex.chaosapp".equals(applicationInfo.packageName)
                        || "com.welrovex.chaosapp_test".equals(applicationInfo.packageName)) {
                    if (applicationInfo.metaData == null) {
                        continue;
                    }
                    // 是某个插件下的应用程序
                    if (pluginPackage.equals(applicationInfo.metaData.getString("PLUGIN_PACKAGE", ""))) {
                        // firstInstalled ends as the earliest installed matching package. On equal times the
                        // first one seen stays.
                        if (firstInstalled == null) {
                            firstInstalled = p;
                        } else {
                            if (firstInstalled.firstInstallTime > p.firstInstallTime) {
                                firstInstalled = p;
                            }
                        }
                        // A missing key gives 0, which then falls into the older flag value 1.
                        int coreVersion = applicationInfo.metaData.getInt("CORE_VERSION", 0);
                        BridgeApp app = new BridgeApp();
                        app.setLabel(applicationInfo.loadLabel(ChaosCore.getInstance().getPackageManager()).toString());
                        app.setPackageName(applicationInfo.packageName);
                        app.setPluginPackage(pluginPackage);
                        app.setFirstInstallTime(p.firstInstallTime);
                        // For example, CORE_VERSION 270 gives flag 0, while 269 or a missing key
                        // gives 1.
                        if (coreVersion >= 270) {
                            // 新版
                            app.setCoreVersionFlag(0);
                        } else {
                            app.setCoreVersionFlag(1);
                        }
                        list.add(app);
                    }

                }
            }
            // firstInstalled is non-null here because the list is not empty. Priority is set only when there
            // are several apps.
            if (list.size() > 1) {
                for (BridgeApp app : list) {
                    // The earliest installed app gets priority 0 and every other app gets 1.
                    if (app.getPackageName().equals(firstInstalled.packageName)) {
                        app.setPriority(0);
                    } else {
                        app.setPriority(1);
                    }
                }
                // Orders the apps from earliest to latest first install time.
                Collections.sort(list, new Comparator<BridgeApp>() {
                    @Override
                    public int compare(BridgeApp o1, BridgeApp o2) {
                        if (o1.getFirstInstallTime() < o2.getFirstInstallTime()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
            }
        }
        // Empty when no package matches or the package manager returns null.
        return list;
    }


    public static boolean isMainLauncherIntent(Intent intent, String targetPackage) {
        if (intent != null) {
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            // The action is compared without case; the categories must include LAUNCHER.
            if ("android.intent.action.MAIN".equalsIgnoreCase(action)
                    && categories != null && categories.contains("android.intent.category.LAUNCHER")) {
                return mainLauncherPackages.contains(targetPackage);
            }
        }
        return false;
    }

    public static boolean isAuthComponent(Intent intent, ComponentName componentName) {
        boolean isMatch = false;
        if (componentName != null) {
            // For example, package com.sina.weibo with class com.sina.weibo.SSOActivity forms the
            // key "com.sina.weibo/com.sina.weibo.SSOActivity", which is in the set.
            isMatch = authComponents.contains(String.format("%s/%s", componentName.getPackageName(), componentName.getClassName()));
            if (isMatch && "com.oppo.usercenter".equals(componentName.getPackageName())) {
                // The user-center component counts as auth only when that package is not installed
                // as a plugin inside the environment.
                return !ChaosCore.getInstance().isPluginInstalled2("com.oppo.usercenter");
            }
            // 启动了微信首页
            if (!isMatch) {
                // A component not in the table still counts when the intent is a MAIN/LAUNCHER
                // start of one of mainLauncherPackages.
                return isMainLauncherIntent(intent, componentName.getPackageName());
            }
        }
        return isMatch;
    }

    public static boolean isCallbackComponent(ComponentName componentName) {
        if (componentName != null) {
            // replace removes every occurrence of the package name, not just a leading one.
            String suffix = componentName.getClassName().replace(componentName.getPackageName(), "");
            boolean isCallback = callbackActivitySuffixes.contains(suffix);
            if (isCallback) {
                return isCallback;
            }
            // Falls back to the redirect map. An unknown package gives null, and equals(null) is
            // false. For example, com.taobao.litetao with class
            // com.taobao.ltao.login.AlipaySSOResultActivity returns true.
            return componentName.getClassName().equals(redirectPackages.get(componentName.getPackageName()));
        }
        return false;
    }

    public static boolean isWxPayComponent(ComponentName componentName) {
        if (componentName != null) {
            // Only an exact "package/class" key matches; a subclass or alias name does not.
            return wxPayComponents.contains(String.format("%s/%s", componentName.getPackageName(), componentName.getClassName()));
        }
        return false;
    }

    /**
     * A component of an app outside the virtual environment, neither the host nor an installed
     * plugin, is left to the system.
     */
    public static boolean shouldBypass(ComponentName componentName) {
        if (componentName == null) {
            return false;
        }
        String pkg = componentName.getPackageName();
        // The host package and installed plugins return false; for any other package this returns
        // true.
        return !pkg.equals(ChaosCore.getInstance().getHostPackageName()) && !ChaosCore.getInstance().isPluginInstalled2(pkg);
    }
}
