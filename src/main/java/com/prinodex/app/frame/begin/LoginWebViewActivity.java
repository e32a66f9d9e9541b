/*
 * Login screen shown as a web page. An already logged-in user is forwarded to the main screen; if
 * no login URL is configured, the user is sent to CompanyActivity to scan a server configuration.
 * Otherwise AgentWeb loads the login URL into a PrinodexWebView, and one JavaScriptInterface
 * serves both the page's script calls and the clicks on the drop-down menu. Screens that interface
 * starts report back through onActivityResult: sign-on success opens the main screen, quit closes
 * this one, settings reloads the page, and other codes go back to the interface. Both the
 * logged-in and the login-page paths then reset and run the update check.
 */
package com.prinodex.app.frame.begin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.FullScreenActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.menu.MenuListItemFactory;
import com.prinodex.app.frame.menu.MtitlePopupWindow;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.StatusBarUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.activity.AndroidBug5497Workaround;
import com.prinodex.app.frame.web.webview.ErrorView;
import com.prinodex.app.frame.web.webview.PrinodexWebView;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;
import com.prinodex.app.frame.web.webview.WebViewContainer;

import java.util.List;

public final class LoginWebViewActivity extends BaseActivity implements FullScreenActivity, WebViewContainer {
    /**
     * Stays null on the logged-in path and when no login URL exists, which is why onDestroy checks
     * it.
     */
    private AgentWeb mAgentWeb;
    private JavaScriptInterface jsInterface;
    /**
     * The reload, setting and exit entries, shared by the popup menu and the JS interface.
     */
    private List<MenuListItem> dropDownItems;
    private WebView webview;
    private MtitlePopupWindow mtitlePopupWindow;
    private ImageButton right;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_webview);
        findViewById(R.id.header).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the left button's space in the layout.
        findViewById(R.id.left).setVisibility(View.INVISIBLE);

        MyAssetManager.getInstance().initialize(mainApp);
        if (mainApp.isLoginStatus()) {
            skipToMainActivity();
        } else {
            title = findViewById(R.id.title);
            right = findViewById(R.id.right);
            // The popup is only created further down, but no click can be delivered before
            // onCreate returns, so it exists by the time this runs.
            right.setOnClickListener(view -> {
                mtitlePopupWindow.showAsDropDown(view);
            });
            dropDownItems = MenuListItemFactory.getMenuItemListByNameArr(new String[]{"reload", "setting", "exit"});
            String url = appConfig.getLoginUrl();
            // Without a login URL the server is not configured; the return also skips the
            // update-check steps at the end of onCreate.
            if (TextUtils.isEmpty(url)) {
                startActivity(new Intent(this, CompanyActivity.class));
                finish();
                return;
            }

            LinearLayout ll_web_view = findViewById(R.id.ll_web_view);
            // The web view fills the container in both directions.
            mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                    .setAgentWebParent(ll_web_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams
                    .useDefaultIndicator()//使用默认进度条
                    .setWebView(new PrinodexWebView(this))
                    .setWebViewClient(new PrinodexWebViewClient(mainApp))
                    .setMainFrameErrorView(ErrorView.getErrorViewGroup(mainApp, this, this))
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                    .createAgentWeb()
                    .ready()
                    .go(url);
            // The web view is taken back from AgentWeb so that reload and the JS interface act on
            // the same instance that shows the page.
            webview = mAgentWeb.getWebCreator().getWebView();
            jsInterface = new JavaScriptInterface(mainApp, this, webview, dropDownItems);
            // Page scripts reach the interface as the JavaScript object "NativeSkyApp".
            mAgentWeb.getJsInterfaceHolder().addJavaObject("NativeSkyApp", jsInterface);
            mtitlePopupWindow = new MtitlePopupWindow(this);
            mtitlePopupWindow.changeData(dropDownItems);
            // Menu clicks go to the same JS interface, so menu items and page calls share one
            // handler.
            mtitlePopupWindow.setOnPopupWindowClickListener(jsInterface);
        }
        // Also reached on the logged-in path, because finish() in skipToMainActivity does not end
        // onCreate, so the update check runs either way.
        AndroidBug5497Workaround.assistActivity(this, false);
        ApkUtil.clearUpdateListener();
        // Earlier update listeners and loaded update info are cleared before a new check starts.
        ApkInfoLoader.clear();
        ApkUtil.checkUpdate(this, true);
        super.after();
        StatusBarUtils.setTextDark(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(() -> {
            title.setText(appConfig.getTitleName());
        });
    }

    @Override
    protected void onDestroy() {
        if (mAgentWeb != null) {
            // The web view's lifecycle is torn down before the superclass destroys the activity.
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    private static void showCheckNetworkToast() {
        ToastUtil.toastLong(R.string.please_check_netword_restart);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These three codes are handled here and end there; any other code goes first to the JS
        // interface and then to the superclass.
        if (requestCode == JSCommand.REQUEST_CODE_SIGNON_SUCCESS) {
            skipToMainActivity();
        } else if (requestCode == JSCommand.REQUEST_CODE_QUIT) {
            finish();
        } else if (requestCode == JSCommand.REQUEST_CODE_SETTING) {
            webview.reload();
        } else {
            if(jsInterface != null){
                jsInterface.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void skipToMainActivity() {
        Intent intent;
        // Offline mode opens the single-web main screen, otherwise the tabbed one; "comeWhere" set
        // to "login" tells the target how it was reached.
        if (appConfig.isOffLineMode()) {
            intent = new Intent(this, PrinodexMainActivity4SingleWeb.class);
        } else {
            intent = new Intent(this, PrinodexTabMainActivity.class);
        }
        intent.putExtra("comeWhere", "login");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back asks whether to leave the app instead of going back in the web history.
        mainApp.askExit(this);
    }

    @Override
    public void reload() {
        // The web view exists only on the login-page path, so a reload without it is skipped.
        if (webview != null) {
            webview.reload();
        }
    }
}
