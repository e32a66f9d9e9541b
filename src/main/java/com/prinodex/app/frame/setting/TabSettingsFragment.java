/*
 * Builds the settings screen as a fragment: onCreateView inflates the layout, init fills the host,
 * port, SSL, version and mode rows from AppConfig and MainApplication and wires the rows to
 * onClick, and then onShow runs a silent update check. onClick dispatches by view id to dialogs
 * that edit host, port or SSL, to a camera-guarded scan, to app mode switching, update checks,
 * logout and other screens. Edits are written straight into AppConfig and set isChangeWebSet. The
 * back and confirm buttons read that flag to clear the web settings and restart before finishing
 * the host activity. Scan results return through onActivityResult under SCAN_2D and go, in order,
 * to a web view, a direct web-setting change, or ParseConfigCode with parseResultHandler. The
 * host, port and SSL rows stay hidden and uneditable until the title is long-pressed.
 */
package com.prinodex.app.frame.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.LifeCycleListener;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.begin.LoginUtil;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.config.DealByParseResult;
import com.prinodex.app.frame.config.ParseConfigCode;
import com.prinodex.app.frame.config.UpdateSmartConfig;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.scan.CaptureActivity;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.action.AssetUpdateService;
import com.prinodex.app.frame.update.api.ApkAndW3UpdateListener;
import com.prinodex.app.frame.update.model.ApkInfo;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewNoSwipeActivity;

import org.json.JSONObject;

/**
 * 应用设置：允许修改IP、端口；允许切换环境；允许分享
 */
public class TabSettingsFragment extends Fragment implements View.OnClickListener, LifeCycleListener {
    /**
     * Values for mainActivityType. configSet picks one from the host activity, so its confirm
     * button knows whether to refresh the rows in place or send the user to login.
     */
    private static final int TAB_ACTIVITY=0;
    private static final int SINGLEWEB_ACTIVITY=1;
    private int mainActivityType;
    /**
     * Request code for the scan screen; onActivityResult acts only on results that carry this code
     * together with RESULT_OK. It is public, so code outside the fragment can compare against it.
     */
    public final static int SCAN_2D = 45;
    private Activity thisActivity;
    private MainApplication mainApp;
    /**
     * Read from the "comWhere" argument. init treats "login", "activity" and anything else,
     * including null when no arguments were given, as three different layouts of the back and
     * confirm buttons.
     */
    private String comWhere;
    /**
     * 自身index
     */
    private int index;

    /**
     * 当前页面分配的根布局
     */
    private View view;

    private ImageButton left;
    private Button btn_right;
    /**
     * 修改的ip或者端口后是否需要重新配置
     */
    public boolean isChangeWebSet = false;

    private TextView tv_webip;
    private TextView tv_port;
    private TextView tv_versionCode;
    private TextView tv_versionInfo;

