/*
 * Holds the names of the stub components and provider authorities that plugin components are
 * mapped onto, and builds the numbered name for a given slot. init rewrites the authority fields
 * from the host package and sets ServiceProxy.SERVICE_NAME, so it must run before the getters are
 * used; until then STUB_CP_AUTHORITY and its ABI variants hold only the bare prefix. The ABI-aware
 * getters choose the host package or a 32-bit or 64-bit support package from supportProcessABI and
 * the plugin's bitness. parseVpidByStubServiceName reverses getStubService.
 */
package com.welrovex.chaos.plugin.stub;

import android.content.pm.ActivityInfo;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.account.ServiceProxy;
import com.welrovex.chaosapp.application.BLYApplication;

import java.util.Locale;

/**
 * STUB资源池的管理工具类
 */
public class StubManifest
{
    public static String STUB_32BIT_SUPPORT_PKG = "com.welrovex.chaos32";
    public static String STUB_64BIT_SUPPORT_PKG = "com.welrovex.chaos64";
    public static String STUB_ACTIVITY = StubActivity.class.getName();
    public static String STUB_SERVICE = StubService.class.getName();
    public static String STUB_DIALOG = StubDialog.class.getName();
    public static String RESOLVER_ACTIVITY = ResolverActivity.class.getName();
    public static String STUB_CP_AUTHORITY = "plugin_provider_";
    public static String STUB_STUB_FILE_AUTHORITY = "plugin.fake.StubFileProvider";
    public static String STUB_CP_AUTHORITY_64BIT = "plugin_provider_";
    public static String STUB_CP_AUTHORITY_32BIT = "plugin_provider_";
    public static String STUB_CP_ASSIST_64BIT = "com.welrovex.chaos64.AssistProvider";
    public static String STUB_CP_ASSIST_32BIT = "com.welrovex.chaos32.AssistProvider";


    /**
     * 各STUB资源池的数量
     */
    public static int STUB_COUNT = 20;
    /**
     * Pool sizes; nothing shown here checks slot numbers against them.
     */
    public static int STUB_COUNT_PROXY = 81;

    public static void init() {
        String hostPackage = ChaosCore.getInstance().getHostPackageName();

        // Authorities become host + ".plugin_provider_" followed by a slot number appended by
        // getStubAuthority.
        STUB_CP_AUTHORITY = hostPackage + ".plugin_provider_";

        // Prepends to the current value, so init is meant to run once: for host "h.p" the field
        // becomes "h.p.plugin.fake.StubFileProvider", the authority that
        // StubFileProvider.selfAuthor uses.
        STUB_STUB_FILE_AUTHORITY = hostPackage + "." + STUB_STUB_FILE_AUTHORITY;

        STUB_CP_AUTHORITY_64BIT = "com.welrovex.chaos64.plugin_provider_";
        STUB_CP_AUTHORITY_32BIT = "com.welrovex.chaos32.plugin_provider_";

        // With a proxy host name set, the service provider is looked up under that package instead
        // of the host.
        if (BLYApplication.PROXY_HOST_NAME != null) {
            ServiceProxy.SERVICE_NAME = BLYApplication.PROXY_HOST_NAME + ".chaos.service.ServiceProvider";
        } else {
            ServiceProxy.SERVICE_NAME = hostPackage + ".chaos.service.ServiceProvider";
        }
    }

    // 通过类名截取出vpid
    private static int parseVpid(String stubName, String prefix) {
        if (stubName.startsWith(prefix)) {
            try {
                return Integer.parseInt(stubName.substring(prefix.length()));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    public static int parseVpidByStubServiceName(String stubServiceName) {
        return parseVpid(stubServiceName, STUB_SERVICE + "$P");
    }

    /**
     * 根据plugin的屏幕方向，在STUB资源池中选择容器
     * <pre>
     *     横屏(LANDSCAPE、SENSOR_LANDSCAPE)申请$L的{@link StubActivity}
     *     否则申请$C的{@link StubActivity}
     * </pre>
     * 返回 STUB资源池的容器名称
     */
    public static String getFakeActivityName(int vpid, ActivityInfo target, int flag) {
        // Only these two landscape values pick the $L pool; every other orientation, including
        // reverse landscape, gets $C. Example: vpid 2 in landscape gives StubActivity + "$L2".
        switch (target.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                return String.format(Locale.ENGLISH, "%s$L%d", STUB_ACTIVITY, vpid);
            default:
                return String.format(Locale.ENGLISH, "%s$C%d", STUB_ACTIVITY, vpid);
        }
    }

    /**
     * 获得相对应的{@link StubProvider}的权威者
     */
    public static String getStubAuthority(int authInfo, int supportProcessABI, boolean is64BitsPlugin) {
        // 64-bit plugin with ABI 1 uses the 32-bit support authority, a 32-bit plugin with ABI 0
        // uses the 64-bit one, and all other combinations use the host's. Example: authInfo 5,
        // 32-bit plugin, ABI 0 gives "com.welrovex.chaos64.plugin_provider_5".
        if (is64BitsPlugin) {
            if (supportProcessABI == 1) {
                return String.format(Locale.ENGLISH, "%s%d", STUB_CP_AUTHORITY_32BIT, authInfo);
            }
        } else if (supportProcessABI == 0) {
            return String.format(Locale.ENGLISH, "%s%d", STUB_CP_AUTHORITY_64BIT, authInfo);
        }

        return String.format(Locale.ENGLISH, "%s%d", STUB_CP_AUTHORITY, authInfo);
    }

    /**
     * 获得相对应的{@link StubProvider}的权威者
     */
    public static String getStubAuthority(int authInfo) {
        return String.format(Locale.ENGLISH, "%s%d", STUB_CP_AUTHORITY, authInfo);
    }

    /**
     * 获取Dialog专用的{@link #STUB_DIALOG}
     * @param target 目标activity信息
     */
    public static String getStubDialogName(int vpid, ActivityInfo target) {
        // Orientation is not considered here; dialogs always come from the $C pool.
        return String.format(Locale.ENGLISH, "%s$C%d", STUB_DIALOG, vpid);
    }


    /**
     * 获取运行对应位数程序的包名
     */
    public static String getStubPkgName(int supportProcessABI, boolean is64BitsPlugin) {
        // Same decision table as getStubAuthority, returning the package that hosts the matching
        // provider.
        if (is64BitsPlugin) {
            if (supportProcessABI == 1) return STUB_32BIT_SUPPORT_PKG;
        } else if (supportProcessABI == 0) {
            return STUB_64BIT_SUPPORT_PKG;
        }

        return ChaosCore.getInstance().getHostPackageName();
    }

    /**
     * 获取指定序号的stub service类名
     */
    public static String getStubService(int id) {
        // Example: id 7 gives StubService + "$P7", and parseVpidByStubServiceName turns that back
        // into 7.
        return String.format(Locale.ENGLISH, "%s$P%d", STUB_SERVICE, id);
    }
}
