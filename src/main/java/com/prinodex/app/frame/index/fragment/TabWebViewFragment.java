/*
 * Base class for the tab fragments that show a web page. A subclass calls initWebView once its
 * layout is inflated. That call wires the title bar, sets cookies for the url, builds an AgentWeb
 * view inside ll_web_view and starts loading. It also registers the JavaScript bridge and fills
 * the dropdown menu; webview, tv_title and the other fields are set only after it has run.
 * Lifecycle calls and title clicks then reach the page through javascript: urls that call its
 * mobile object, and the right button opens the shared dropdown.
 */
package com.prinodex.app.frame.index.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.just.agentweb.DefaultWebClient;
import com.prinodex.app.frame.LifeCycleListener;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.badge.UpdateMessageListener;
import com.prinodex.app.frame.download.WebDownload;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.menu.MenuListItemFactory;
import com.prinodex.app.frame.menu.MtitlePopupWindow;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.webview.ErrorView;
import com.prinodex.app.frame.web.webview.PrinodexWebChromeClient;
import com.prinodex.app.frame.web.webview.PrinodexWebView;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;
import com.prinodex.app.frame.web.webview.WebViewContainer;

import java.util.ArrayList;
import java.util.List;

public abstract class TabWebViewFragment extends Fragment implements View.OnClickListener, LifeCycleListener , UpdateMessageListener, WebViewContainer {

    protected MainApplication mainApp;
    protected TextView tv_title;
    protected WebView webview;

    protected JavaScriptInterface jsInterface;
    protected ImageButton right;

    protected AgentWeb mAgentWeb;
    protected LinearLayout webParent;

    protected List<MenuListItem> dropDownItems = new ArrayList<>();
    protected TextTool textTool;
    protected MtitlePopupWindow mtitlePopupWindow;
    /**
     * Set at the end of initWebView; until then onShow does nothing.
     */
    protected boolean isInit;

    /**
     * Stays -1 until a subclass constructor (or, for a recreated fragment, its onCreate) sets it.
     */
    protected int index = -1;

