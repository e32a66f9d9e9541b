package com.prinodex.app.frame.auth;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.util.GsonUtils;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * Singleton that fetches, checks and stores access tokens for the configured app ID and secret.
 * Tokens are stored as Authority rows looked up by appId and host.
 */
public class AuthService {

    private static final AuthService instance = new AuthService();

    public static AuthService getInstance() {
        return instance;
    }

    public static final int AUTH_CODE = 111;

    public static final int TIMEOUT_SECOND = 3;

    private volatile boolean isUpdateToken;

    /**
     * The SSO URL is built on a new thread because it makes a blocking network call. The handler
     * gets arg1 = AUTH_CODE and obj = the URL; with a null handler the result is dropped.
     */
    public void init(Handler handler, String host, String _appsps) {
        new Thread(() -> {
            String sso = getSSOUrl(host, _appsps);

            Message message = new Message();
            message.arg1 = AUTH_CODE;
            message.obj = sso;
            if (handler != null) {
                handler.sendMessage(message);
            }

        }).start();
    }

    public String getSSOUrl(String host, String _appsps) {
        AppConfig appConfig = AppConfig.getInstance();
        String hostContextPath = AppConfig.getHostContextPath();
        String appId = appConfig.getAppId();
        // A fresh token is fetched on every call. If the fetch fails the token is null, and
        // String.format writes the text "null" into the query.
        String token = getNewestToken(hostContextPath, appId, appConfig.getSecret());

        String loginID = MainApplication.getMainApp().getLoginID();

        // Only host and _appsps are URL-encoded, not appId, token or loginID. If encoding throws,
        // the value stays unencoded.
        try {
            host = URLEncoder.encode(host, "UTF-8");
            _appsps = URLEncoder.encode(_appsps, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is appended straight to hostContextPath, so a trailing slash there gives a
        // double slash.
        String ssoUrl = hostContextPath + String.format("/bpm/rest/moauth/sso?appId=%s&token=%s&loginId=%s&redirect_url=%s&_appsps=%s", appId, token, loginID, host, _appsps);
        return ssoUrl;
    }


    /**
     * A null callback means no request is made. The callback runs on the background thread, not
     * the caller's thread.
     */
    public void getNewestToken(AuthServiceCallback authServiceCallback) {
        if (authServiceCallback == null) {
            return;
        }
        new Thread(() -> {
            String hostContextPath = AppConfig.getHostContextPath();
            String appId = AppConfig.getInstance().getAppId();
            String newestToken = getNewestToken(hostContextPath, appId, AppConfig.getInstance().getSecret());
            authServiceCallback.callback(hostContextPath, appId, newestToken);
        }).start();
    }


    /**
     * 获取最新的token
     *
     * @return token
     */
    public String getNewestToken() {
        String hostContextPath = AppConfig.getHostContextPath();
        String appId = AppConfig.getInstance().getAppId();
        String token = getNewestToken(hostContextPath, appId, AppConfig.getInstance().getSecret());
        return token;
    }


    /**
     * Returns null without any request when appId or secret is empty. The stored row for this
     * appId and host is deleted before fetching, so a failed fetch leaves no token stored.
     */
    public String getNewestToken(String host, String appId, String clientSecret) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientSecret)) {
            return null;
        }
        Authority authority = LitePal.where("appId=? and host=?", appId, host).findFirst(Authority.class);
        if (authority != null) {
            authority.delete();
        }
        return getAndSaveToken(host, appId, clientSecret);
    }

    /**
     * Only the row for the current appId and host is removed; rows for other hosts stay.
     */
    public void removeToken() {
        String hostContextPath = AppConfig.getHostContextPath();
        String appId = AppConfig.getInstance().getAppId();
        Authority authority = LitePal.where("appId=? and host=?", appId, hostContextPath).findFirst(Authority.class);
        if (authority != null) {
            authority.delete();
        }
    }


    /**
     * Host and the current time are stamped on the row before saving. When the fetch fails,
     * nothing is saved and null is returned.
     */
    private String getAndSaveToken(String host, String appId, String clientSecret) {
        Authority authority = getToken(host, appId, clientSecret);
        if (authority != null) {
            authority.setHost(host);
            authority.setTime(System.currentTimeMillis());
            authority.save();

            return authority.getAccessToken();
        }


        return null;
    }

    /**
     * Refresh is skipped when appId or secret is missing, or while isUpdateToken is set.
     */
    public synchronized void updateToken() {
        if (!hasToken()) {
            return;
        }
        if (isUpdateToken) {
            return;
        }
        isUpdateToken = true;
        new Thread(() -> {
            try {
                AppConfig appConfig = AppConfig.getInstance();
                String hostContextPath = AppConfig.getHostContextPath();
                String appId = appConfig.getAppId();
                String clientSecret = appConfig.getSecret();

                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientSecret)) {
                    // This lookup matches appId only, while getNewestToken also matches host. A
                    // row saved for another host can therefore be checked against the current
                    // host.
                    Authority authority = LitePal.where("appId=?", appId).findFirst(Authority.class);

                    if (authority == null) {
                        getAndSaveToken(hostContextPath, appId, clientSecret);
                        // Returning inside try still runs finally, so the flag is cleared.
                        return;
                    }

                    // A valid token only gets its time renewed. An invalid token, or a failed
                    // check, is deleted and replaced by a new fetch.
                    boolean checkToken = checkToken(hostContextPath, appId, authority.getAccessToken());
                    if (checkToken) {
                        authority.setTime(System.currentTimeMillis());
                        authority.save();
                    } else {
                        authority.delete();
                        getAndSaveToken(hostContextPath, appId, clientSecret);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isUpdateToken = false;
            }
        }).start();


    }

    /**
     * True only when the server replies with code 0. A network error, a timeout (3 s connect, 3 s
     * read) or an unparsable body gives false. The token goes into the form body without
     * URL-encoding.
     */
    public boolean checkToken(String host, String appId, String accessToken) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECOND, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECOND, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType, String.format("client_id=%s&token=%s", appId, accessToken));
        Request request = new Request.Builder()
                .url(host + "/bpm/rest/oauth/check_token")
                .method("POST", body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        try {
            Response response = client.newCall(request).execute();
            String resultJson = response.body().string();
            Result result = GsonUtils.jsonToEntity(resultJson, Result.class);
            return result.getCode() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Client-credentials request with id and secret in the query string. Returns the data only on
     * code 0, otherwise null, including on timeout or parse failure.
     */
    public Authority getToken(String host, String appId, String clientSecret) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECOND, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECOND, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(host + String.format("/bpm/rest/oauth/direct?client_id=%s&client_secret=%s&grant_type=client_credentials", appId, clientSecret))
                .method("GET", null)
                .addHeader("Cookie", "JSESSIONID=YOUR_SESSION_ID")
                .build();
        try {
            Response response = client.newCall(request).execute();
            String resultJson = response.body().string();
            AuthResult result = GsonUtils.jsonToEntity(resultJson, AuthResult.class);
            if(result.getCode() == 0){
                return result.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Checks only that appId and secret are configured; stored rows are not looked at.
     */
    public boolean hasToken() {
        String appId = AppConfig.getInstance().getAppId();
        String clientSecret = AppConfig.getInstance().getSecret();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientSecret)) {
            return false;
        }
        return true;
    }
}
