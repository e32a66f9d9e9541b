package com.prinodex.app.frame.message.push;

/**
 * What a push notification carries (its JSON summary): whose it is, how to open it and what to
 * open.
 */
public class PushParam {
    private String account;
    /**
     * "popup" opens url in a web page; anything else opens the message tab.
     */
    private String method;
    private String recordId;
    private String url;

    public String getAccount() {
        return account;
    }

    public String getMethod() {
        return method;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getUrl() {
        return url;
    }
}
