/*
 * Holds two fixed sets of permission names, one account-related and one sensitive, and checks an
 * app op for the current app by calling AppOpsManager through reflection.
 */
package com.welrovex.chaos.helper.utils;

import android.app.AppOpsManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

//使用反射来判断是否有权限

public class PermissionUtils {
    public static final Set<String> accountPermissions;
    public static final Set<String> sensitivePermissions;
    static{
        accountPermissions = new HashSet<>();
        accountPermissions.add("android.permission.GET_ACCOUNTS");
        accountPermissions.add("android.permission.GET_ACCOUNTS_PRIVILEGED");
        accountPermissions.add("android.permission.MANAGE_ACCOUNTS");
        accountPermissions.add("android.permission.ACCOUNT_MANAGER");
        accountPermissions.add("android.permission.BACKUP");
        
        sensitivePermissions = new HashSet<>();
        sensitivePermissions.add("android.permission.RECORD_AUDIO");
        sensitivePermissions.add("android.permission.ACCESS_COARSE_LOCATION");
    }

    public static boolean isAccountOpAllowed(Context context) {
        AppOpsManager appOps =(AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        // Starting at 1 means a failed reflective lookup or call, whose exception is swallowed,
        // ends with the method reporting not allowed.
        int result = 1;
        try {
            Method checkOp = appOps.getClass().getMethod("checkOpNoThrow",int.class, int.class,String.class);
            // The op is checked against this process's uid and the context's package name.
            result = (int)checkOp.invoke(appOps, 10021,android.os.Process.myUid(), context.getPackageName());
        } catch (Throwable e) {
        }
        // Only a returned mode of 0 counts as allowed.
        return result==0;
    }
}
