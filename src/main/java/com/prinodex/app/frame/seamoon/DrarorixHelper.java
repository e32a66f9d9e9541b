/*
 * Verifies dynamic passwords for a device serial and keeps the per-serial state string that a
 * passing check returns. State rows live in the local LitePal table keyed by sn; updateSnInfo
 * saves a new state into that table and then uploads every stored row to the server on a new
 * thread. Verification reads the latest stored state, or a fixed default when none exists, and
 * hands it with the password to the seamoonapi checker.
 */
package com.prinodex.app.frame.seamoon;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.auth.AuthService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.litepal.LitePal;

import drarorix.seamoonapi;

public class DrarorixHelper {


    private DrarorixHelper() {
    }

    /**
     * The holder class is loaded on the first getInstance call, giving one lazily created instance
     * without explicit locking.
     */
    private static class Inner {
        private static final DrarorixHelper instance = new DrarorixHelper();
    }

    public static DrarorixHelper getInstance() {
        return Inner.instance;
    }

    /**
     * 获取SeamoonDevice
     * 检查密码
     */
    public String checkPassword(String sn, String pwd) {
        // Returns whatever seamoonapi.checkpassword returns; SeaMoonCheckActivity treats a string
        // longer than three characters as the new state, and "-1" or "0" as failures.
        String snInfo = getLatestSnInfoBySn(sn);

        //密码生成器
        seamoonapi api = new seamoonapi();
        //密码校验
        return api.checkpassword(snInfo, pwd);
    }

    /** 更新sn云端和本地的数据**/
    public void updateSnInfo(String sn, String snInfo) {
        // Updates the row found for this sn, or creates one when none exists, then saves it.
        SeamoonDevice localSeamoonDevice = getSeamoonDeviceBySn(sn);
        if (localSeamoonDevice!=null) {
            localSeamoonDevice.setSnInfo(snInfo);
        } else {
            localSeamoonDevice = new SeamoonDevice(sn,snInfo);
        }
        localSeamoonDevice.save();
        //上传服务器 (off the UI thread: it fetches a token and posts)
        new Thread(this::uploadSeamoonDevice).start();
    }

    /**
     * 从本地数据库查询，或获取出厂设置
     */
    private String getLatestSnInfoBySn(String sn) {
        SeamoonDevice localSeamoonDevice = getSeamoonDeviceBySn(sn);
        // A missing row and an empty stored state both fall back to the fixed default string.
        if ( localSeamoonDevice==null || localSeamoonDevice.getSnInfo().isEmpty()) {
            return "YOUR_DEFAULT_SN_INFO";
        }

        return localSeamoonDevice.getSnInfo();
    }

    private SeamoonDevice getSeamoonDeviceBySn(String sn) {
        // findFirst returns null when no row has this sn.
        return LitePal.where("sn=?", sn).findFirst(SeamoonDevice.class);
    }

    /**
     *  上传本地表
     */
    public void uploadSeamoonDevice() {
        try {
            //从本地数据中取出应用数据
            List<SeamoonDevice> seamoonDeviceList = LitePal.findAll(SeamoonDevice.class);
            // Nothing is sent when the table has no rows.
            if (seamoonDeviceList == null || seamoonDeviceList.isEmpty()) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            for (SeamoonDevice seamoonDevice : seamoonDeviceList) {
                // JSON keys are serials; a null state is sent as an empty string, and a repeated
                // serial keeps its last row's value because put replaces the key.
                jsonObject.put(seamoonDevice.getSn(),seamoonDevice.getSnInfo() == null ? "" : seamoonDevice.getSnInfo());
            }
            //上传
            String hostContextPath = AppConfig.getHostContextPath();
            String token = AuthService.getInstance().getNewestToken();

            Map<String, String> param = new HashMap<>();
            // The serial map travels as a JSON string inside the sn field, and post then
            // serializes the whole parameter map as the JSON body.
            param.put("sn", jsonObject.toString());
            param.put("token", token);
            param.put("host", hostContextPath);
            postToUpload(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //上传
    private void postToUpload(Map<String, String> param) {
        String path = AppConfig.getHostContextPath() + "/drarorix/updateSnInfo";
        post(param, path);
    }

    private void post(Map<String, String> param, String path) {
        try {
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, new JSONObject(param).toString());
            Request request = new Request.Builder()
                    .url(path)
                    .method("POST", body)
                    .build();
            // execute() blocks until the server replies, which is why updateSnInfo runs the upload
            // on its own thread; the response is not read.
            client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
