// Stand-in for AgentWeb (com.just.agentweb): a small working replacement that builds and drives an
// android.webkit.WebView inside a frame with a progress indicator and a main-frame error view.
package com.just.agentweb;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public final class AgentWeb {
    final WebView webView;
    final ProgressBar indicator;
    final AgentWebUIControllerImplBase uiController;
    /** Set when the current main-frame load failed; cleared when a new page starts. */
    boolean mainFrameFailed;

    private AgentWeb(CommonBuilder b) {
        Activity activity = b.activity;
        webView = b.webView;
        uiController = b.uiController != null ? b.uiController : new AgentWebUIControllerImplBase();

        FrameLayout frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (b.errorView != null) {
            b.errorView.setVisibility(View.GONE);
            frame.addView(b.errorView, new FrameLayout.LayoutParams(-1, -1));
        }
        indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        indicator.setMax(100);
        indicator.setVisibility(View.GONE);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                activity.getResources().getDisplayMetrics());
        frame.addView(indicator, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));
        uiController.bind(webView, b.errorView);
        b.parent.addView(frame, b.layoutParams);

        IAgentWebSettings settings = b.settings != null ? b.settings : new AgentWebSettingsImpl();
        settings.toSetting(webView);
        if (settings instanceof WebListenerManager) {
            ((WebListenerManager) settings).setDownloader(webView, null);
        }
        b.webViewClient.agentWeb = this;
        webView.setWebViewClient(b.webViewClient);
        WebChromeClient chromeClient = b.webChromeClient != null ? b.webChromeClient : new WebChromeClient();
        chromeClient.agentWeb = this;
        webView.setWebChromeClient(chromeClient);
    }

    public static AgentWebBuilder with(Activity activity) {
        return new AgentWebBuilder(activity);
    }

    public static AgentWebBuilder with(Fragment fragment) {
        return new AgentWebBuilder(fragment.getActivity());
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return this;
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    public void onDestroy() {
        webView.stopLoading();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    void onProgress(int progress) {
        indicator.setProgress(progress);
        indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    public static final class AgentWebBuilder {
        private final Activity activity;

        AgentWebBuilder(Activity activity) {
            this.activity = activity;
        }

        public CommonBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            return new CommonBuilder(activity, parent, layoutParams);
        }
    }

    public static final class CommonBuilder {
        final Activity activity;
        final ViewGroup parent;
        final ViewGroup.LayoutParams layoutParams;
        IAgentWebSettings settings;
        WebView webView;
        WebViewClient webViewClient;
        WebChromeClient webChromeClient;
        View errorView;
        AgentWebUIControllerImplBase uiController;

        CommonBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.activity = activity;
            this.parent = parent;
            this.layoutParams = layoutParams;
        }

        /**
         * Does nothing here, unlike AgentWeb, where this chooses the default indicator; the
         * constructor adds a 3dp horizontal progress bar whether or not this is called.
         */
        public CommonBuilder useDefaultIndicator() {
            return this;
        }

        public CommonBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public CommonBuilder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public CommonBuilder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public CommonBuilder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public CommonBuilder setMainFrameErrorView(View errorView) {
            this.errorView = errorView;
            return this;
        }

        /**
         * Ignores its argument here, unlike AgentWeb, where it sets how links that would open
         * another app are handled (ask, open directly or disallow).
         */
        public CommonBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        /**
         * Ignores its flag here, unlike AgentWeb, where it decides whether URLs with schemes the
         * WebView can't load are intercepted.
         */
        public CommonBuilder isInterceptUnkownUrl(boolean intercept) {
            return this;
        }

        public CommonBuilder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
