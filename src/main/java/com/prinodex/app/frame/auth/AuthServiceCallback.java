package com.prinodex.app.frame.auth;

public interface AuthServiceCallback {

    /**
     * 认证回调
     * @param host  主机地址
     * @param appId
     * @param accessToken
     */
    void callback(String host,String appId, String accessToken);
}
