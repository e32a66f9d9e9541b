/*
 * Default callbacks for the outcomes of reading a configuration code. Most outcomes show a short
 * or long toast, two do nothing, and toSetConfig applies the pending settings through the
 * ParseConfigCode that dealCodeInfo attaches before parsing. Subclasses override these to react
 * differently.
 */
package com.prinodex.app.frame.config;

import android.app.Activity;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;

public class DealByParseResult {
    private ParseConfigCode parseConfigCode;
    private MainApplication mainApp;

    public DealByParseResult() {
        this.mainApp = MainApplication.getMainApp();
    }

    public void setParseConfigCode(ParseConfigCode parseConfigCode) {
        this.parseConfigCode = parseConfigCode;
    }

    public ParseConfigCode getParseConfigCode() {
        return parseConfigCode;
    }

    /**
     * 当二维码解析失败时
     */
    public void parseFail(Activity activity, String code) {
        ToastUtil.toastShort(R.string.qrcode_error);
    }

    /**
     * 当config 类型错误时
     */
    public void errConfigType(Activity activity, String code) {
        ToastUtil.toastLong(R.string.config_type_error);
    }

    /**
     * 当配置信息为空时
     */
    public void codeEmpty(Activity activity, String code) {
        ToastUtil.toastShort(R.string.no_config_info);
    }

    /**
     * 当不需要重新设置配置时
     */
    public void notNeedConfig(Activity activity, String code) {
    }

    /**
     * 设置新的配置
     */
    public void toSetConfig(Activity activity, String code) {
        // This relies on setParseConfigCode having run first. dealCodeInfo sets it before calling
        // parseJsonStr, which is the only caller here.
        parseConfigCode.setConfig();
    }

    /**
     * 需要打开连接时
     */
    public void openUrl(Activity activity, String code) {
    }
}
