/*
 * Shows a web page inside an AgentWeb-managed WebView, with a title bar, an optional drop-down
 * menu, an optional watermark and back navigation. The static start methods pack options into
 * Intent extras. onCreate reads them and resolves the URL, then either loads the page at once or
 * first asks AuthService to authenticate; AuthService reports back through the handler with the
 * URL to load. initWebView builds the WebView and the menu, and registers a JavaScriptInterface
 * bridge that also handles menu clicks and activity results. Lifecycle events are forwarded into
 * the page as javascript:mobile.<event>() calls, and closing goes through finishActivity.
 */
package com.prinodex.app.frame.web.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.just.agentweb.DefaultWebClient;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.download.OpenFileActivity;
import com.prinodex.app.frame.download.WebDownload;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.menu.MenuListItemFactory;
import com.prinodex.app.frame.menu.MtitlePopupWindow;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.handler.ResultActivityJSCommandHandler;
import com.prinodex.app.frame.web.webview.ErrorView;
import com.prinodex.app.frame.web.webview.PrinodexWebChromeClient;
import com.prinodex.app.frame.web.webview.PrinodexWebView;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;
import com.prinodex.app.frame.web.webview.WebLifeCycleListener;
import com.prinodex.app.frame.web.webview.WebViewContainer;

import java.util.List;

import org.json.JSONObject;

/**
 * 内嵌webview页面
 */

public class PrinodexWebViewNoSwipeActivity extends BaseActivity implements WebLifeCycleListener, WebViewContainer {
    private final static String TAG = "NoSwipeActivity";
    protected AgentWeb mAgentWeb;
    protected TextView title;
    protected ImageButton left, left2, right;
    protected String comWhere;
    protected List<MenuListItem> dropDownItems;
    /**
     * Resume limit read from the "display" extra; 0 means no limit. displayCount counts onResume
     * calls and is checked against it there.
     */
    private int display;
    private int displayCount;
    protected JavaScriptInterface jsInterface;
    protected WebView webview;
    private String watermark;
    /**
     * Serialized JSON passed to AuthService.init; the long start overload stores "" when no object
     * is given.
     */
    private String sps;
    /**
     * Resolved start URL, kept so authInit can hand it to AuthService.
     */
    private String intentUrl;
    protected MtitlePopupWindow mtitlePopupWindow;