    /**
     * 是否已经初始化过
     */
    private boolean isInit;
    /**
     * Created on the first manual update check and reused afterwards; dismissDialog closes it from
     * the update callbacks.
     */
    private Dialog loadDialog;
    /**
     * Holds the dialog from the latest configSet call; both of its buttons dismiss through this
     * field.
     */
    private AlertDialog mConfirmDialog;
    private TextTool textTool;
    private AppConfig appConfig;
    /**
     * 网络设置（IP、端口、SSL）是否允许修改
     */
    public boolean canChangeWebSet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is cached once here, and later dialogs, intents and UI-thread posts
        // all go through it.
        thisActivity = getActivity();
        textTool = TextTool.getInstance();
        view = inflater.inflate(R.layout.activity_settting, container, false);
        mainApp = MainApplication.getMainApp();
        comWhere = getArguments() == null ? null : getArguments().getString("comWhere");
        appConfig = AppConfig.getInstance();
        // init must run before isInit is set. onShow is called last so the first showing can start
        // the silent update check, because onShow returns early while isInit is false.
        init();
        isInit=true;
        onShow(null);
        return view;
    }

    private void init() {
        tv_webip = view.findViewById(R.id.tv_webip);
        tv_port = view.findViewById(R.id.tv_port);
        tv_versionCode = view.findViewById(R.id.tv_versionCode);
        tv_versionInfo = view.findViewById(R.id.tv_versionInfo);

        tv_webip.setText(appConfig.getConfig("host"));
        tv_port.setText(appConfig.getConfig("port"));

        TextView tv_ssl =  view.findViewById(R.id.tv_ssl);
        // The SSL row shows the stored value in upper case, while changeSSL prefills the raw
        // stored value.
        tv_ssl.setText(appConfig.getConfig("ssl").toUpperCase());

        //显示版本号和集团版本
        tv_versionCode.setText(mainApp.getVersionName() + "." + mainApp.getW3LocalVersion());
        tv_versionInfo.setText("");

        TextView title;
        left = view.findViewById(R.id.left);
        // The generic right view is hidden and btn_right is shown; the comWhere branch below
        // decides whether btn_right stays visible.
        view.findViewById(R.id.right).setVisibility(View.GONE);
        btn_right = view.findViewById(R.id.btn_right);
        btn_right.setVisibility(View.VISIBLE);
        setClickListener(R.id.left);
        setClickListener(R.id.ll_more);
        setClickListener(R.id.ll_webip);
        setClickListener(R.id.ll_port);
        setClickListener(R.id.ll_updateinfo);
        setClickListener(R.id.ll_logout);
        setClickListener(R.id.ll_scan2d);
        setClickListener(R.id.ll_twodcode);
        setClickListener(R.id.ll_about);
        setClickListener(R.id.ll_ssl);
        setClickListener(R.id.ll_appmode);
        setClickListener(R.id.ll_account);

        // The share-code row and its divider start hidden.
        View v_twodcode = view.findViewById(R.id.v_towdcode);
        v_twodcode.setVisibility(View.GONE);
        view.findViewById(R.id.ll_twodcode).setVisibility(View.GONE);
        //特定服务器登录后显示帐号安全入口
        if(mainApp.isLoginStatus() && AppConfig.getHostContextPath().indexOf("saas.customer.example")>0){
            view.findViewById(R.id.account).setVisibility(View.VISIBLE);
        }


        // The network rows start hidden, and the title long-press below reveals them.
        setNetWorkConfigDisplay(View.GONE);
        title = view.findViewById(R.id.title);
        title.setText(textTool.getText(R.string.action_settings));
        // Each long press shows the rows and toggles canChangeWebSet. The first press enables
        // editing, and a second press disables it again while the rows stay visible. Returning
        // false reports the long click as not consumed.
        title.setOnLongClickListener(v -> {
            setNetWorkConfigDisplay(View.VISIBLE);
            canChangeWebSet = !canChangeWebSet;
            return false;
        });
        // The back arrow is hidden by default and is shown only when comWhere is "activity".
        left.setVisibility(View.INVISIBLE);
        // Coming from login there is no logout row. The confirm button and the generic right view
        // get the click listener that applies the changes.
        if ("login".equals(comWhere)) {
            view.findViewById(R.id.ll_logout).setVisibility(View.GONE);
            btn_right.setText(textTool.getText(R.string.sure));
            setClickListener(R.id.right);
            setClickListener(R.id.btn_right);
        } else if ("activity".equals(comWhere)) {
            btn_right.setVisibility(View.INVISIBLE);
            left.setVisibility(View.VISIBLE);
        } else {
            btn_right.setVisibility(View.INVISIBLE);
        }
      //设置 appMode 信息
        TextView tv_appmode =  view.findViewById(R.id.tv_appmode);
        if(appConfig.isOffLineMode()){
            tv_appmode.setText("离线模式");
        }else{
            tv_appmode.setText("在线模式");
        }

    }

    /**
     * 设置网络相关的设置是否可见
     * @param visibility
     */
    private void setNetWorkConfigDisplay(int visibility) {
        // Each network setting row and its divider line change visibility together.
        view.findViewById(R.id.ll_port).setVisibility(visibility);
        view.findViewById(R.id.ll_line_port).setVisibility(visibility);
        view.findViewById(R.id.ll_ssl).setVisibility(visibility);
        view.findViewById(R.id.ll_line_ssl).setVisibility(visibility);
        view.findViewById(R.id.ll_webip).setVisibility(visibility);
        view.findViewById(R.id.ll_line_webip).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only ids registered through setClickListener in init arrive here.
        switch (v.getId()) {
            case R.id.ll_updateinfo:
                updateVersion(true);
                break;
            case R.id.ll_logout:
                logout();
                break;
            case R.id.ll_scan2d:
                skipToScan();
                break;
            case R.id.ll_twodcode:
                Intent shareIntent = new Intent(thisActivity, PrinodexWebViewActivity.class);
                String shareUrl = "";

                // The share URL is the host context path followed by the configured "share_url"
                // path.
                shareUrl = shareUrl + appConfig.getConfig("share_url");

                shareUrl = AppConfig.getHostContextPath() + shareUrl;
                Log.e("shareUrl",shareUrl);
                shareIntent.putExtra("url",shareUrl);
                startActivity(shareIntent);
                break;
            case R.id.ll_about:
                Intent intent = new Intent(thisActivity, MoreAboutInfonActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_port:
            case R.id.ll_webip:
                // Host, port and SSL taps are ignored unless the title long-press has enabled
                // canChangeWebSet.
                if (!canChangeWebSet){
                    return;
                }
                inputWebSetDialog(v.getId());
                break;
            case R.id.ll_ssl:
                if (!canChangeWebSet){
                    return;
                }
                changeSSL();
                break;
            case R.id.ll_appmode: //切换App模式
                changeAppMode();
                break;
            case R.id.ll_more:
                Intent intent1 = new Intent(thisActivity, MoreSettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.ll_account: //修改密码等帐号安全设置
                 skipAccountSafe();
                 break;
            case R.id.left:
                // If host, port or SSL changed on this screen, the saved web settings are cleared
                // and the app restarted before the activity finishes; otherwise it just finishes.
                if (isChangeWebSet) {
                  //注销掉原有的配置,恢复默认
                  NetWorkUtil.clearWebSet();
                  //防止还有旧的内存没清，强制清一次，然后重启
                  SkipUtil.restart(thisActivity);
                }
                thisActivity.finish();
              break;
            case R.id.btn_right:
            // Confirm behaves exactly like the back arrow.
            case R.id.right:
                if (isChangeWebSet) {
                    //注销掉原有的配置,恢复默认
                    NetWorkUtil.clearWebSet();
                    //防止还有旧的内存没清，强制清一次，然后重启
                    SkipUtil.restart(thisActivity);
                }
                thisActivity.finish();
                break;


            default:
                break;

        }

    }

    /**
     * 跳转到帐号安全页面
     */
    private void skipAccountSafe(){
        // Opens the account-security page of the current host in the no-swipe web view. Back is
        // allowed, there is no jump to the home page and no option menu.
        boolean canBack=true;
        boolean canBackToHomepage=false;
        boolean showOptionMenu=false;
        String moreUrl= AppConfig.getHostContextPath()+"/mobile/accountsafe";
        JSONObject passMsg=new JSONObject();
        PrinodexWebViewNoSwipeActivity.start(thisActivity, 1l, moreUrl,"1", "", "帐号安全", "", canBack, canBackToHomepage, showOptionMenu, "", 0, false, passMsg);

    }

    /**
     * 切换App模式
     */
    private void changeAppMode() {
        // The dialog is built on the current foreground activity. The confirmed choice starts the
        // mode opposite to the one AppConfig reports now.
        AlertDialog.Builder builder = new AlertDialog.Builder(SkipUtil.getCurrentActivity() );
        builder.setMessage("切换APP模式吗？");
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.sure, (dialog, which) -> {
            if (appConfig.isOffLineMode()){
                SkipUtil.startOnLineMode(thisActivity);
            }else{
                SkipUtil.startOffLineMode(thisActivity);

            }

        });
        builder.show();
    }

    /**
     * 跳转到二维码扫描界面
     */
    private void skipToScan() {
        // PermissionX explains the camera request before asking, and offers a way to system
        // settings once the system will no longer ask. The scanner starts only when every
        // requested permission is granted; otherwise nothing happens.
        PermissionX.init(this).permissions(Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> {
                    scope.showRequestReasonDialog(deniedList, "扫一扫需要使用摄像头", "允许", "不允许");
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启摄像头权限", "确定", "取消");
                }).request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
                //相机权限已被授予，无需跳转到设置开启权限，以下进行业务逻辑处理
                Intent intent = new Intent(thisActivity, CaptureActivity.class);
                //添加是否从相册选取的入口
                intent.putExtra("chooseImg", true);
                // When hosted in PrinodexTabMainActivity the scan is started through the activity,
                // so the result goes to that activity's onActivityResult and not to this
                // fragment's; from any other host the fragment starts it and handles SCAN_2D
                // below.
                if(thisActivity instanceof PrinodexTabMainActivity) {
                    thisActivity.startActivityForResult(intent, SCAN_2D);
                    return;
                }
                startActivityForResult(intent, SCAN_2D);
            }
        });
    }

    /**
     * 切换SSL配置
     */
    private void changeSSL() {
        // The current SSL value is prefilled. commit writes back only a changed value and then
        // sets isChangeWebSet, so confirming the same text changes nothing.
        EditText et = new EditText(thisActivity);
        et.setText(appConfig.getConfig("ssl"));
        final String title = textTool.getText(R.string.please_input) + " SSL";
        OpenDebugActivity.InputCommitListener listener = new OpenDebugActivity.InputCommitListener() {
            @Override
            public void commit() {
                String ssl = et.getText().toString();
                if (!ssl.equals(appConfig.getConfig("ssl"))) {
                    appConfig.setConfig("ssl", ssl);
                    isChangeWebSet = true;
                }
            }
        };
        inputDialog(et, title, listener);
    }

    /**
     * Shows a non-cancelable message on whatever activity is current. Confirming finishes all
     * activities and resets the login state if the user was logged in.
     */
    public void restartApp(String info) {
        /**
         * 提示成功，提示重启生效，点击确定后退出app重启。
         */
        View view = LayoutInflater.from(MainApplication.getMainApp()).inflate(R.layout.alert_dialog, null, false);
        ((TextView) view.findViewById(R.id.tv_msg)).setText(info);
        new AlertDialog.Builder(SkipUtil.getCurrentActivity()).setView(view).setCancelable(false)
                .setPositiveButton(textTool.getText(R.string.sure), (dialog, which) ->

                {
                    dialog.dismiss();
                    mainApp.finishAllActivity();
                    if (mainApp.isLoginStatus()) {
                        mainApp.resetLoginStatus();
                    }
                }).show();
    }

    /**
     * Styles the supplied EditText for single-line URI input and shows it in a non-cancelable
     * dialog. The listener runs only from the confirm button; cancel just dismisses.
     */
    private void inputDialog(EditText et, String title, OpenDebugActivity.InputCommitListener listener) {
        et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        et.setTextSize(20);
        et.setTextColor(Color.BLACK);
        et.setSelectAllOnFocus(true);
        et.setSingleLine();
        et.setBackgroundColor(Color.WHITE);

        AlertDialog mDialog = new AlertDialog.Builder(thisActivity).setTitle(title).setView(et)
                .setPositiveButton(textTool.getText(R.string.sure), (dialog, which) -> {
                    listener.commit();
                    dialog.dismiss();
                })
                .setNegativeButton(textTool.getText(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .create();
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful scans that were started by this fragment under SCAN_2D.
        if (requestCode == SCAN_2D && resultCode == Activity.RESULT_OK) {
            //处理扫描结果（在界面上显示）
            if (null != data) {
                String result = data.getStringExtra("result");
                // The order matters. Text starting with http or ftp opens in a web view and stops
                // here. Otherwise it is tried as a direct web-setting change, which refreshes the
                // smart config and then restarts. Only if that fails is it parsed as a config
                // code.
                if (skipToWebView(result)) {
                    return;
                }
                if (NetWorkUtil.changeWebSet(thisActivity, appConfig, result, false)) {
                    new UpdateSmartConfig(thisActivity, () ->restartApp()).updateSmartconfig();
                    return;
                }
                try {
                    // A parse failure shows a long error toast, while a missing result intent
                    // shows a short one.
                    ParseConfigCode.dealCodeInfo(thisActivity, result, parseResultHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.toastLong(R.string.qrcode_error);
                }
            } else {
                ToastUtil.toastShort(R.string.qrcode_error);
            }
        }
    }

    /**
     * Unlike restartApp(String), this restarts at once through SkipUtil without a dialog; it is
     * passed as the smart config callback.
     */
    private void restartApp() {
        SkipUtil.restart(thisActivity);
    }

    /**
     * Callbacks from ParseConfigCode. URLs go through skipToWebView, and config codes go to
     * configSet with the object from getParseConfigCode.
     */
    private DealByParseResult parseResultHandler = new DealByParseResult() {
        @Override
        public void openUrl(Activity activity, String url) {
            skipToWebView(url);
        }

        @Override
        public void toSetConfig(Activity activity, String url) {
            configSet(getParseConfigCode());
        }
    };

    /**
     * 设置index
     * @param index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 显示时更新状态
     * @param tabId tab标签Id
     */
    @Override
    public void onResume(String tabId) {
        // Repeats onShow and then refreshes this tab's badge. index is 0 if setIndex was never
        // called.
        onShow(tabId);
        if (index >= 0) {
            BadgeUtil.setTabBadge(getActivity(), index, AppConfig.getInstance().getBadge(index));
        }
    }

    @Override
    public void onShow(String tabId){
        // Before onCreateView finishes, the views are not ready, so showing does nothing. After
        // that, a silent check runs whenever ApkUtil allows an update.
        if(!isInit) return;
        if(ApkUtil.canUpdate()) updateVersion(false);
    }

    private void configSet(ParseConfigCode code) {
        String content;
        // The wording and the later branch depend on the host. In the tab activity the rows
        // refresh in place; elsewhere the user is signed off this activity and sent to login.
        if(thisActivity instanceof PrinodexTabMainActivity) {
            content=textTool.getText(R.string.modify_config_will_log_out_sure);
            mainActivityType = TAB_ACTIVITY;
        }else{
            content=textTool.getText(R.string.sure_to_modify_config);
            mainActivityType = SINGLEWEB_ACTIVITY;
        }
        mConfirmDialog = new AlertDialog.Builder(thisActivity).setMessage(content)
                .setPositiveButton(textTool.getText(R.string.sure), (dialog, which) -> {
                    // Applying the code and setting isChangeWebSet means that leaving through back
                    // or confirm later clears the web settings and restarts.
                    code.setConfig();
                    isChangeWebSet = true;
                    if(mainActivityType== TAB_ACTIVITY ){
                        tv_webip.setText(appConfig.getConfig("host"));
                        tv_port.setText(appConfig.getConfig("port"));
                        // The mConfirmDialog field is used to dismiss, so it must still hold the
                        // dialog created by this call.
                        mConfirmDialog.dismiss();
                    }else{
                        ToastUtil.toastShort(R.string.change_config_success_and_return_login);
                        mainApp.signOffActivity(thisActivity);
                        LoginUtil.skipToLogin(thisActivity);
                    }
                })
                .setNegativeButton(textTool.getText(R.string.cancel), (dialog, which) -> mConfirmDialog.dismiss()).create();
        mConfirmDialog.setCancelable(false);
        mConfirmDialog.show();
    }

    private void logout() {
        mainApp.logout();
    }

    /**
     * 升级版本
     *
     * @param isManualCheck 是否手动检查更新（显示加载框）
     */
    private void updateVersion(boolean isManualCheck) {
        // Update state is reset before each check: the build flag is set, the previous update
        // listener and the loaded apk info are cleared, and the status text is blanked.
        mainApp.setBuildWar(true);
        ApkUtil.clearUpdateListener();
        ApkInfoLoader.clear();
        setTextViewOnUiThread(tv_versionInfo,"");
        // Only manual checks show the loading dialog, on the UI thread and with a width of 250.
        if (isManualCheck) {
            if (loadDialog == null) {
                loadDialog = DialogUtil.getLoadingDialog(thisActivity, textTool.getText(R.string.loading_point));
            }
            thisActivity.runOnUiThread(() -> {
                loadDialog.show();
                DialogUtil.setDialogWidth(loadDialog, 250);
            });
        }
            // Registered again for each check, because the previous listener was cleared above.
            ApkUtil.setUpdateListener(() -> SplashActivity.finishToStart(thisActivity));
        AssetUpdateService assetUpdateService =new AssetUpdateService(mainApp, thisActivity,isManualCheck);
        assetUpdateService.setApkAndW3UpdateListener(new ApkAndW3UpdateListener() {
            @Override
            public void updateSettingsVersionInfo(ApkInfo apkInfo) {
                dismissDialog();
                // A null ApkInfo shows the no-update text. Otherwise a higher app version code, or
                // a newer remote W3 version outside community mode, shows the new-version text.
                if (apkInfo == null){
                    setTextViewOnUiThread(tv_versionInfo, textTool.getText(R.string.no_update_info));
                }else{
                    // The app version is compared as an integer and the W3 version part by part,
                    // e.g. a remote "3.10" against a local "3.9" counts as newer.
                    int appVersionCode=Integer.parseInt(apkInfo.getAppVersion().getVersion());
                    String w3Version = apkInfo.getW3Version().getVersion();

                    int mainVersionCode = mainApp.getVersionCode();
                    String mainW3Version = mainApp.getW3LocalVersion();
                    Log.e("version","appVersionCode = "+appVersionCode+" ;w3Version = "+w3Version+" ;mainVersionCode = "+mainVersionCode+" ;mainW3Version = "+mainW3Version);
                    // A null remote W3 version compares as "0", and the W3 result is ignored
                    // entirely when that version was null.
                    int w3Compare = ApkVersion.compare(w3Version == null ? "0" : w3Version, mainW3Version);
                    if (appVersionCode > mainVersionCode || (!AppConfig.isCommunity() && w3Version != null && w3Compare > 0)){
                        setTextViewOnUiThread(tv_versionInfo, textTool.getText(R.string.has_new_version));
                    }else{
                        //显示版本信息
                        setTextViewOnUiThread(tv_versionCode , mainApp.getVersionName()+ "."+mainApp.getW3LocalVersion());
                        setTextViewOnUiThread(tv_versionInfo, textTool.getText(R.string.is_newest_version));
                    }
                }

            }

            @Override
            public void sendUpdateMessage() {
                // Each of the five callbacks closes the loading dialog first.
                dismissDialog();
                Log.e("进入更新版本号设置","进入更新版本号设置");
                //显示版本信息
                setTextViewOnUiThread(tv_versionCode, mainApp.getVersionName()+ "."+mainApp.getW3LocalVersion());
                setTextViewOnUiThread(tv_versionInfo, textTool.getText(R.string.is_newest_version));
            }

            @Override
            public void cancelUpdate() {
                dismissDialog();
            }

            @Override
            public void downloadingUpdate() {
                dismissDialog();
            }

            @Override
            public void onFailure() {
                dismissDialog();
            }
        });
        assetUpdateService.checkApkUpdate(true);
    }

    private void dismissDialog() {
        if (loadDialog != null) {
            loadDialog.dismiss();
            // The loading dialog stays cached here for reuse, while DialogUtil's own reference is
            // cleared.
            DialogUtil.setLoadingDialog(null);
        }
    }

    private void setTextViewOnUiThread(TextView textView, String text){
        // Skips the update once the activity is finishing or destroyed, because update callbacks
        // can arrive after the user has left. runOnUiThread lets these callbacks come from any
        // thread.
        if (thisActivity != null && !thisActivity.isFinishing() && !thisActivity.isDestroyed()) {
            try {
                thisActivity.runOnUiThread(() -> {
                Log.e("进入更新UI","进入更新UI++text === >"+text);
                textView.setText(text);
            });
            }catch(Exception e){
                Log.i("保护性trycatch", "获取到更新信息时 setting所在的activity已经被销毁");
            }
        }
    }

    private void inputWebSetDialog(int viewId) {
        EditText et = new EditText(thisActivity);
        String title = null;
        // IP and port each prefill their current value and set an input type. Any other id leaves
        // the title null and the field empty.
        switch (viewId) {
            case R.id.ll_webip:
                title = textTool.getText(R.string.please_input) + " " + "IP";
                et.setText(appConfig.getConfig("host"));
                et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

                break;
            case R.id.ll_port:
                title = textTool.getText(R.string.please_input) + " " + textTool.getText(R.string.port);
                et.setText(appConfig.getConfig("port"));
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                break;
        }
        et.setTextSize(20);
        et.setSelectAllOnFocus(true);
        et.setSingleLine();
        et.setBackgroundColor(Color.WHITE);
        AlertDialog mDialog = new AlertDialog.Builder(thisActivity).setTitle(title).setView(et)
                .setPositiveButton(textTool.getText(R.string.sure), (dialog, which) -> {
                    // The row text is updated even when the value is unchanged. AppConfig is
                    // written, and isChangeWebSet set, only for a different value: e.g. editing
                    // port 8080 to 8080 leaves the flag as it was.
                    String temp = et.getText().toString();
                    switch (viewId) {
                        case R.id.ll_webip:
                            tv_webip.setText(temp);
                            if (!temp.equals(appConfig.getConfig("host"))) {
                                appConfig.setConfig("host", temp);
                                isChangeWebSet = true;
                            }

                            break;
                        case R.id.ll_port:
                            tv_port.setText(temp);
                            if (!temp.equals(appConfig.getConfig("port"))) {
                                appConfig.setConfig("port", temp);
                                isChangeWebSet = true;
                            }
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(textTool.getText(R.string.cancel), (dialog, which) -> dialog.dismiss()).create();
        mDialog.setCancelable(false);
        mDialog.show();
    }


    private void setClickListener(int id) {
        // Every registered id must exist in the inflated layout, because the listener is set on
        // the found view directly.
        View v = view.findViewById(id);
        v.setOnClickListener(this);
    }

    public boolean skipToWebView(String url) {
        String temp=url.toLowerCase();
        if (temp.startsWith("http") || temp.startsWith("ftp")) {
            Intent intent = new Intent(thisActivity, PrinodexWebViewActivity.class);
            intent.putExtra("COME_WHERE", "sacn2d");
            intent.putExtra("url", url);
            intent.putExtra("canZoom", true);
            startActivity(intent);
            return true;
        }
        return false;
    }
}
