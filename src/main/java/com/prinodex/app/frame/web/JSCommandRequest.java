/*
 * Carries one command sent from the page: the fields read from its JSON object, plus the WebView
 * and bridge object it came from. parseFromJson fills the JSON-backed fields. The caller then sets
 * the WebView and JavaScriptInterface, which JSON cannot carry. Handlers read the typed getters,
 * or use getJsonObject for keys not copied into fields.
 */
package com.prinodex.app.frame.web;

import android.webkit.WebView;

import org.json.JSONObject;

public class JSCommandRequest {

    /**
     * 所调用的命令的名称
     */
    protected String mode;
    /**
     * 消息内容
     */
    protected String message;
    protected String url;
    protected String title;
    /**
     * JS回调函数名
     */
    protected String callbackid;
    /**
     * 是否显示左按钮
     */
    protected String showleftbutton;
    /**
     * 标记是什么类型的页面
     */
    protected String type;
    /**
     * 是否下拉刷新
     */
    protected boolean pullrefresh;
    /**
     * Kept as raw text; any structure inside is left for the handler to parse.
     */
    protected String menus;
    /**
     * 是否可以滑动
     */
    protected boolean noSwipe;
    /**
     * JSCommandRequest对应的WebView
     */
    protected WebView webview;
    /**
     * Set after parsing rather than from JSON, and null until setJsInterface is called.
     */
    protected JavaScriptInterface jsInterface;
    private JSONObject jsonObject;

    public JSCommandRequest() {
    }

    /**
     * Returns -1 when no bridge is attached, such as on a request built with the no-argument
     * constructor and never given one.
     */
    public long getJsInterfaceId() {
        return jsInterface == null ? -1 : jsInterface.getId();
    }

    public void setJsInterface(JavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public JavaScriptInterface getJsInterface() {
        return jsInterface;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPullrefresh() {
        return pullrefresh;
    }

    public void setPullrefresh(boolean pullrefresh) {
        this.pullrefresh = pullrefresh;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCallbackid() {
        return callbackid;
    }

    public void setCallbackid(String callbackid) {
        this.callbackid = callbackid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShowleftbutton() {
        return showleftbutton;
    }

    public void setShowleftbutton(String showleftbutton) {
        this.showleftbutton = showleftbutton;
    }

    public String getMenus() {
        return menus;
    }

    public void setMenus(String menus) {
        this.menus = menus;
    }

    public WebView getWebview() {
        return webview;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    public boolean isNoSwipe() {
        return noSwipe;
    }

    public void setNoSwipe(boolean noSwipe) {
        this.noSwipe = noSwipe;
    }

    /**
     * Only mode is required: getString throws when it is missing, and JSCommand.execute turns that
     * into a dropped command.
     */
    public static JSCommandRequest parseFromJson(JSONObject jsonObject) throws Exception {
        JSCommandRequest request = new JSCommandRequest();
        request.jsonObject = jsonObject;
        request.mode = jsonObject.getString("mode");
        // optString gives an empty string for absent keys, so these fields are not null after
        // parsing; for example {"mode":"toastShort"} leaves message, url and title all empty.
        request.message = jsonObject.optString("message");
        request.url = jsonObject.optString("url");
        request.title = jsonObject.optString("title");
        request.callbackid = jsonObject.optString("callbackid");
        request.showleftbutton = jsonObject.optString("showleftbutton");
        request.type = jsonObject.optString("type");
        // optBoolean yields false when the key is absent, so pullrefresh and noSwipe default to
        // false.
        request.pullrefresh = jsonObject.optBoolean("pullrefresh");
        request.menus = jsonObject.optString("menus");
        request.noSwipe = jsonObject.optBoolean("noSwipe");
        return request;
    }

}
