/*
 * Relays a launch to a target activity and then closes itself. Each of the 162 empty nested
 * subclasses inherits one onCreate, which unpacks the incoming intent into an IntentInfoParcel and
 * compares the target's process name with ChaosRuntime.sProcessName. When they match, the
 * HCallbackStub hook is checked, the target intent's extras class loader is switched to the plugin
 * class loader, and the intent is started from here. Otherwise the launch is handed to
 * ActivityManagerProxy. In every case finish() runs last, so a stub instance lives only for one
 * onCreate call.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.HookFactory;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.parcel.IntentInfoParcel;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.hook.android.am.HCallbackStub;

/**
 * 启动插件中activity，起到代理中转作用
 */
public abstract class StubActivity extends Activity {

    /**
     * The only lifecycle override in the class, so all stub behavior for every subclass happens
     * inside this one call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means Activity.onCreate restores no saved
        // fragment state, even when the system recreates this stub; the real bundle is still
        // looked at on the next lines.
        super.onCreate(null);
        // Only a non-null bundle goes to BundleBinders.clearParcelled; a first launch has none, so
        // the call is skipped.
        if(savedInstanceState != null){
            BundleBinders.clearParcelled(savedInstanceState);
        }
        // Routing data comes from the launching intent rather than saved state, and getIntent
        // returns the same intent after recreation, so a recreated stub repeats the same relay.
        Intent intent = getIntent();
        IntentInfoParcel intentInfo = new IntentInfoParcel(intent);
        // A null target intent means there is nothing to relay, and control falls straight through
        // to finish() without starting anything.
        if(intentInfo.intent != null){
            // TextUtils.equals is null-safe and treats two nulls as equal, so a null name on both
            // sides takes the direct branch while a null on one side goes to the proxy; for
            // example "app:p1" against "app:p1" starts here, "app:p2" against "app:p1" is
            // forwarded.
            if(TextUtils.equals(intentInfo.info.processName, ChaosRuntime.sProcessName)){
                // same process: make sure the activity manager callback hook is in place, then start directly
                HookFactory.getInstance().checkHook(HCallbackStub.class);
                // Set before the intent leaves this method, so extras whose classes live in the
                // plugin are unparcelled with PluginImpl's plugin class loader instead of the
                // default one.
                intentInfo.intent.setExtrasClassLoader(PluginImpl.get().getPluginClassLoader());
                // Called on this stub, so the stub is the launching activity and the target starts
                // from within the current process.
                startActivity(intentInfo.intent);
            } else {
                // For a target that runs in another process, no hook check or class-loader change
                // is done here; the intent is only forwarded.
                ActivityManagerProxy.getInstance().startActivityByIntent(intentInfo.intent);
            }
        }
        // Runs on every path, including a null target intent, so no stub remains on the back stack
        // after onCreate returns.
        finish();
    }

    /**
     * Adds no fields or methods and runs only the inherited onCreate. Android launches activities
     * by class name, so each of the 81 L-classes and 81 C-classes is a separate launchable name
     * backed by identical code; any manifest entry or string naming one of them has to change
     * together with it.
     */
    public static class L80 extends StubActivity {
    }

    public static class L79 extends StubActivity {
    }

    public static class L78 extends StubActivity {
    }

    public static class L77 extends StubActivity {
    }

    public static class L76 extends StubActivity {
    }

    public static class L75 extends StubActivity {
    }

    public static class L74 extends StubActivity {
    }

    public static class L73 extends StubActivity {
    }

    public static class L72 extends StubActivity {
    }

    public static class L71 extends StubActivity {
    }

    public static class L70 extends StubActivity {
    }

    public static class L69 extends StubActivity {
    }

    public static class L68 extends StubActivity {
    }

    public static class L67 extends StubActivity {
    }

    public static class L66 extends StubActivity {
    }

    public static class L65 extends StubActivity {
    }

    public static class L64 extends StubActivity {
    }

    public static class L63 extends StubActivity {
    }

    public static class L62 extends StubActivity {
    }

    public static class L61 extends StubActivity {
    }

    /**
     * Same as the other empty subclasses: its whole behavior is the shared onCreate, so a change
     * there reaches every stub at once.
     */
    public static class L60 extends StubActivity {
    }

    public static class L59 extends StubActivity {
    }

    public static class L58 extends StubActivity {
    }

    public static class L57 extends StubActivity {
    }

    public static class L56 extends StubActivity {
    }

    public static class L55 extends StubActivity {
    }

    public static class L54 extends StubActivity {
    }

    public static class L53 extends StubActivity {
    }

    public static class L52 extends StubActivity {
    }

    public static class L51 extends StubActivity {
    }

    public static class L50 extends StubActivity {
    }

    public static class L49 extends StubActivity {
    }

    public static class L48 extends StubActivity {
    }

    public static class L47 extends StubActivity {
    }

    public static class L46 extends StubActivity {
    }

    public static class L45 extends StubActivity {
    }

    public static class L44 extends StubActivity {
    }

    public static class L43 extends StubActivity {
    }

    public static class L42 extends StubActivity {
    }

    public static class L41 extends StubActivity {
    }

    /**
     * No overrides; routing for this name depends only on the intent it is started with.
     */
    public static class L40 extends StubActivity {
    }

    public static class L39 extends StubActivity {
    }

    public static class L38 extends StubActivity {
    }

    public static class L37 extends StubActivity {
    }

    public static class L36 extends StubActivity {
    }

    public static class L35 extends StubActivity {
    }

    public static class L34 extends StubActivity {
    }

    public static class L33 extends StubActivity {
    }

    public static class L32 extends StubActivity {
    }

    public static class L31 extends StubActivity {
    }

    public static class L30 extends StubActivity {
    }