    /**
     * Needs the fragment to be attached, since it reads the application from getActivity().
     * rootView must contain left, right, title and ll_web_view.
     */
    public void initWebView(View rootView, String url) {
        this.mainApp = (MainApplication) getActivity().getApplication();

        Activity activity = super.getActivity();
        textTool = TextTool.getInstance();

        View left = rootView.findViewById(R.id.left);
        left.setVisibility(View.INVISIBLE);

        right = rootView.findViewById(R.id.right);
        right.setOnClickListener(this);

        tv_title = rootView.findViewById(R.id.title);
        tv_title.setText(R.string.app_name);
        tv_title.setOnClickListener(this);

        // Runs before go(url) below, so the cookies are in place for the first request.
        CookieUtil.setCookie(url);

        webParent = rootView.findViewById(R.id.ll_web_view);
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(webParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setAgentWebWebSettings(WebDownload.getIAgentWebSettings())
                .setWebView(new PrinodexWebView(activity))
                .setWebViewClient(new PrinodexWebViewClient(mainApp))
                .setWebChromeClient(new PrinodexWebChromeClient())
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .setMainFrameErrorView(ErrorView.getErrorViewGroup(mainApp, activity, this))
                .isInterceptUnkownUrl(false)
                .setAgentWebUIController(new AgentWebUIControllerImplBase() {
                    /**
                     * @param view view
                     * @param errorCode 例如 404
                     * @param desc 错误描述
                     * @param failingUrl 错误页面地址
                     */
                    @Override
                    public void onMainFrameError(WebView view, int errorCode, String desc, String failingUrl) {
                        // When the web view has no url and no history yet, the error is dropped
                        // and no error view is shown. Otherwise AgentWeb's default handling shows
                        // it.
                        if(view.getUrl() == null && !view.canGoBack()){
                            //new page url is null
                        }else{
                            super.onMainFrameError(view, errorCode, desc, failingUrl);
                        }
                    }
                })
                .createAgentWeb()
                .ready()
                .go(url);

        webview = mAgentWeb.getWebCreator().getWebView();
        // Logs each touch's action and position; returning false leaves the event to the web view.
        webview.setOnTouchListener((v, event) -> {
            Log.e("OnTouch", event.getAction() + ": x-" + event.getX() + "; y-" + event.getY());
            return false;
        });
        WebSettings webSettings = webview.getSettings();
        // Wide viewport honours the page's viewport meta tag, and overview mode zooms out so the
        // page fits the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 初始化 右上角 下拉列表
        dropDownItems = MenuListItemFactory.getMenuItemListByNameArr(new String[]{"reload", "setting", "attach", "logout", "exit"});

        // 初始化 JS 接口
        jsInterface = new JavaScriptInterface(mainApp, activity, webview, dropDownItems);

        // Exposes the bridge to page scripts under the name NativeSkyApp.
        mAgentWeb.getJsInterfaceHolder().addJavaObject("NativeSkyApp", jsInterface);

        new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) { // 按下
                    if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                        webview.goBack();
                        return true;
                    }
                }
                return false;
            }
        };


        // The popup, the JavaScript bridge and the menu share the same dropDownItems list, and
        // menu clicks go to the bridge.
        mtitlePopupWindow = new MtitlePopupWindow(activity);
        mtitlePopupWindow.changeData(dropDownItems);
        mtitlePopupWindow.setOnPopupWindowClickListener(jsInterface);

        isInit = true;
        // Calls mobile.onResume once right after setup.
        onShow(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void reload() {
        // Both reload and reloadWebView do nothing before initWebView.
        WebView view = this.webview;
        if(view != null)
            view.reload();
    }

    @Override
    public void onResume(String params) {
        onShow(params);
    }

    @Override
    public void onShow(String params) {
        // Before initWebView there is no web view to call into. The call is posted to the UI
        // thread because WebView must be used there, and params is not passed on to the page.
        if (!isInit)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadUrl("javascript:mobile.onResume();");
                } catch (Exception e) {
                    Log.e("OnResume", "OnResume发生异常无法正常调用");
                }
            }
        });
    }

    @Override
    public void updateMessage(String num) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both right-side buttons open the menu just below the clicked view.
            case R.id.btn_right:
            case R.id.right:
                mtitlePopupWindow.showAsDropDown(v);
                break;
            case R.id.title:
                onTitleClick();
                break;
        }
    }

    protected void onTitleClick() {
        // escape the title so it stays a single JavaScript string literal
        String title = String.valueOf(tv_title.getText())
                .replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are doubled before quotes are escaped, so the escapes added afterwards are
        // not doubled again. For example, the title It's becomes It\'s, which gives
        // mobile.onNavTitleAction('It\'s').
        loadUrl("javascript:mobile.onNavTitleAction('" + title + "');");
    }

    public void loadUrl(String url) {
        WebView view = this.webview;
        if(view != null)
            view.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the JavaScript bridge once it exists, which then handles them instead of
        // the default Fragment handling.
        if(this.jsInterface != null)
            this.jsInterface.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing before initWebView; a null or empty title clears the text.
     */
    public void setTitle(String title) {
        if (tv_title == null)
            return;
        if(TextUtils.isEmpty(title))
            title = "";
        tv_title.setText(title);
    }

    public void reloadWebView(){
        WebView view = this.webview;
        if(view != null)
            view.reload();
    }

    @Override
    public void onDestroy() {
        // Lets AgentWeb release its web view before the fragment is destroyed.
        if(this.mAgentWeb != null)
            this.mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    /**
     * Returns null before initWebView, otherwise whatever the web view reports as its current
     * page.
     */
    public String getCurrentUrl() {
        WebView webView = this.webview;
        if(webView != null){
            return webView.getUrl();
        }
        return null;
    }
}
