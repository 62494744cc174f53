/*
 * Shows a bottom dialog that lets the user choose where an intercepted activity launch, carried in
 * a bridge bundle, should go: to the real target package itself or to one of the bridge apps that
 * PluginBridge lists for that package. onCreate unpacks the bundle's intent, options, request code
 * and target component, and showDialogSelectBridge then builds the picker; onResume builds it
 * again so the list reflects the current state. Picking a bridge app sends the whole bundle to
 * that app's StubBridgeActivity, possibly for a result, which onActivityResult passes straight
 * back to this activity's caller. Dismissing the dialog finishes the activity unless a for-result
 * bridge launch is pending (isRunBridgeTo).
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.bridge.BridgeApp;
import com.welrovex.chaos.plugin.bridge.PluginBridge;
import com.welrovex.chaosapp.R;
import com.welrovex.dkplat.aidl.MemberInfo;
import com.welrovex.dkplat.DisplayUtils;
import com.bumptech.glide.Glide;

import java.util.Iterator;
import java.util.List;

public class StubBridgePrepareActivity extends Activity {

    public static String TAG = "Bridge-Pre";

    //判断下哪些情况下可以根据要求触发转发
    boolean isCanUseSystem = false;

    /**
     * Current picker dialog, replaced on every rebuild; its dismiss listener finishes the
     * activity, so code that dismisses it for other reasons clears the listener first.
     */
    Dialog mDialog;

    /**
     * The EXTRA_BRIDGE bundle, kept whole so onSelectBridgeApp can pass it on unchanged; the
     * fields below are read out of it.
     */
    Bundle bundle;
    Bundle options;
    Intent intent;
    /**
     * -1 when the bundle has no request code, meaning the caller expects no result.
     */
    int requestCode;
    IBinder selfToken;
    ComponentName componentName;

    /**
     * Set only when a bridge app is started for a result, so the dismiss listener leaves this
     * activity alive to receive onActivityResult.
     */
    boolean isRunBridgeTo = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without a bridge bundle, or without a component name in it, the activity finishes at
        // once and shows no UI.
        bundle = getIntent().getBundleExtra(ChaosIntentKeys.EXTRA_BRIDGE);
        if (bundle != null) {
            intent = bundle.getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT);
            options = bundle.getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_OPTIONS);
            requestCode = bundle.getInt(ChaosIntentKeys.EXTRA_BRIDGE_REQUEST_CODE, -1);
            componentName = bundle.getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_COMPONENT_NAME);
            // Reads this activity's mToken field through the ref reflection wrapper.
            selfToken = ref.android.app.Activity.mToken.get(this);
            if (componentName != null) {
                showDialogSelectBridge();
                return;
            }
        }
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            // The listener is removed so that dismissing during destroy does not call finish
            // again.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }

    }

    public StubBridgePrepareActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mDialog is already set once onCreate has shown it, so the first resume also rebuilds the
        // dialog; each rebuild re-reads the bridge list, e.g. after the user returns from
        // onCreateBridgeApp.
        if (mDialog != null) {
            //如果弹框不为空，则需要刷新列表
            showDialogSelectBridge();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The result code and data from the bridge app are relayed unchanged to whoever started
        // this activity; the incoming request code is not checked.
        setResult(resultCode, data);

        finish();
    }

    /**
     * Builds an explicit intent for StubBridgeActivity inside the chosen package, carrying the
     * original bundle and a sender flag of 1. With requestCode -1 it starts it plainly and
     * finishes; otherwise it starts it for a result with the same request code and keeps this
     * activity open, except for the one package name checked below.
     */
    public void onSelectBridgeApp(BridgeApp bridgeApp) {

        final String packageName = bridgeApp.getPackageName();
        Intent bridgeIntent = new Intent();
        // Uses this process's StubBridgeActivity class name, so the chosen package is expected to
        // contain a class with the same name.
        bridgeIntent.setClassName(packageName, StubBridgeActivity.class.getCanonicalName());
        bridgeIntent.putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bundle);
        bridgeIntent.putExtra(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_START_ACTIVITY, 1);

        if (requestCode == -1) {
            startActivity(bridgeIntent, options);
            finish();
        } else {
            isRunBridgeTo = true;
            startActivityForResult(bridgeIntent, requestCode, options);

            if ("com.tencent.mm".equals(componentName.getPackageName())) {
                //如果是微信，这块要求直接结束
                finish();
            }

        }

        // By now isRunBridgeTo is set or finish was already called, so this dismissal does not
        // trigger a second finish through the listener.
        if (mDialog != null) {
            mDialog.dismiss();
        }

    }

    /**
     * Opens the launch activity of the helper package through ChaosCore's PackageManager, passing
     * the target package under "createP"; the dialog stays, and onResume rebuilds it when the user
     * comes back.
     */
    private void onCreateBridgeApp() {

        PackageManager manager = ChaosCore.getInstance().getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage("com.welrovex.dkplat");
        intent.putExtra("createP", componentName.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onRunOfficialLogin() {
        PackageManager manager = getPackageManager();
        try {
            // If the target package cannot be found this throws, and the catch below only prints
            // the stack trace, so no toast appears.
            ApplicationInfo applicationInfo = manager.getApplicationInfo(componentName.getPackageName(), 0);
            Toast toast = Toast.makeText(this, getApplicationInfo().loadLabel(getPackageManager()) + "只支持"+applicationInfo.loadLabel(manager) + "分身授权登录", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120.0F));
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT makes any result from the original intent go to this activity's
     * caller, which is why it is started with plain startActivity and this activity then finishes.
     */
    private void onRunOfficialShare() {

        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        startActivity(intent);
        if (mDialog != null) {
            mDialog.dismiss();
        }

        finish();

    }

    /**
     * 需要会员的应用，会员已过期时提示
     *
     * @param bridgeApp
     */
    private void onSelectIsMutiNoVip(BridgeApp bridgeApp) {
        // The 120dp offset lifts the toast above the bottom dialog, matching the other toasts.
        Toast toast = Toast.makeText(this, "会员已过期，分身无法使用", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120.0F));
        toast.show();
    }

    private void onSelectIsOldVersion(BridgeApp bridgeApp) {

        Toast toast = Toast.makeText(this, "需要先升级" + bridgeApp.getLabel(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120.0F));
        toast.show();
    }

    /**
     * 查询下bridge里的软件的会员情况
     */
    private void requestMemberInfo() {

        try {
            // Calls "getMemberInfo" on the helper package's PluginProvider; the reply Bundle holds
            // a MemberInfo marshalled into a byte array under "data". A null reply or missing data
            // returns without touching the flags, so the query runs again on the next rebuild.
            Uri uri = Uri.parse("content://" + ("com.welrovex.dkplat" + ".PluginProvider"));
            Bundle bundle = getContentResolver().call(uri, "getMemberInfo", null, null);
            if (bundle == null) {
                return;
            }

            byte[] datas = bundle.getByteArray("data");
            if (datas == null) {
                return;
            }
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(datas, 0, datas.length);
            // unmarshall leaves the position at the end of the data, so it must be rewound before
            // MemberInfo reads it.
            parcel.setDataPosition(0);

            MemberInfo memberInfo = new MemberInfo(parcel);
            parcel.recycle();
            if (memberInfo != null) {
                ChaosRuntime.isVipSeted = true;
                // Only vip type 1 counts as a member; isVipSeted stops the query from repeating
                // once it has succeeded.
                ChaosRuntime.isVip = memberInfo.getVipType() == 1;
            }

        } catch (Exception e) {
            // On any failure it tries to start the helper package's startup activity, passing this
            // package name as plain text, and only when an activity resolves for it; the
            // membership flags stay unset.
            try {
                Intent intent = new Intent();
                intent.setAction("com.welrovex.dkplat.startup");
                intent.putExtra(Intent.EXTRA_TEXT, getPackageName());
                intent.setType("text/plain");
                intent.setPackage("com.welrovex.dkplat");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    ChaosCore.getInstance().getContext().startActivity(intent);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private void showDialogSelectBridge() {

        try {

            // Fetched first; any exception from here to the end is caught below, which prints it
            // and finishes the activity.
            List<BridgeApp> list = PluginBridge.getPluginApps(componentName.getPackageName());

            //dismiss
            if (mDialog != null) {
                // The listener is cleared before the old dialog is dismissed so that replacing it
                // does not finish the activity.
                mDialog.setOnDismissListener(null);
                mDialog.dismiss();
                mDialog = null;
            }

            mDialog = new Dialog(this, R.style.DialogNoAnimation);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_bridge_login_or_share, null, false);
            PackageManager pm = ChaosCore.getInstance().getPackageManager();
            contentView.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            // Three package names have their own rules below and a fourth always allows direct
            // forwarding; every other package, and any of the three whose rule fails, falls back
            // to PluginBridge.isMainLauncherIntent.
            isCanUseSystem = false;

            if ("com.tencent.mm".equals(componentName.getPackageName())) {

                // Only the value 2 enables forwarding; a missing extra reads as -1.
                int commandType = intent.getIntExtra("_wxapi_command_type", -1);
                if (commandType == 2) {
                    isCanUseSystem = true;
                }
            } else if ("com.tencent.mobileqq".equals(componentName.getPackageName())) {

                Uri uri = this.intent.getData();
                // Enabled only when the intent's data URI has the authority "share".
                if (uri != null && "share".equals(uri.getAuthority())) {
                    isCanUseSystem = true;
                }
            } else if ("com.eg.android.AlipayGphone".equals(componentName.getPackageName())) {

                isCanUseSystem = true;
            } else if ("com.unionpay".equals(componentName.getPackageName())) {

                isCanUseSystem = true;
            }

            if (!isCanUseSystem) {

                isCanUseSystem = PluginBridge.isMainLauncherIntent(intent, componentName.getPackageName());
            }

            ScrollView scrollView = contentView.findViewById(R.id.scrollView);

            LinearLayout ll_main = contentView.findViewById(R.id.ll_main);
            // The first row starts with the target app's own tile in slot 0, which is why the
            // counter below starts at 1.
            LinearLayout ll_line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_bridge_app_line, ll_main, false);


            // Throws if the target package is unknown to ChaosCore's PackageManager, which aborts
            // the whole dialog and finishes the activity.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(componentName.getPackageName(), 0);

            /*
             * BridgeView
             */
            View view_bridge = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, ll_line, false);
            ImageView iv_logo = view_bridge.findViewById(R.id.iv_logo);
            TextView tv_name = view_bridge.findViewById(R.id.tv_name);

            iv_logo.setImageDrawable(applicationInfo.loadIcon(pm));
            tv_name.setText(applicationInfo.loadLabel(pm));
            if (!isCanUseSystem) {
                tv_name.setTextColor(Color.parseColor("#AAAAAA"));
            }
            view_bridge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (StubBridgePrepareActivity.this.isCanUseSystem) {

                        onRunOfficialShare();
                    } else {

                        onRunOfficialLogin();
                    }

                }
            });

            ll_line.addView(view_bridge);
            ll_main.addView(ll_line);

            // i counts tiles placed so far, the target tile included, and a new row starts when i
            // is a multiple of 4, so each row holds 4 tiles. With 5 bridge apps, i=1..3 fill row
            // one, i=4 opens row two, i=5 joins it, and i ends at 6.
            int i = 1;
            Iterator<BridgeApp> iterator = list.iterator();
            while (iterator.hasNext()) {

                BridgeApp bridgeApp = iterator.next();
                if ((i % 4) == 0) {
                    ll_line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_bridge_app_line, ll_main, false);
                    ll_main.addView(ll_line);
                }

                View view_bridge_loop = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, ll_main, false);
                ImageView iv_logo_loop = view_bridge_loop.findViewById(R.id.iv_logo);
                TextView tv_name_loop = view_bridge_loop.findViewById(R.id.tv_name);

                // Icons load through Glide from the installed package's Drawable, but the label
                // comes from BridgeApp.
                ApplicationInfo applicationInfo_loop = pm.getApplicationInfo(bridgeApp.getPackageName(), 0);
                Glide.with(this.getApplicationContext()).load(applicationInfo_loop.loadIcon(pm)).into(iv_logo_loop);
                tv_name_loop.setText(bridgeApp.getLabel());

                view_bridge_loop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectBridgeApp(bridgeApp);
                    }
                });
                /*
                VIP        是否是VIP应用，1-是，需要会员才能使用
                OldVersion 是否是旧版本，1-是
                 */
                if (!ChaosRuntime.isVipSeted) {
                    //获取会员信息
                    requestMemberInfo();
                }
                // Priority 1 without membership takes precedence over the version flag; either
                // case turns the icon grayscale (saturation 0), greys the label and replaces the
                // click handler with a toast instead of a bridge launch.
                if (!ChaosRuntime.isVip && bridgeApp.getPriority() == 1) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    iv_logo_loop.setColorFilter(new ColorMatrixColorFilter(cm));
                    tv_name_loop.setTextColor(Color.parseColor("#AAAAAA"));
                    view_bridge_loop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectIsMutiNoVip(bridgeApp);
                        }
                    });
                } else if (bridgeApp.getCoreVersionFlag() == 1) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    iv_logo_loop.setColorFilter(new ColorMatrixColorFilter(cm));
                    tv_name_loop.setTextColor(Color.parseColor("#AAAAAA"));
                    view_bridge_loop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectIsOldVersion(bridgeApp);
                        }
                    });
                }

                // Rows created in the loop are already attached to ll_main, so only the tile needs
                // adding here.
                ll_line.addView(view_bridge_loop);

                i++;
            }

            // Pads the last row with invisible tiles so every tile keeps a quarter of the width:
            // i=6 gives 6 % 4 = 2 and adds 2 placeholders. A single row (i at most 4) is not
            // padded, so with i=3 that row keeps 3 tiles.
            if (i > 4 && (i % 4) != 0) {
                //对齐每个控件，都是占领1/4的宽度
                int count = i % 4;
                for (int j = 0; j < (4 - count); j++) {

                    View viewEmpty = LayoutInflater.from(this).inflate(R.layout.item_bridge_app, ll_main, false);
                    viewEmpty.setVisibility(View.INVISIBLE);
                    ll_line.addView(viewEmpty);
                }
            }
            // i above 8 means more than 8 tiles, so at least 3 rows, and the scroll view is fixed
            // at 180dp instead of growing.
            if (i > 8) {
                //超过8个情况下，固定列表高度
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.height = DisplayUtils.dp2px(this, 180.0F);
                scrollView.setLayoutParams(params);
            }

            View ll_create_tip = contentView.findViewById(R.id.ll_create_tip);
            // The create tip is hidden whenever direct forwarding is allowed or at least one
            // bridge app exists; otherwise its button opens onCreateBridgeApp.
            if (isCanUseSystem || (list != null && list.size() != 0)) {
                ll_create_tip.setVisibility(View.GONE);
            } else {

                contentView.findViewById(R.id.tv_btn_create).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCreateBridgeApp();
                    }
                });
            }

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Cancel, back or any other dismissal ends the activity unless a for-result
                    // bridge launch is waiting on onActivityResult.
                    if (!isRunBridgeTo) {
                        finish();
                    }
                }
            });

            mDialog.setContentView(contentView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            mDialog.setCancelable(true);

            // Copies the window's current attributes and then overrides width, height and dim
            // amount, so other attributes stay as they were.
            layoutParams.copyFrom(dialogWindow.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.dimAmount = 0.25f;
            mDialog.show();
            // Applied after show(), once the dialog window has been set up.
            dialogWindow.setAttributes(layoutParams);


        } catch (Exception e) {
            e.printStackTrace();
            // The activity is finished so it never stays open without a picker.
            finish();
        }

    }
}
