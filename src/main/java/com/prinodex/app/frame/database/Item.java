package com.prinodex.app.frame.database;

import org.litepal.crud.LitePalSupport;

/**
 * A value a page stores under a key, kept per server host and user.
 */
public class Item extends LitePalSupport {
    private String key;
    private String loginId;
    private String host;
    private String val;

    public void setKey(String key) {
        this.key = key;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
