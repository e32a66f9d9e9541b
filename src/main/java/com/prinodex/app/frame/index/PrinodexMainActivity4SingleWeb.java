/*
 * Hosts a single AgentWeb page loaded from the offline web root plus a fixed index path, under a
 * title bar whose right button opens a drop-down menu. onCreate builds the web view, sets cookies
 * for the root URI and registers a JavaScriptInterface as NativeSkyApp. That same interface object
 * also receives the menu's clicks, so menu picks and page scripts share one handler and one item
 * list. Each resume dismisses a leftover file-loading dialog and reruns the update check, and
 * activity results go to the JS interface whenever it exists.
 */
package com.prinodex.app.frame.index;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.download.WebDownload;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.menu.MenuListItemFactory;
import com.prinodex.app.frame.menu.MtitlePopupWindow;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.webview.ErrorView;
import com.prinodex.app.frame.web.webview.PrinodexWebChromeClient;
import com.prinodex.app.frame.web.webview.PrinodexWebView;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;
import com.prinodex.app.frame.web.webview.WebViewContainer;

import java.util.List;

public class PrinodexMainActivity4SingleWeb extends BaseActivity implements View.OnClickListener, WebViewContainer {

    private WebView webview;
    private AgentWeb mAgentWeb;
    private String webUrl;
    private JavaScriptInterface jsInterface;
    private MtitlePopupWindow mtitlePopupWindow;

    private List<MenuListItem> dropDownItems;
    private TextView title;
    private ImageButton right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_menu);

        // initWebView must follow setContentView, because it looks up views of activity_web_menu
        // by id.
        initWebView();
        super.after();
    }

    private String getUrl(){

        // The page address is the asset manager's web root with AppConfig.OFFLINE_INDEX appended,
        // so it follows wherever the offline web root points.
        return MyAssetManager.getInstance().getWebRootUri() + AppConfig.OFFLINE_INDEX;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent without an action finishes this instance and starts a fresh one; intents
        // with an action are ignored, and setIntent is not called, so getIntent still returns the
        // original intent.
        if (intent.getAction()==null){
            this.finish();
            startActivity(new Intent(this,PrinodexMainActivity4SingleWeb.class));
        }
    }
    /**
     * Runs on every resume, so listeners and loader state are cleared and a new check is started
     * each time the activity comes to the foreground.
     */
    private void checkUpdate() {
        ApkUtil.clearUpdateListener();
        ApkInfoLoader.clear();
        ApkUtil.checkUpdate(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dialog dialog = DialogUtil.getFileLoading();
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the stored reference after dismissing means a later resume finds null and
            // does not dismiss the same dialog again.
            DialogUtil.setFileLoadingDialog(null);
        }
        checkUpdate();

    }

    public  void initWebView() {

        View left = findViewById(R.id.left);
        // The left header button is hidden rather than removed, so the layout keeps its space.
        left.setVisibility(View.INVISIBLE);
        View header = findViewById(R.id.header);


        right = findViewById(R.id.right);
        right.setOnClickListener(this);
        title = findViewById(R.id.title);
        title.setText(R.string.app_name);//设置标题为应用名称
        String rootUri = getUrl();
        LinearLayout ll_web = findViewById(R.id.ll_web_view);



        // Cookies are set for rootUri before the chain below loads that same address with
        // go(rootUri).
        CookieUtil.setCookie(rootUri);



        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(ll_web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams
                .useDefaultIndicator()// 使用默认进度条
                .setAgentWebWebSettings(WebDownload.getIAgentWebSettings())//设置 IAgentWebSettings
                .setWebView(new PrinodexWebView(this))
                .setWebViewClient(new PrinodexWebViewClient(mainApp))
                .setWebChromeClient(new PrinodexWebChromeClient())
                .setMainFrameErrorView(ErrorView.getErrorViewGroup(mainApp, this,this))
                .isInterceptUnkownUrl(false)
                .setAgentWebUIController(new AgentWebUIControllerImplBase() {
                    @Override
                    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
                        if (view.getUrl()!= null || view.canGoBack()){//没有可用链接且无法后退时忽略主框架错误
                            super.onMainFrameError(view, errorCode, description, failingUrl);
                        }

                    }
                })
                .createAgentWeb()//创建上面的AgentWeb
                .ready()
                .go(rootUri);

        // Takes the WebView that AgentWeb actually created, the PrinodexWebView passed above, so
        // the settings and JS bridge below act on the live instance.
        webview = mAgentWeb.getWebCreator().getWebView();
        WebSettings webSetting = webview.getSettings();
        webSetting.setUseWideViewPort(true);      //设置此属性，可任意比例缩放。大视图模式
        webSetting.setLoadWithOverviewMode(true); //和setUseWideViewPort(true)一起解决网页自适应问题



        /**
         * 获取菜单列表
         */
        String[] nameArr = new String[]{"reload", "setting", "logout", "exit"};
        // One list object is shared by the JS interface and the popup window, so both see the same
        // four items.
        dropDownItems = MenuListItemFactory.getMenuItemListByNameArr(nameArr);

        jsInterface = new JavaScriptInterface(mainApp,this, webview,dropDownItems);

        // Page scripts reach the bridge under this exact name; renaming it breaks every JS call
        // into native code.
        mAgentWeb.getJsInterfaceHolder().addJavaObject("NativeSkyApp",jsInterface);//注意JSbridge的路由

        /**
         * 添加弹出窗口
         */
        mtitlePopupWindow = new MtitlePopupWindow(this);
        mtitlePopupWindow.changeData(dropDownItems);
        // The JS interface handles popup item clicks, so menu actions run through the same code as
        // JS commands.
        mtitlePopupWindow.setOnPopupWindowClickListener(jsInterface);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the btn_right and right ids open the menu, anchored below the tapped view.
        if (id == R.id.btn_right || id == R.id.right) {
            mtitlePopupWindow.showAsDropDown(v);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never walks the web history; it always goes to the application's exit prompt.
        mainApp.askExit(this);
    }


    @Override
    protected void onDestroy() {
        // AgentWeb's lifecycle is torn down before the activity's own onDestroy.
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While the JS interface exists it alone gets the result and super is skipped; super is
        // used only when initWebView has not yet created it.
        if (jsInterface != null) {
            jsInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void reload() {
        // Guarded because webview is assigned only in initWebView.
        if (webview!=null){
            webview.reload();
        }
    }
}