    public static class L29 extends StubActivity {
    }

    public static class L28 extends StubActivity {
    }

    public static class L27 extends StubActivity {
    }

    public static class L26 extends StubActivity {
    }

    public static class L25 extends StubActivity {
    }

    public static class L24 extends StubActivity {
    }

    public static class L23 extends StubActivity {
    }

    public static class L22 extends StubActivity {
    }

    public static class L21 extends StubActivity {
    }

    public static class L20 extends StubActivity {
    }

    public static class L19 extends StubActivity {
    }

    public static class L18 extends StubActivity {
    }

    public static class L17 extends StubActivity {
    }

    public static class L16 extends StubActivity {
    }

    public static class L15 extends StubActivity {
    }

    public static class L14 extends StubActivity {
    }

    public static class L13 extends StubActivity {
    }

    public static class L12 extends StubActivity {
    }

    public static class L11 extends StubActivity {
    }

    public static class L10 extends StubActivity {
    }

    public static class L9 extends StubActivity {
    }

    public static class L8 extends StubActivity {
    }

    public static class L7 extends StubActivity {
    }

    public static class L6 extends StubActivity {
    }

    public static class L5 extends StubActivity {
    }

    public static class L4 extends StubActivity {
    }

    public static class L3 extends StubActivity {
    }

    public static class L2 extends StubActivity {
    }

    public static class L1 extends StubActivity {
    }

    /**
     * Last of the L series, which runs from L80 down to L0 with no gaps.
     */
    public static class L0 extends StubActivity {
    }

    /**
     * First of the C series, which mirrors the L series one to one with its own 81 names from C80
     * down to C0 and the same inherited onCreate.
     */
    public static class C80 extends StubActivity {
    }

    public static class C79 extends StubActivity {
    }

    public static class C78 extends StubActivity {
    }

    public static class C77 extends StubActivity {
    }

    public static class C76 extends StubActivity {
    }

    public static class C75 extends StubActivity {
    }

    public static class C74 extends StubActivity {
    }

    public static class C73 extends StubActivity {
    }

    public static class C72 extends StubActivity {
    }

    public static class C71 extends StubActivity {
    }

    public static class C70 extends StubActivity {
    }

    public static class C69 extends StubActivity {
    }

    public static class C68 extends StubActivity {
    }

    public static class C67 extends StubActivity {
    }

    public static class C66 extends StubActivity {
    }

    public static class C65 extends StubActivity {
    }

    public static class C64 extends StubActivity {
    }

    public static class C63 extends StubActivity {
    }

    public static class C62 extends StubActivity {
    }

    public static class C61 extends StubActivity {
    }

    public static class C60 extends StubActivity {
    }

    public static class C59 extends StubActivity {
    }

    public static class C58 extends StubActivity {
    }

    public static class C57 extends StubActivity {
    }

    public static class C56 extends StubActivity {
    }

    public static class C55 extends StubActivity {
    }

    public static class C54 extends StubActivity {
    }

    public static class C53 extends StubActivity {
    }

    public static class C52 extends StubActivity {
    }

    public static class C51 extends StubActivity {
    }

    public static class C50 extends StubActivity {
    }

    public static class C49 extends StubActivity {
    }

    public static class C48 extends StubActivity {
    }

    public static class C47 extends StubActivity {
    }

    public static class C46 extends StubActivity {
    }

    public static class C45 extends StubActivity {
    }

    public static class C44 extends StubActivity {
    }

    public static class C43 extends StubActivity {
    }

    public static class C42 extends StubActivity {
    }

    public static class C41 extends StubActivity {
    }

    /**
     * No overrides here either; the class name is the only thing that sets it apart from its
     * siblings.
     */
    public static class C40 extends StubActivity {
    }

    public static class C39 extends StubActivity {
    }

    public static class C38 extends StubActivity {
    }

    public static class C37 extends StubActivity {
    }

    public static class C36 extends StubActivity {
    }

    public static class C35 extends StubActivity {
    }

    public static class C34 extends StubActivity {
    }

    public static class C33 extends StubActivity {
    }

    public static class C32 extends StubActivity {
    }

    public static class C31 extends StubActivity {
    }

    public static class C30 extends StubActivity {
    }

    public static class C29 extends StubActivity {
    }

    public static class C28 extends StubActivity {
    }

    public static class C27 extends StubActivity {
    }

    public static class C26 extends StubActivity {
    }

    public static class C25 extends StubActivity {
    }

    public static class C24 extends StubActivity {
    }

    public static class C23 extends StubActivity {
    }

    public static class C22 extends StubActivity {
    }

    public static class C21 extends StubActivity {
    }

    public static class C20 extends StubActivity {
    }

    public static class C19 extends StubActivity {
    }

    public static class C18 extends StubActivity {
    }

    public static class C17 extends StubActivity {
    }

    public static class C16 extends StubActivity {
    }

    public static class C15 extends StubActivity {
    }

    public static class C14 extends StubActivity {
    }

    public static class C13 extends StubActivity {
    }

    public static class C12 extends StubActivity {
    }

    public static class C11 extends StubActivity {
    }

    public static class C10 extends StubActivity {
    }

    public static class C9 extends StubActivity {
    }

    public static class C8 extends StubActivity {
    }

    public static class C7 extends StubActivity {
    }

    public static class C6 extends StubActivity {
    }

    public static class C5 extends StubActivity {
    }

    public static class C4 extends StubActivity {
    }

    public static class C3 extends StubActivity {
    }

    public static class C2 extends StubActivity {
    }

    public static class C1 extends StubActivity {
    }

    /**
     * Last of the C series; adding a stub means adding another empty subclass like this one.
     */
    public static class C0 extends StubActivity {
    }

}
