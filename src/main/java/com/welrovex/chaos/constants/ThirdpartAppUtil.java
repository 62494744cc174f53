/*
 * Decides, for a package being handled, which helper apps the virtual environment needs. Depending
 * on device maker, API level and what the package declares (activities or metadata), it installs
 * vendor helper apps as hidden apps or uninstalls plugin packages. checkThirdpartApps is the entry
 * point, and the two private methods are its helpers. A static flag makes a call that starts while
 * another is still running return early. A stored preference makes the bulk removal run in full on
 * the first check, and later only when either of two plugins is installed.
 */
package com.welrovex.chaos.constants;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.PackageCompat;
import com.welrovex.chaos.helper.utils.PackageUtils;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.dkplat.PrefsStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThirdpartAppUtil {
    /**
     * True while a check runs; a call that finds it set only logs and returns.
     */
    static boolean checkInProgress;

    /**
     * A package in this set makes checkThirdpartApps return before any other step.
     */
    public static Set<String> skipPackages = new HashSet<String>() {
        {
            add("com.tencent.mm");
            add("com.tencent.mobileqq");
        }
    };

    /**
     * Installs helperPkg as a hidden app when pkg declares at least one of activities. Names
     * starting with "." are taken relative to pkg, so ".Proxy" in "a.b" becomes "a.b.Proxy".
     * Nothing happens when pkg is the helper itself or the helper is not installed on the device.
     */
    private static void bridgeActivityIfPresent(String pkg, String helperPkg, String[] activities) {
        if (pkg.equals(helperPkg)) {
            return;
        }
        ApplicationInfo info = null;
        try {
            // Any lookup failure leaves info null, which ends the method just below.
            info = ChaosCore.getInstance().getPackageManager().getApplicationInfo(helperPkg, 0);
        } catch (Exception e) {
            // do nothing.
        }
        if (info == null) {
            return;
        }
        // For this helper the bitness must match the process (abiFlag 0 is 64-bit, 1 is 32-bit). A
        // 64-bit process holding a 32-bit plugin copy uninstalls it and returns, and the reverse
        // case does the same.
        if ("com.oppo.usercenter".equals(helperPkg)) {
            PluginInfo pluginInfo = ChaosCore.getInstance().getPluginInfo2(helperPkg);
            if (pluginInfo != null) {
                if (ChaosRuntime.is64BitProcess && pluginInfo.abiFlag == 1) {
                    ChaosCore.getInstance().uninstallPlugin(helperPkg);
                    return;
                } else if (!ChaosRuntime.is64BitProcess && pluginInfo.abiFlag == 0) {
                    ChaosCore.getInstance().uninstallPlugin(helperPkg);
                    return;
                }
            } else {
                // With no plugin copy, a device copy of the other bitness means the helper is not
                // bridged at all.
                int abiFlag = PackageCompat.getAbiFlag(info);
                if (ChaosRuntime.is64BitProcess && abiFlag == 1) {
                    return;
                } else if (!ChaosRuntime.is64BitProcess && abiFlag == 0) {
                    return;
                }
            }
        }
        for (String activity : activities) {
            Intent intent = new Intent();
            if (activity.startsWith(".")) {
                activity = pkg + activity;
            }
            intent.setClassName(pkg, activity);
            List<ResolveInfo> list = ChaosCore.getInstance().getPackageManager().queryIntentActivities(intent, 0);
            // One resolving activity is enough; the loop stops after the first install.
            if (list != null && list.size() > 0) {
                ChaosCore.installHiddenApp(helperPkg);
                break;
            }
        }
    }

    private static void uninstallNonPluginPackage(String pkg) {
        // Keeps the bulk removal from uninstalling ChaosRuntime.PLUGIN_PACKAGE itself.
        if (!pkg.equals(ChaosRuntime.PLUGIN_PACKAGE)) {
            ChaosCore.getInstance().uninstallPlugin(pkg);
        }
    }

    public static void checkThirdpartApps(String pkg) {
        if (checkInProgress) {
            Log.e("测试", "checkThirdpartApps 忽略");
            return;
        }
        checkInProgress = true;
        if (skipPackages.contains(pkg)) {
            checkInProgress = false;
            return;
        }
        // An exact, case-sensitive match on the manufacturer string, unlike the case-insensitive
        // vendor checks in BuildCompat.
        if (ChaosRuntime.MANUFACTURER.equals("OPPO")) {
            bridgeActivityIfPresent(pkg, "com.oppo.usercenter", new String[]{"com.nearme.game.sdk.component.proxy.ProxyActivity"});
        }
        // From API 29, these three kinds of package get the openid helper, but only when the
        // DEVICE string contains the vendor name.
        if (BuildCompat.isQ()) {
            if ("paydex.app".equals(pkg) || pkg.contains("vtoken") || "cn.weizhennic.plus".equals(pkg)) {
                if (ChaosRuntime.DEVICE.contains("OPPO")) {
                    ChaosCore.installHiddenApp("com.heytap.openid");
                }
            }
        }

        // 微信 QQ卸载
        if (1 == PrefsStore.getInt("IS_BRIDGE_DELETE_EXIST", 1)) {
            // The preference defaults to 1, so the first check removes the whole list and stores
            // 0. Later checks repeat the removal only when one of the two messaging plugins is
            // installed again.
            removeKnownThirdpartApps();
            PrefsStore.putInt("IS_BRIDGE_DELETE_EXIST", 0);
        } else {
            // 如果之前已经安装过这些应用，则删除
            boolean isWeChat = ChaosCore.getInstance().isPluginInstalled2("com.tencent.mm");
            boolean isQQ = ChaosCore.getInstance().isPluginInstalled2("com.tencent.mobileqq");
            if (isWeChat || isQQ) {
                removeKnownThirdpartApps();
            }
        }

        // Lowercased once, so the ".mi" and ".huawei" suffix checks match whatever the case of
        // PLUGIN_PACKAGE.
        String pluPkg = ChaosRuntime.PLUGIN_PACKAGE.toLowerCase();
        // 小米支付sdk预安装
        if (ChaosRuntime.DEVICE.contains("Xiaomi") || pluPkg.endsWith(".mi")) {
            Log.e("预安装", "device = " + ChaosRuntime.DEVICE);
            Intent intent = new Intent();
            // The game service is installed only when pkg declares this exact activity class.
            intent.setClassName(pkg, "com.xiaomi.gamecenter.sdk.ui.MiActivity");
            List<ResolveInfo> resolveInfos = ChaosCore.getInstance().getPackageManager().queryIntentActivities(intent, 0);
            Log.e("预安装", "list = " + resolveInfos);
            if (resolveInfos != null && resolveInfos.size() > 0) {
                ChaosCore.installHiddenApp("com.xiaomi.gamecenter.sdk.service");
            }
        }
        // 华为账号
        if (BuildCompat.isHuawei() || BuildCompat.isHonor()
                || pluPkg.endsWith(".huawei")
                    || "com.huawei.gamebox".equals(pkg)) {
            // Below API 24 this branch changes nothing.
            if (BuildCompat.isNougat()) {
                try {
                    boolean skipHms = PackageUtils.shouldSkipHms(pkg);
                    // When skipped, an already installed core plugin is removed rather than just
                    // left alone.
                    if (skipHms) {
                        if (ChaosCore.getInstance().isPluginInstalled2("com.huawei.hwid")) {
                            ChaosCore.getInstance().uninstallPlugin("com.huawei.hwid");
                        }
                    } else {
                        // GET_META_DATA is needed for metaData to be filled in. If the package has
                        // no metadata at all, the core plugin is neither installed nor removed.
                        ApplicationInfo appInfo = ChaosCore.getInstance().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                        if (appInfo.metaData != null) {
                            // Either of two metadata keys marks the SDK; the second is read only
                            // when the first is absent.
                            Object hmsClientMeta = appInfo.metaData.get("com.huawei.hms.client.service.name:hwid");
                            if (hmsClientMeta == null) {
                                hmsClientMeta = appInfo.metaData.get("com.huawei.hms.client.appid");
                            }
                            if (hmsClientMeta != null) {
                                //客户端集成了HMSSDK，安装HMSCore插件
                                ChaosCore.installHiddenApp("com.huawei.hwid");
                                //如果插件没有运行，则开启插件进程
                                if (!ActivityManagerProxy.getInstance().isPluginRunning2("com.huawei.hwid")) {
                                    // Starts the core service only when its plugin process is not
                                    // already running.
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("com.huawei.hwid", "com.huawei.hms.core.service.HMSCoreService"));
                                    ActivityManagerProxy.getInstance().startService2(intent);
                                }
                            } else {
                                if (ChaosCore.getInstance().isPluginInstalled2("com.huawei.hwid")) {
                                    ChaosCore.getInstance().uninstallPlugin("com.huawei.hwid");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, such as pkg not being found, also removes the core plugin.
                    e.printStackTrace();
                    if (ChaosCore.getInstance().isPluginInstalled2("com.huawei.hwid")) {
                        ChaosCore.getInstance().uninstallPlugin("com.huawei.hwid");
                    }
                }
            }
        } else {
            Log.e("华为账号", "after pluPkg = " + pkg);
        }
        checkInProgress = false;
    }

    /**
     * Uninstalls each listed plugin package, except one equal to PLUGIN_PACKAGE.
     */
    public static void removeKnownThirdpartApps() {
        uninstallNonPluginPackage("com.ss.android.ugc.aweme");
        uninstallNonPluginPackage("im.yixin");
        uninstallNonPluginPackage("com.ss.android.article.news");
        uninstallNonPluginPackage("com.wuba.zhuanzhuan");
        uninstallNonPluginPackage("com.jingdong.app.mall");
        uninstallNonPluginPackage("com.tencent.mobileqq");
        uninstallNonPluginPackage("com.tencent.mm");
        uninstallNonPluginPackage("com.sina.weibo");
    }

}
