package com.prinodex.app.frame.seamoon;

import org.litepal.crud.LitePalSupport;

/**
 * A SeaMoon token: its serial number and the token data (snInfo) that each successful check
 * renews.
 */
public class SeamoonDevice extends LitePalSupport {
    private String sn;
    private String snInfo;

    public SeamoonDevice() {
    }

    public SeamoonDevice(String sn, String snInfo) {
        this.sn = sn;
        this.snInfo = snInfo;
    }

    public String getSn() {
        return sn;
    }

    public String getSnInfo() {
        return snInfo;
    }

    public void setSnInfo(String snInfo) {
        this.snInfo = snInfo;
    }
}
