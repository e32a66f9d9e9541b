package com.prinodex.app.frame.auth;

/**
 * The server's answer to a token request: {code, data: Authority}.
 */
public class AuthResult extends Result {
    private Authority data;

    public Authority getData() {
        return data;
    }
}
