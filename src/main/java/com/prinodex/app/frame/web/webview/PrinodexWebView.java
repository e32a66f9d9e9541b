/*
 * A WebView that routes each loadUrl call by scheme. javascript: URLs run directly. Other schemes
 * that contain :// but are not http are handed to an external app through an ACTION_VIEW intent.
 * Everything else, file URLs included, is loaded with signed request headers. getSignHeader builds
 * those headers and is static, so PrinodexWebViewClient signs the links a page navigates to in the
 * same way.
 */
package com.prinodex.app.frame.web.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.Sign;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PrinodexWebView extends WebView {

    private static final String TYPE = "type";
    private static final String USERID = "userid";
    public static final String TIMESTAMP = "timestamp";
    public static final String STSIGN = "STSIGN";



    private SwipeRefreshLayout swipeRefreshLayout;

    public PrinodexWebView(Context context) {
        super(context);
    }

    public PrinodexWebView(Context context, SwipeRefreshLayout swipeRefreshLayout) {
        super(context);
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public PrinodexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void loadUrl(final String _url){
        MainApplication mainApp = MainApplication.getMainApp();
        if (_url != null && _url.startsWith("file")) {
            configUrl(mainApp, _url);
        } else if (_url != null && _url.startsWith("javascript")) {
            try {
                super.loadUrl(_url);
            }catch (Exception e){
                e.printStackTrace();
                Activity currentActivity = SkipUtil.getCurrentActivity();
                // If direct evaluation throws, the same URL is retried on the current activity's
                // UI thread; PrinodexWebView.super avoids re-entering this override.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PrinodexWebView.super.loadUrl(_url);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(_url) && !_url.startsWith("http") && !"about:blank".equals(_url) && _url.contains("://")) {
            // Non-http scheme: hand it to another app
            Log.e("loadUrl", _url);
            Uri uri = Uri.parse(_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // A missing handler app throws ActivityNotFoundException, which is caught and
                // reported with a toast.
                mainApp.startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
                ToastUtil.toastLong(R.string.not_install_app);
            }
        } else {
            // Null, empty, about:blank, http(s) and strings without :// end up here; getSignHeader
            // gives the last three kinds no headers.
            configUrl(mainApp, _url);
        }
    }


    private void configUrl(MainApplication application, String url) {
        Map<String, String> signHeader = getSignHeader(application, url);
        // Calls WebView's two-argument loadUrl, which this class does not override, so control
        // never loops back into the scheme routing.
        loadUrl(url,signHeader);
    }


    public static Map<String,String> getSignHeader(MainApplication application, String url){
        Map<String, String> ret = new HashMap<>();
        // URLs without a scheme separator get an empty map and load with no extra headers.
        if(TextUtils.isEmpty(url) || url.indexOf("://")<0){
            return ret;
        }
        // The user's headers go to the company server alone, not to the other hosts its pages link to.
        String host = Uri.parse(url).getHost();
        if(!TextUtils.isEmpty(host) && !host.equalsIgnoreCase(AppConfig.getInstance().getConfig(AppConfig.PROP_HOST))){
            return ret;
        }
        String revertUrl = url.substring(url.indexOf("://") +3);
        String token = revertUrl;
        if(revertUrl.indexOf("/") > 0){
            token = revertUrl.substring(revertUrl.indexOf("/")) + STSIGN;
        }else{
            token = token + STSIGN;
        }
        String md5 = Sign.md5(token);
        ret.put(STSIGN, md5);
        // The timestamp is the application's stored login timestamp, not the current time.
        ret.put(TIMESTAMP, application.getLoginTimestamp());
        ret.put(TYPE, "WYH");
        String loginID = application.getLoginID();
        if(!TextUtils.isEmpty(loginID)){
            try {
                // The id is URL-encoded as UTF-8 before going into the header; when the login id
                // is empty, the userid header is left out.
                String urlId = URLEncoder.encode(loginID, "UTF-8");
                ret.put(USERID, urlId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }



}
