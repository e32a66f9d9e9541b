/*
 * Hosts an H5 page in an AgentWeb-built WebView, set up from the Intent extras that the three
 * start overloads write. onCreate builds the title bar and resolves a relative URL against the
 * asset web root. It then either loads the page at once or waits for AuthService to post the URL
 * to load back through the handler. initWebView creates the WebView and registers a
 * JavaScriptInterface under JSCommand.JS_NATIVE_API; the same menu list feeds both that interface
 * and the drop-down popup. Lifecycle changes are passed to the page as mobile.<method>() calls,
 * and closing goes through finishActivity, which either finishes directly or hands the result back
 * through ResultActivityJSCommandHandler.
 */
package com.prinodex.app.frame.web.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.download.OpenFileActivity;
import com.prinodex.app.frame.download.WebDownload;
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
import com.swipe.app.SwipeBackActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * 进入本页面的方式，可以在{@link PrinodexWebViewActivity#start}
 * @see PrinodexWebViewActivity#start
 */
public class PrinodexWebViewActivity extends SwipeBackActivity implements WebLifeCycleListener, WebViewContainer {
    private static final String TAG = "PrinodexWebViewActivity";
    /**
     * Menu items built in initWebView and shared by the popup window and the JS interface, so both
     * act on the same list.
     */
    private List<MenuListItem> dropDownItems;
    private AgentWeb mAgentWeb;
    private ImageButton left;
    private ImageButton left2;
    private ImageButton right;
    private TextView title;
    private WebView webview;
    private JavaScriptInterface jsInterface;
    /**
     * Taken from the "display" extra; when nonzero, onResume closes the page once displayCount
     * reaches it. For display=2 the counts go 0→1 and 1→2 on the first two resumes, and the third
     * resume finds 2<=2 and calls finishActivity.
     */
    private int display = 0;
    private int displayCount = 0;
    /**
     * JSON text handed to AuthService; the second start overload writes "" when its JSONObject is
     * null.
     */
    private String sps;
    /**
     * The raw "url" extra before any host or web-root prefix; AuthService receives this and not
     * the resolved URL.
     */
    private String intentUrl;
    /**
     * The "COME_WHERE" extra; "notification" and "conversationlist" change how the URL is resolved
     * and how back and finish behave.
     */
    private String comWhere;
    private String watermark;
    private MtitlePopupWindow mtitlePopupWindow;

    /**
     * AuthService.init is given this handler; only a message whose arg1 equals AUTH_CODE is
     * handled, and its obj must be the URL string to load.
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

    /**
     * 启动方式，请搜 "PrinodexWebViewActivity.start"
     * 原生打开H5页面，即不依赖于JSCommand打开，没有回调。
     *
     * @param context
     * @param url
     * @param title
     */
    public static void start(Context context, String url, String title) {
        // Plain launch with no result: the other extras are absent, so canZoom, fullScreen, isAuth
        // and the rest take their false or zero defaults in onCreate.
        Intent starter = new Intent(context, PrinodexWebViewActivity.class);
        starter.putExtra("title", title);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    /**
     * 启动方式，请搜 "PrinodexWebViewActivity.start"
     * 打开H5页面
     *
     * @param context
     * @param interfaceID 实际上是JavaScriptInterface的内存ID, 用于H5的回调, 传递回H5的结果对象
     * @param url
     * @param callback  由H5传递进来的一个字符串，用于调用H5的callback
     * @param showleftbutton    为"false"时隐藏返回按钮
     * @param title     标题
     * @param canZoom     缩放 true  or false
     */
    public static void start(Activity context, Long interfaceID, String url, String callback, String showleftbutton,
                             String title, String menus, boolean canZoom, boolean fullScreen, boolean previewImage,
                             String watermark, int display, boolean isAuth, JSONObject sps) {
        Intent starter = new Intent(context, PrinodexWebViewActivity.class);
        starter.putExtra(JavaScriptInterfaceSupport.JS_INTERFACE_ID, interfaceID);
        starter.putExtra("title", title);
        starter.putExtra("url", url);
        starter.putExtra("callbackid", callback);

        // Stores the caller's Class object as a Serializable extra.
        starter.putExtra("activityname", context.getClass());
        starter.putExtra("showleftbutton", showleftbutton);
        starter.putExtra("canZoom", canZoom);
        starter.putExtra("menus", menus);
        starter.putExtra("display", display);
        starter.putExtra("fullScreen", fullScreen);
        starter.putExtra("previewImage", previewImage);
        starter.putExtra("watermark", watermark);
        starter.putExtra("isAuth", isAuth);
        // A null sps becomes "", so onCreate never reads a null sps through this overload.
        starter.putExtra("sps", sps == null ? "" : sps.toString());
        // The result comes back to the calling activity's onActivityResult under
        // REQUEST_CODE_URL4RESULT.
        context.startActivityForResult(starter, JSCommand.REQUEST_CODE_URL4RESULT);
    }

    /**
     * 启动方式，请搜 "PrinodexWebViewActivity.start"
     * 在此方法中，直接使用原生Callback，不作通用处理
     */
    public static void start(Activity context, boolean canZoom, String url, String title, int requestCode) {
        Intent starter = new Intent(context, PrinodexWebViewActivity.class);
        starter.putExtra("title", title);
        starter.putExtra("url", url);
        starter.putExtra("canZoom", canZoom);
        starter.putExtra("activityname", context.getClass());
        context.startActivityForResult(starter, requestCode);//需要直接牵制回调
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView so FLAG_SECURE is applied to the window first; it blocks
        // screenshots whenever a watermark is given.
        watermark = getIntent().getStringExtra("watermark");
        if (!TextUtils.isEmpty(watermark)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_prinodex_webview);

        // Must run before either branch below, since it fills intentUrl, comWhere and display and
        // binds the title bar views.
        String url = initTitleAndGetUrl();

        boolean isAuth = getIntent().getBooleanExtra("isAuth", false);
        sps = getIntent().getStringExtra("sps");
        // With isAuth the WebView is not built here; authLoad builds it later, when the handler
        // receives the URL.
        if (isAuth) {
            authInit();
        } else {
            initWebView(url);
        }

        super.after();
    }

    private void authInit() {
        // The web container stays hidden and the loading view shows until authLoad swaps them
        // back.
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
     * 初始化界面顶部标题栏
     */
    private String initTitleAndGetUrl() {
        Intent intent = getIntent();
        comWhere = intent.getStringExtra("COME_WHERE");
        display = intent.getIntExtra("display", 0);
        // A missing url extra becomes "", which then passes the prefix check below and resolves to
        // the web root itself.
        String url = intent.getStringExtra("url") != null ? intent.getStringExtra("url") : "";
        intentUrl = url;
        // In IM mode, a page opened from a notification initializes the asset manager on a
        // background thread.
        if ("notification".equals(comWhere) && AppConfig.getInstance().isOpenImMode()) {
            new Thread() {
                @Override
                public void run() {
                    MyAssetManager.getInstance().initialize((MainApplication) getApplication());
                }
            }.start();
        }
        // For a conversation-list entry in IM mode, a relative URL gets the host context path in
        // front of it, e.g. "page/a.html" becomes getHostContextPath()+"page/a.html".
        if ("conversationlist".equals(comWhere)
                && AppConfig.getInstance().isOpenImMode() && !url.startsWith("http") && !url.startsWith("file:")) {
            url = AppConfig.getHostContextPath() + url;
        }
        String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        String showleftbutton = intent.getStringExtra("showleftbutton") != null ? intent.getStringExtra("showleftbutton") : "";

        left = findViewById(R.id.left);
        left2 = findViewById(R.id.left2);
        // Matched case-insensitively; INVISIBLE keeps the button's space in the layout, and no
        // click listener is attached.
        if ("false".equalsIgnoreCase(showleftbutton)) {
            left.setVisibility(View.INVISIBLE);
        } else {
            // Steps back through page history first and closes the activity only when there is no
            // history left.
            left.setOnClickListener(v -> {
                if (webview != null && webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finishActivity();
                }
            });
        }
        // The second button always closes the activity, whatever the history; it is only made
        // visible by the page-loaded callback in initWebView.
        left2.setOnClickListener(v -> finishActivity());
        right = findViewById(R.id.right);
        // mtitlePopupWindow is only created in initWebView, so a tap before auth completes shows nothing.
        right.setOnClickListener(view -> {
            if (mtitlePopupWindow != null) {
                mtitlePopupWindow.showAsDropDown(view);
            }
        });
        this.title = findViewById(R.id.title);
        this.title.setText(title);
        View header = findViewById(R.id.header);
        // fullScreen removes the whole header, including all three buttons and the title.
        if (intent.getBooleanExtra("fullScreen", false)) {
            header.setVisibility(View.GONE);
        }

        // 内部地址转换
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("file:")) {
            String contextRoot = MyAssetManager.getInstance().getWebRootUri();
            if (url.startsWith("/")) {
                url = contextRoot + url;
            } else {
                url = contextRoot + "/" + url;
            }
        }
        return url;
    }

    private void initWebView(String url) {
        // Given to AgentWeb below as the view it shows on a main-frame load error.
        View errorViewGroup = ErrorView.getErrorViewGroup(mainApp, PrinodexWebViewActivity.this, this);

        LinearLayout webViewContainer = findViewById(R.id.ll_web_view);
        // Cookies are set for the target URL before the first load is started.
        CookieUtil.setCookie(url);

        // whether preview image
        boolean previewImage = getIntent().getBooleanExtra("previewImage", false);

        PrinodexWebView webLayout = new PrinodexWebView(PrinodexWebViewActivity.this);
        mAgentWeb = AgentWeb.with(this)//
                .setAgentWebParent(webViewContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()//
                .setAgentWebWebSettings(WebDownload.getIAgentWebSettings())//
                .setWebView(webLayout)//
                .setWebChromeClient(new PrinodexWebChromeClient())//
                .setWebViewClient(new PrinodexWebViewClient(mainApp, previewImage, loadedUrl -> {
                    // Runs after a page loads; left2 is shown once there is history to go back
                    // through, and nothing here hides it again.
                    if (webview != null && webview.canGoBack()) {
                        left2.setVisibility(View.VISIBLE);
                    }
                }))//
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .setMainFrameErrorView(errorViewGroup)
                .isInterceptUnkownUrl(false)
                .setAgentWebUIController(new AgentWebUIControllerImplBase() {
                    @Override
                    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
                        // With no current URL and no history the error view is skipped; otherwise
                        // the base controller shows it.
                        if (view.getUrl() == null && !view.canGoBack()) {
                            return;
                        }
                        super.onMainFrameError(view, errorCode, description, failingUrl);
                    }
                })//
                .createAgentWeb()//
                .ready()//
                .go(url);
        // webview is set only after go(url) starts the load; until then the back handlers see null
        // and just close the activity.
        webview = mAgentWeb.getWebCreator().getWebView();

        // 缩放  启用javascript
        WebSettings webSettings = webview.getSettings();
        boolean canZoom = getIntent().getBooleanExtra("canZoom", false);
        // Only in this branch does the code itself turn on JavaScript, and zoom uses pinch
        // gestures because the on-screen controls are hidden.
        if (canZoom) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }

        // Together these lay the page out at its viewport width and scale it down to fit the
        // screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        mtitlePopupWindow = new MtitlePopupWindow(this);

        String menus = getIntent().getStringExtra("menus");
        // With no menus extra, or with one that fails to parse, the menu falls back to a single
        // "reload" item.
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
        // Registered under JS_NATIVE_API so the page can call it, and it is also the popup's click
        // listener, so menu taps go to the same object.
        jsInterface = new JavaScriptInterface(mainApp, this, webview, dropDownItems);
        mAgentWeb.getJsInterfaceHolder().addJavaObject(JSCommand.JS_NATIVE_API, jsInterface);

        mtitlePopupWindow.changeData(dropDownItems);
        mtitlePopupWindow.setOnPopupWindowClickListener(jsInterface);

        setWatermark();
    }

    private void setWatermark() {
        try {
            if (!TextUtils.isEmpty(watermark)) {
                // A NullPointerException raised while drawing the watermark is caught and logged,
                // so the page still opens without the overlay.
                ImageUtil.setWatermark(findViewById(R.id.watermark_view), watermark);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private List<MenuListItem> getDefaultMenuList() {
        return MenuListItemFactory.getMenuItemListByNameArr(new String[]{"reload"});
    }

    public void finishActivity() {
        if ("notification".equals(comWhere)
                && AppConfig.getInstance().isOpenImMode()) {
            // With other activities still on the stack, this one just finishes; as the only one,
            // the app returns through the splash screen.
            if (mainApp.getActivityStack().size() > 1) {
                finish();
            } else {
                SplashActivity.finishToStart(this);
            }
        } else {
            // Otherwise closing goes through the result handler, with an empty message and the
            // caller's JS interface looked up from this Intent's extras.
            ResultActivityJSCommandHandler resultActivityHandler = new ResultActivityJSCommandHandler();
            JSCommandRequest request = new JSCommandRequest();
            request.setJsInterface(JavaScriptInterfaceSupport.find(getIntent()));
            request.setMessage("");
            resultActivityHandler.execute(request, PrinodexWebViewActivity.this);
        }
    }

    /**
     * 当界面离开的时候 通知H5页面
     */
    @Override
    public void onPause() {
        // The page is told before super.onPause runs, while the WebView is still active.
        onLife(PAUSE);
        super.onPause();
    }

    /**
     * 当界面恢复的时候 通知H5页面
     */
    @Override
    protected void onResume() {
        super.onResume();
        onLife(RESUME);

        // 刷新token
        AuthService.getInstance().updateToken();

        // Any file-loading dialog left open is dismissed, and the shared reference is cleared so
        // it is not dismissed twice.
        Dialog fileLoadingDialog = DialogUtil.getFileLoading();
        if (fileLoadingDialog != null) {
            fileLoadingDialog.dismiss();
            DialogUtil.setFileLoadingDialog(null);
        }

        // The flag is cleared on every resume where it is set, but the activity finishes only if
        // the WebView has been built.
        if (OpenFileActivity.needFinish) {
            OpenFileActivity.needFinish = false;
            if (webview != null) {
                finish();
                return;
            }
        }

        // Returning here also skips the counter increment, so displayCount stops once closing
        // begins.
        if (display != 0 && display <= displayCount) { //关闭界面
            finishActivity();
            return;
        }
        displayCount++;
    }


    /**
     * 当Activity 销毁的时候  销毁WebView并注销JS接口
     */
    @Override
    protected void onDestroy() {
        // Releases the AgentWeb WebView first, then drops this page's interface from the active
        // registry by its ID.
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }

        if (jsInterface != null) {
            JavaScriptInterfaceSupport.unregisterActiveInterface(jsInterface.getId());
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Once the WebView exists, results go only to the JS interface and super is skipped;
        // before that, super handles them.
        if (jsInterface != null) {
            jsInterface.onActivityResult(requestCode, resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity directly.
        this.backPressed();
    }

    private void backPressed() {
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            if ("notification".equals(comWhere)
                    && AppConfig.getInstance().isOpenImMode()) {
                // From a notification in IM mode, leaving the first page opens the app's index
                // activity with the same COME_WHERE value, then finishes.
                Intent intent = new Intent(this, appConfig.getIndexClass());
                intent.putExtra("COME_WHERE", "notification");
                startActivity(intent);
                finish();
            } else {
                finishActivity();
            }
        }
    }


    /**
     * 界面生命周期变化方法调用
     */
    @Override
    public void onLife(final String method) {
        // Does nothing before the WebView exists. The try/catch inside the JavaScript ignores a
        // page with no mobile object or method, and Java-side errors are logged with the method
        // name as the tag.
        if (webview != null) {
            runOnUiThread(() -> {
                try {
                    webview.loadUrl("javascript:try{mobile." + method + "();}catch(e){}");
                } catch (Exception e) {
                    Log.e(method, method + "发生异常无法正常调用");
                }
            });
        }

    }

    @Override
    public void reload() {
        // Does nothing before the WebView exists, for example while authentication is still
        // pending.
        if (this.webview != null) {
            this.webview.reload();
        }
    }
}
