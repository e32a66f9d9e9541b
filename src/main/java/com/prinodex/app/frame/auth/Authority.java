package com.prinodex.app.frame.auth;

import org.litepal.crud.LitePalSupport;

/**
 * The app's OAuth token, as the server's token answer gives it ("data") and as it is stored per
 * appId and host.
 */
public class Authority extends LitePalSupport {
    private String appId;
    private String host;
    private String accessToken;
    /**
     * When the token was fetched or last checked, in millis.
     */
    private long time;

    public String getAccessToken() {
        return accessToken;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
