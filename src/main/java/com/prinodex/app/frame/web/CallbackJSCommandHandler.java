package com.prinodex.app.frame.web;

/**
 * A JS command that starts a native screen for a result: the request code it starts it with is the
 * one its onActivityResult answers to.
 */
public abstract class CallbackJSCommandHandler extends JSCommandHandler implements JSCommandCallbackHandler {

    protected int requestCode;

    public CallbackJSCommandHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

}