    /**
     * Launches for a result with the caller's own request code; "activityname" records the
     * caller's class.
     */
    public static void start(Activity activity, boolean canZoom, String url, String title, int requestCode) {
        Intent intent = new Intent(activity, PrinodexWebViewNoSwipeActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("canZoom", canZoom);
        intent.putExtra("activityname", activity.getClass());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, boolean canZoom, boolean isAuth, String url, String title, int requestCode) {
        Intent intent = new Intent(activity, PrinodexWebViewNoSwipeActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("isAuth", isAuth);
        intent.putExtra("canZoom", canZoom);
        intent.putExtra("activityname", activity.getClass());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Full overload used by the JavaScript bridge: it carries the bridge id and callback id, and
     * always uses JSCommand.REQUEST_CODE_URL4RESULT instead of a caller-chosen code.
     */
    public static void start(Activity activity, Long jsInterfaceId, String url, String callbackId, String showleftbutton, String title, String menus, boolean canZoom, boolean fullScreen, boolean previewImage, String watermark, int display, boolean isAuth, JSONObject sps) {
        Intent intent = new Intent(activity, PrinodexWebViewNoSwipeActivity.class);
        intent.putExtra(JavaScriptInterfaceSupport.JS_INTERFACE_ID, jsInterfaceId);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("callbackid", callbackId);
        intent.putExtra("activityname", activity.getClass());
        intent.putExtra("showleftbutton", showleftbutton);
        intent.putExtra("canZoom", canZoom);
        intent.putExtra("menus", menus);
        intent.putExtra("display", display);
        intent.putExtra("fullScreen", fullScreen);
        intent.putExtra("previewImage", previewImage);
        intent.putExtra("watermark", watermark);
        intent.putExtra("isAuth", isAuth);
        intent.putExtra("sps", sps == null ? "" : sps.toString());
        activity.startActivityForResult(intent, JSCommand.REQUEST_CODE_URL4RESULT);
    }

    /**
     * Receives the authentication result; only messages whose arg1 equals AuthService.AUTH_CODE
     * are handled, and obj must hold the URL string. It is created with the constructing thread's
     * looper, which is the main thread for an activity, so authLoad can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == AuthService.AUTH_CODE) {
                String url = (String) msg.obj;
                authLoad(url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-empty watermark also sets FLAG_SECURE, so the window cannot be captured in
        // screenshots or shown on non-secure displays.
        watermark = getIntent().getStringExtra("watermark");
        if (!TextUtils.isEmpty(watermark)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_prinodex_webview);
        // Must run before authInit or initWebView, because it fills intentUrl, display and
        // comWhere and looks up the header buttons that later callbacks use.
        intentUrl = initTitleAndGetUrl();
        boolean isAuth = getIntent().getBooleanExtra("isAuth", false);
        sps = getIntent().getStringExtra("sps");
        if (isAuth) {
            authInit();
        } else {
            initWebView(intentUrl);
        }
        super.after();
    }

    private void authInit() {
        // Until the handler fires, the web container stays hidden and webview stays null; the
        // back, resume and lifecycle paths all check for null because of this.
        findViewById(R.id.ll_web_view).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        AuthService.getInstance().init(handler, intentUrl, sps);
    }

    private void authLoad(String url) {
        findViewById(R.id.ll_web_view).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.GONE);
        initWebView(url);
    }

    /**
     * Reads the title and options, wires the header buttons and returns the URL to load. A URL
     * without an http or file: prefix is made relative to the asset web root: "page/a.html"
     * becomes root + "/page/a.html", and "/a.html" becomes root + "/a.html".
     */
    private String initTitleAndGetUrl() {
        Intent intent = getIntent();
        comWhere = intent.getStringExtra("COME_WHERE");
        display = intent.getIntExtra("display", 0);
        String url = "";
        if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
        }
        // Asset initialisation runs on a separate thread; this method continues without waiting
        // for it.
        if ("notification".equals(comWhere) && AppConfig.getInstance().isOpenImMode()) {
            new Thread() {
                @Override
                public void run() {
                    MyAssetManager.getInstance().initialize((MainApplication)getApplication());
                }
            }.start();
        }
        // Adds the host context path for conversation-list launches. If the result still lacks an
        // http or file: prefix, the web-root step below prefixes it again.
        if ("conversationlist".equals(comWhere) && AppConfig.getInstance().isOpenImMode()
                && !url.startsWith("http") && !url.startsWith("file:")) {
            url = AppConfig.getHostContextPath() + url;
        }
        String titleText = "";
        if (intent.getStringExtra("title") != null) {
            titleText = intent.getStringExtra("title");
        }
        String showleftbutton = "";
        if (intent.getStringExtra("showleftbutton") != null) {
            showleftbutton = intent.getStringExtra("showleftbutton");
        }
        left = findViewById(R.id.left);
        left2 = findViewById(R.id.left2);

        // "false" is matched case-insensitively. INVISIBLE keeps the button's layout space.
        // Otherwise the button steps back in page history before it closes the activity.
        if ("false".equalsIgnoreCase(showleftbutton)) {
            left.setVisibility(View.INVISIBLE);
        } else {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webview != null && webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finishActivity();
                    }
                }
            });
        }
        // 二级页面关闭按钮（左2）
        left2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // The menu popup exists only after initWebView, so tapping this button while
        // authentication is pending does nothing.
        right = findViewById(R.id.right);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mtitlePopupWindow != null) {
                    mtitlePopupWindow.showAsDropDown(v);
                }
            }
        });
        title = findViewById(R.id.title);
        title.setText(titleText);

        View headerView = findViewById(R.id.header);

        // Hides the whole header, buttons included, so only the system back key remains for
        // navigation.
        boolean fullScreen = intent.getBooleanExtra("fullScreen", false);
        if (fullScreen) {
            headerView.setVisibility(View.GONE);
        }
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("file:")) {

            String contextRoot = MyAssetManager.getInstance().getWebRootUri();

            if (url.charAt(0) == '/') {
                url = contextRoot + url;
            } else {
                url = contextRoot + "/" + url;
            }
        }
        return url;
    }

    private void initWebView(String url) {
        LinearLayout webViewContainer = findViewById(R.id.ll_web_view);
        // The cookie is set before the load starts so the first request carries it.
        CookieUtil.setCookie(url);
        boolean previewImage = getIntent().getBooleanExtra("previewImage", false);
        //WebView替换
        mAgentWeb = AgentWeb.with(PrinodexWebViewNoSwipeActivity.this)
                .setAgentWebParent(webViewContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setAgentWebWebSettings(WebDownload.getIAgentWebSettings())
                .setWebView(new PrinodexWebView(PrinodexWebViewNoSwipeActivity.this))
                .setWebChromeClient(new PrinodexWebChromeClient())
                .setWebViewClient(new PrinodexWebViewClient(mainApp, previewImage, loadedUrl -> {
                    // Runs after each page load and reveals the close button once there is
                    // history. Nothing here hides it again.
                    if (webview != null && webview.canGoBack()) {
                        left2.setVisibility(View.VISIBLE);
                    }
                }))
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .setMainFrameErrorView(ErrorView.getErrorViewGroup(mainApp, this, this))
                .isInterceptUnkownUrl(false)
                .setAgentWebUIController(new AgentWebUIControllerImplBase() {
                    @Override
                    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
                        // 初始URL且无法后退时不处理错误
                        if (view.getUrl() != null || view.canGoBack()) {
                            super.onMainFrameError(view, errorCode, description, failingUrl);
                        }
                    }
                })
                .createAgentWeb()
                .ready()
                .go(url);
        // The WebView is taken after go(url), so the settings below apply after the first load has
        // started. JavaScript is enabled explicitly only in the zoom branch; otherwise it stays as
        // set by the settings object passed above.
        webview = mAgentWeb.getWebCreator().getWebView();
        WebSettings webSettings = webview.getSettings();
        boolean canZoom = getIntent().getBooleanExtra("canZoom", false);

        if (canZoom) {
            webSettings.setJavaScriptEnabled(true);
            // 支持缩放，默认为true。
            webSettings.setSupportZoom(true);
            // 设置内置的缩放控件。若为false，则该WebView不可缩放
            webSettings.setBuiltInZoomControls(true);
            // 隐藏原生的缩放控件
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setUseWideViewPort(true);//关键点
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小



        mtitlePopupWindow = new MtitlePopupWindow(this);

        // A menu given as JSON is parsed; an empty value or any parse exception falls back to a
        // single "reload" item.
        String menus = getIntent().getStringExtra("menus");
        if (TextUtils.isEmpty(menus)) {
            dropDownItems = getDefaultMenuList();
        } else {
            try {
                dropDownItems = MenuListItemFactory.getMenuItemListFromJs(menus, textTool);
            } catch (Exception e) {
                e.printStackTrace();
                dropDownItems = getDefaultMenuList();
            }
        }
        // The bridge receives the same menu list it serves as click listener for. Registering it
        // under JSCommand.JS_NATIVE_API makes it reachable from page scripts.
        jsInterface = new JavaScriptInterface(mainApp, this, this.webview, dropDownItems);
        mAgentWeb.getJsInterfaceHolder().addJavaObject(JSCommand.JS_NATIVE_API, jsInterface);

        mtitlePopupWindow.changeData(dropDownItems);
        mtitlePopupWindow.setOnPopupWindowClickListener(jsInterface);
        setWatermark();
    }

    private void setWatermark() {
        try {
            // The NullPointerException catch covers, for example, a layout without a
            // watermark_view.
            if (!TextUtils.isEmpty(watermark)) {
                ImageUtil.setWatermark(findViewById(R.id.watermark_view), watermark);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private List<MenuListItem> getDefaultMenuList() {
        return MenuListItemFactory.getMenuItemListByNameArr(new String[]{"reload"});
    }

    /**
     * For notification launches in IM mode, the activity simply finishes when other activities
     * remain on the stack; when it is the last one, control returns to the splash flow instead.
     * Otherwise an empty-message request bound to the bridge found from this Intent is handed to
     * ResultActivityJSCommandHandler, which closes the page and reports back to the caller.
     */
    public void finishActivity() {
        if ("notification".equals(comWhere) && AppConfig.getInstance().isOpenImMode()) {
            if (mainApp.getActivityStack().size() > 1) {
                finish();
            } else {
                SplashActivity.finishToStart(this);
            }
        } else {
            ResultActivityJSCommandHandler resultActivityJSCommandHandler = new ResultActivityJSCommandHandler();
            JSCommandRequest result = new JSCommandRequest();
            result.setJsInterface(JavaScriptInterfaceSupport.find(getIntent()));
            result.setMessage("");
            resultActivityJSCommandHandler.execute(result, this);
        }
    }

    @Override
    public void onPause() {
        // The page is notified before super.onPause, while the activity is still fully active;
        // RESUME is sent only after super.onResume.
        onLife(PAUSE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onLife(RESUME);

        // The token is refreshed on every return to this page.
        AuthService.getInstance().updateToken();

        // 关闭残留的文件加载对话框
        Dialog fileLoading = DialogUtil.getFileLoading();
        // Dismisses a file-loading dialog left open elsewhere and clears the static reference so
        // it is not dismissed twice.
        if (fileLoading != null) {
            fileLoading.dismiss();
            DialogUtil.setFileLoadingDialog(null);
        }

        // 打开文件后需要关闭当前页面
        if (OpenFileActivity.needFinish) {
            // The static flag is reset before the check, so each request is consumed once. With no
            // WebView yet (authentication pending), the flag is still cleared but the page stays
            // open.
            OpenFileActivity.needFinish = false;
            if (webview != null) {
                finish();
                return;
            }
        }
        // Example with display = 2: the first resume checks 2 <= 0 and then counts 1, the second
        // checks 2 <= 1 and counts 2, and the third closes the page. So it survives the initial
        // showing plus one return.
        if (display != 0 && display <= this.displayCount) {
            finishActivity();
            return;
        }
        this.displayCount++;
    }

    @Override
    protected void onDestroy() {
        // The bridge is unregistered by id so a destroyed page's interface can no longer be looked
        // up.
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }

        if (jsInterface != null) {
            JavaScriptInterfaceSupport.unregisterActiveInterface(jsInterface.getId());
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the bridge exists it takes every result, and super only sees results that arrive
        // before the WebView is built.
        if (jsInterface != null) {
            jsInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * Unlike the left header button, a notification launch in IM mode with no page history opens
     * the tab main screen, tagged "notification", instead of calling finishActivity.
     */
    private void backPressed() {
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            if ("notification".equals(comWhere) && AppConfig.getInstance().isOpenImMode()) {
                Intent intent = new Intent(this, PrinodexTabMainActivity.class);
                intent.putExtra("COME_WHERE", "notification");
                startActivity(intent);
                finish();
            } else {
                finishActivity();
            }
        }
    }

    /**
     * event is PAUSE or RESUME from WebLifeCycleListener and becomes a call such as
     * mobile.PAUSE-valued function in the page. loadUrl is posted to the UI thread, and a failure,
     * for example a page without a mobile object, is only logged with the event as the tag.
     */
    @Override
    public void onLife(final String event) {
        if (webview != null) {
            runOnUiThread(() -> {
                try {
                    webview.loadUrl("javascript:mobile." + event + "();");
                } catch (Exception e) {
                    Log.e(event, event + "发生异常无法正常调用");
                }
            });
        }
    }

    @Override
    public void reload() {
        // Does nothing before the WebView exists, for example while authentication is pending.
        if (webview != null) {
            webview.reload();
        }
    }
}
