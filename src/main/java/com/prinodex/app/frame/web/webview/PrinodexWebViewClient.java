package com.prinodex.app.frame.web.webview;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.just.agentweb.WebViewClient;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class PrinodexWebViewClient extends WebViewClient {
    private MainApplication mainApp;
    /**
     * When true, onPageFinished injects the image-click script; the one-argument constructor
     * leaves it false.
     */
    private boolean previewImage;
    private static final float ERROR_ALPHA = 0.99f;
    private static final float SUCCESS_ALPHA = 1.0f;
    private static final int ERROR_404 = -404;
    private static final int ERROR_500 = -500;
    private static final int NO_INTERNET = -100;
    private View errorPageView;
    public static final String IMAGE_KEY = "http://prinodex_native_image/";
    private LoadUrlListener loadUrlListener;



    public PrinodexWebViewClient(MainApplication mainApp) {
        this.mainApp =  mainApp;
        this.previewImage =false;
    }


    public PrinodexWebViewClient(MainApplication mainApp, boolean previewImage, LoadUrlListener loadUrlListener){
        this.mainApp =  mainApp;
        this.previewImage =previewImage;
        this.loadUrlListener = loadUrlListener;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.e("shouldInterceptRequest", "url====>" + url);
        WebResourceResponse response = parseResourceUrl(url);
        // A null response means the URL was not a servable local image, so the library handles the
        // request; the request-based overload below does the same.
        return response == null ? super.shouldInterceptRequest(view, url) : response;
    }

    // Serves local image files requested through the IMAGE_KEY prefix, from the app's working folders alone
    private WebResourceResponse parseResourceUrl(String url) {
        if(url.contains(IMAGE_KEY)){
            try{
               String newUrl =  url.replace(IMAGE_KEY, "");
               Uri uri = Uri.parse(newUrl);
               String filePath = uri.getPath();
               // Allowed files lie under the parent of the upload folder. The trailing separator
               // stops a sibling folder with a longer name, such as files2 beside files, from
               // matching.
               String root = new File(FileUtil.getUploadFileDir()).getParentFile().getCanonicalPath() + File.separator;
               // getCanonicalPath resolves .. and symbolic links, so a path that climbs out of
               // root returns null and falls back to normal loading.
               if (!new File(filePath).getCanonicalPath().startsWith(root)) {
                   return null;
               }
               FileInputStream fis = new FileInputStream(filePath);
               // Every file is labelled image/png, whatever its format, and the open stream is
               // passed to WebView to read.
               return new WebResourceResponse("image/png", "UTF-8", fis);
            }catch(IOException e){
                // An IOException, including a missing file, returns null so the request goes to
                // the library.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = parseResourceUrl(request.getUrl().toString());
        return response == null ? super.shouldInterceptRequest(view, request) : response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Intent intent = SkipUtil.parseUrl(url);
        if (intent != null) {
            // NEW_TASK is needed because the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainApp.startActivity(intent);
            return true;
        }
        return handleUrlLoading(webView, url);
    }



    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Log.e("onPageFinished", "url====>" + url);
        // The error view is removed only when there is a connection, an error view is held and the
        // WebView alpha is exactly SUCCESS_ALPHA; ERROR_ALPHA or any other alpha leaves it in
        // place.
        if (NetWorkUtil.isNetworkConnected(webView.getContext()) && errorPageView != null
                && SUCCESS_ALPHA == webView.getAlpha()) {
            Log.e("onPageFinished", "解决错误");
            ((ViewGroup) webView.getParent()).removeView(errorPageView);
            errorPageView.setVisibility(View.GONE);
            errorPageView.destroyDrawingCache();
            errorPageView = null;
            webView.setVisibility(View.VISIBLE);

        }
        addImageClickListener(webView);
        if(loadUrlListener != null){
            loadUrlListener.onLoad(url);
        }
        if(!TextUtils.isEmpty(url) && url.startsWith("file://null")){
            SplashActivity.reStart(mainApp);
        }
    }

    private void addImageClickListener(WebView webView) {
        if(!this.previewImage){
            return;
        }
        // The script binds a click handler to each img present when the page finished. Each
        // handler calls window.NativeSkyApp.execute with a JSON array holding one previewImage
        // request for that image's src at index 0. Images added later get no handler.
        webView.loadUrl("javascript:(function(){" +
                "   var objs = document.getElementsByTagName(\"img\");" +
                "    for(var i=0;i<objs.length;i++){" +
                "       objs[i].onclick=function() {" +
                "             var param = [{mode:'previewImage',urls:[this.src],current:0}];" +
                "               window.NativeSkyApp.execute(JSON.stringify(param));" +
                "         }" +
                "     }" +
                "})()");
    }


    public boolean handleUrlLoading(WebView webView, String url) {
        if (url != null && url.startsWith("file")) {
            configUrl(mainApp, webView, url);
        } else if (url != null && url.startsWith("javascript")) {
            configUrl(mainApp, webView, url);
        }
        else {
            configUrl(mainApp, webView, url);
        }
        // Every branch reloads through configUrl with signed headers, and returning true stops
        // WebView's own load, so the link is not also fetched without those headers.
        return true;
    }

    private void configUrl(MainApplication application, WebView webView, String url) {
        Map<String, String> signHeader = PrinodexWebView.getSignHeader(application, url);
        webView.loadUrl(url, signHeader);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Only in debug mode 0 is the load cancelled, with a toast.
        if(MainApplication.getMainApp().getDebugMode() == 0){
            ToastUtil.toastMiddle(R.string.https_error_stop_access);
            handler.cancel();
        }
    }

    /**
     * Receives the URL of each finished page, after error cleanup and script injection.
     */
    public interface LoadUrlListener{
        void onLoad(String url);
    }

}
