package com.prinodex.app.frame.auth;

/**
 * The server's answer to an OAuth call: code 0 means success.
 */
public class Result {
    private int code;

    public int getCode() {
        return code;
    }
}
