/*
 * Answers a page's location request after location permissions are granted, by one of three
 * routes. Without a network connection it uses GpsLocationManager if GPS is on, or shows a toast
 * otherwise. Online, isBackground true gets a position through LocationUtil and replies at once,
 * while false opens LocationMapActivity and replies from onActivityResult. The callBackId field is
 * shared across these routes: each sets it before replying, and returnMsgToWebView reads it, so a
 * newer request overwrites the id of an older one.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.GpsLocationManager;
import com.prinodex.app.frame.map.gaode.LocationMapActivity;
import com.prinodex.app.frame.map.gaode.MyLatLonPoint;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.LocationUtil;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJSCommandHandler extends CallbackJSCommandHandler implements GpsLocationManager.LocationCallBack {

    /**
     * Callback id used by returnMsgToWebView for the reply in progress.
     */
    private String callBackId;

    public LocationJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, "需要定位权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启定位权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        // The offline check runs before isBackground is parsed, so offline
                        // requests need no parameters.
                        if (!NetWorkUtil.isNetworkConnected(activity.getApplicationContext())) {
                            if (NetWorkUtil.isGPSEnabled(activity.getApplicationContext())) {
                                // Registering this handler makes onCurrentLocation receive the GPS
                                // fix for this request.
                                GpsLocationManager.init(mainApp, this);
                                GpsLocationManager.requestUpdates(request, activity);
                            } else {
                                ToastUtil.toastLong(text(R.string.please_open_gps));
                            }
                            // The offline route ends here, whether or not GPS was available.
                            return;
                        }
                        boolean isBackground;
                        try {
                            // getBoolean throws when the key is missing or not a boolean (org.json
                            // also accepts the strings "true" and "false"), so online requests
                            // must supply it.
                            isBackground = request.getJsonObject().getBoolean("isBackground");
                        } catch (JSONException e) {
                            ToastUtil.toastLong(text(R.string.invalid_param));
                            return;
                        }
                        // The id is stored before both branches because both replies read the
                        // field.
                        callBackId = request.getCallbackid();
                        if (isBackground) {
                            getLocation(request.getJsInterface(), activity);
                        } else {
                            getLocationFromMap(activity);
                        }
                    }
                });
    }

    private void getLocation(JavaScriptInterface jsInterface, Activity activity) {
        // The reply is moved to the UI thread because WebView calls belong on that thread.
        LocationUtil.getAMapLocation(location -> {
            ToastUtil.toastHide();
            MyLatLonPoint myLatLonPoint = LocationUtil.getLatLonPoint(location);
            activity.runOnUiThread(() -> returnMsgToWebView(GsonUtils.objToJson(myLatLonPoint), jsInterface));
        });
    }

    private void getLocationFromMap(Activity activity) {
        // The callback id travels with the map screen and comes back in its result.
        LocationMapActivity.startActivity(activity, callBackId, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        if (this.requestCode != requestCode) {
            return;
        }
        // A cancelled or failed map screen produces no reply to the page.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The LOCATION extra is passed to the page unchanged as its JSON result.
        String msg = data.getStringExtra(LocationMapActivity.LOCATION);
        // The field is replaced with the id echoed back under "callackId", not the one stored at
        // launch.
        callBackId = data.getStringExtra("callackId");
        returnMsgToWebView(msg, jsi);
    }

    private void returnMsgToWebView(String json, JavaScriptInterface jsi) {
        WebView webView = jsi.getWebview();
        // json is inserted raw, so it must already be a valid JavaScript literal.
        String url = "javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(callBackId)) + "," + json + ")";
        webView.loadUrl(url);
    }

    @Override
    public void onCurrentLocation(Location location, JSCommandRequest request, Activity activity) {
        // A null location is ignored and the manager stays open; the first non-null fix answers
        // the page and closes it.
        if (location != null) {
            callBackId = request.getCallbackid();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyLatLonPoint myLatLonPoint = new MyLatLonPoint(location.getLatitude(), location.getLongitude());
                    // This reply uses MyLatLonPoint.toString, whereas the background route
                    // serializes with GsonUtils, so the two routes can differ in format.
                    returnMsgToWebView(myLatLonPoint.toString(), request.getJsInterface());
                }
            });
            // close is called right after posting, so it can run before the reply itself.
            GpsLocationManager.close();
        }
    }
}
