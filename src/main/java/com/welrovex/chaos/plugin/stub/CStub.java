/*
 * Reads launch details that were packed into a stub intent's "stub.*" extras into StubInfo or
 * StubIntent holders. getStubInfo serves component launches and carries caller, affinity and task
 * data. getStubInfoByServiceIntent needs only the target intent and a ServiceInfo. getStubIntent
 * picks between a component-targeted and a package-targeted intent. Each method returns null
 * instead of a holder when its checks fail.
 */
package com.welrovex.chaos.plugin.stub;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;

public class CStub {
    public static String ACTION_START_SERVICE = "plug.action.start_service";

    /**
     * Holds the unpacked launch data. taskId is set by neither constructor, so it stays 0 until
     * assigned directly.
     */
    public static class StubInfo {
        public int cUserId;
        public Intent intent;
        public ComponentName componentName;
        public ComponentInfo componentInfo;
        public String callerPkg;
        public String callerActivity;
        public String affinity;
        public Intent taskRoot;
        public int clearTarget;
        public int taskId;
        public int callerTaskId;

        /**
         * Short form used for services. Caller, affinity and task fields stay null or 0.
         */
        public StubInfo(int cUserId, Intent intent, ComponentName componentName, ComponentInfo componentInfo) {
            this.cUserId = cUserId;
            this.intent = intent;
            this.componentName = componentName;
            this.componentInfo = componentInfo;
        }

        /**
         * The task parameter is stored as taskRoot. taskId is not a parameter.
         */
        public StubInfo(int cUserId, Intent intent,
                        ComponentName componentName, ComponentInfo componentInfo,
                        String callerPkg, String callerActivity,
                        String affinity, Intent task, int clearTarget,
                        int callerTaskId) {
            this.cUserId = cUserId;
            this.intent = intent;
            this.componentName = componentName;
            this.componentInfo = componentInfo;
            this.callerPkg = callerPkg;
            this.callerActivity = callerActivity;
            this.affinity = affinity;
            this.taskRoot = task;
            this.clearTarget = clearTarget;
            this.callerTaskId = callerTaskId;
        }

        @Override
        public String toString() {
            return "StubInfo{" +
                    "cUserId=" + cUserId +
                    ", taskId=" + taskId +
                    ", intent=" + intent +
                    ", componentName=" + componentName +
                    ", componentInfo=" + componentInfo +
                    ", callerPkg='" + callerPkg + '\'' +
                    ", callerActivity='" + callerActivity + '\'' +
                    ", affinity='" + affinity + '\'' +
                    ", taskRoot=" + taskRoot +
                    ", clearTarget=" + clearTarget +
                    ", callerTaskId=" + callerTaskId +
                    '}';
        }
    }


    public static class StubIntent {

        public ComponentName componentName;
        public Intent intent;

        /**
         * userId and pkgName are accepted but not kept; only the component name and intent are
         * stored.
         */
        public StubIntent(int userId, String pkgName, ComponentName componentName, Intent stubIntent) {
            this.componentName = componentName;
            this.intent = stubIntent;

        }
    }

    /**
     * Requires a MIME type on the stub intent plus the component info, target intent and component
     * name extras. Missing string extras stay null.
     */
    public static StubInfo getStubInfo(Intent stubIntent) {

        // A stub intent without a type is rejected before any extra is read.
        if (stubIntent.getType() == null) {
            return null;
        }

        ComponentInfo componentInfo = stubIntent.getParcelableExtra("stub.componentInfo");
        ComponentName componentName = stubIntent.getParcelableExtra("stub.componentName");
        Intent intent = stubIntent.getParcelableExtra("stub.intent");
        String caller = stubIntent.getStringExtra("stub.caller.package");
        String callerActivity = stubIntent.getStringExtra("stub.caller.activity");
        // A missing user id defaults to 0, as do the clear-target and caller task id values.
        int cuserid = stubIntent.getIntExtra("stub.userId", 0);
        String affinity = stubIntent.getStringExtra("stub.affinity");
        Intent taskRoot = stubIntent.getParcelableExtra("stub.task.root");
        int clearTarget = stubIntent.getIntExtra("stub.clear.target", 0);
        int parentTaskId = stubIntent.getIntExtra("stub.caller.taskId", 0);


        if (componentInfo == null || intent == null || componentName == null) {
            return null;
        }

        // componentName is filled in only when the target has none, so an explicit component
        // already on the target wins.
        if (intent.getComponent() == null) {
            intent.setComponent(componentName);
        }

        return new StubInfo(cuserid, intent, componentName, componentInfo, caller,
                callerActivity, affinity, taskRoot, clearTarget, parentTaskId);
    }

    public static StubInfo getStubInfoByServiceIntent(Intent stubIntent) {

        Intent intent = stubIntent.getParcelableExtra("stub.intent");
        ServiceInfo serviceInfo = stubIntent.getParcelableExtra("stub.componentInfo");
        int cuserid = stubIntent.getIntExtra("stub.userId", 0);

        if (intent == null || serviceInfo == null) {
            return null;
        }

        // The component name is built from the ServiceInfo's packageName and name. Any
        // stub.componentName extra is ignored here.
        return new StubInfo(cuserid, intent, new ComponentName(serviceInfo.packageName, serviceInfo.name), serviceInfo);
    }

    public static StubIntent getStubIntent(Intent stubIntent) {
        try {
            // The default of -1 makes a missing user id fail the check below. A user id of 0 is
            // also rejected, and both cases return null.
            int cuserId = stubIntent.getIntExtra("stub.userId", -1);
            ComponentName componentName = stubIntent.getParcelableExtra("stub.componentName");
            Intent intent = stubIntent.getParcelableExtra("stub.intent");
            String creator = stubIntent.getStringExtra("stub.creator");
            if (cuserId > 0) {
                if (componentName != null) {
                    // This overwrites any component already on the target. A missing stub.intent
                    // throws here, is caught below, and yields null.
                    intent.setComponent(componentName);
                    return new StubIntent(cuserId, null, componentName, intent);
                } else {
                    // With no component, the target is limited to the creator package. The holder
                    // then has a null componentName.
                    intent.setPackage(creator);
                    return new StubIntent(cuserId, creator, null, intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
