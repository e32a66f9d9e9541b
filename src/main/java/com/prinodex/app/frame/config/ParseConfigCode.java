/*
 * Classifies a scanned code string and reports the outcome to a DealByParseResult callback.
 * dealCodeInfo builds a parser and links it to the callback so that toSetConfig can later call
 * setConfig, then it parses the string. The checks run in this order: blank input, URL prefixes,
 * map coordinates, unknown actions, openurl, then smartconfig args. Only smartconfig args whose
 * target matches the app and which differ from stored values lead to toSetConfig. argsJson and
 * appConfig are state shared between the parse and the later setConfig call.
 */
package com.prinodex.app.frame.config;

import android.app.Activity;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.map.gaode.AMapMarkInfoActivity;
import com.prinodex.app.frame.scan.NoParseResultListenerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseConfigCode {
    public static final String ACTION_OPENURL = "openurl";
    public static final String ACTION_SMARTCONFIG = "smartconfig";
    private Activity activity;
    private DealByParseResult resultHandler;
    private AppConfig appConfig;
    private JSONObject argsJson;

    /**
     * 处理二维码信息
     *
     * @param activity      当前调用的app
     * @param codeInfo      二维码信息
     * @param dealByParseResult  二维码的处理具体信息的回调
     * @throws NoParseResultListenerException 未传递回调对象时
     */
    public static void dealCodeInfo(Activity activity,
                                    String codeInfo,
                                    DealByParseResult dealByParseResult)
            throws NoParseResultListenerException, JSONException{
        // A handler is required because every outcome, including empty input, is delivered through
        // it.
        if (dealByParseResult == null) {
            throw new NoParseResultListenerException(
                    "Please put DealByParseResult when new ParseConfigCode");
        }
        ParseConfigCode parseConfigCode = new ParseConfigCode(activity, dealByParseResult);
        dealByParseResult.setParseConfigCode(parseConfigCode);
        parseConfigCode.parseJsonStr(codeInfo);
    }

    private ParseConfigCode(Activity activity,
                            DealByParseResult dealByParseResult)
            throws NoParseResultListenerException {
        this.activity = activity;
        this.resultHandler = dealByParseResult;
    }

    private void parseJsonStr(String str) throws JSONException {
        if (TextUtils.isEmpty(str)) {
            resultHandler.codeEmpty(activity, str);
            return;
        }


        String low = str.toLowerCase();
        if (low.startsWith("http") || low.startsWith("file:")) {
            resultHandler.openUrl(activity, str);
            return;
        }
        appConfig = AppConfig.getInstance();
        // Anything that is not a URL must be a JSON object. Malformed text throws JSONException
        // out to the caller rather than reaching parseFail.
        JSONObject json = new JSONObject(str);
        String coord = json.optString("coord");
        // A non-empty coord takes priority over action: the map is opened and the result is
        // reported as needing no configuration.
        if (!TextUtils.isEmpty(coord)) {
            AMapMarkInfoActivity.startForOneMark(activity, coord);
            resultHandler.notNeedConfig(activity, str);
            return;
        }
        String action = json.optString("action");
        if (TextUtils.isEmpty(action)
                || (!ACTION_SMARTCONFIG.equals(action) && !ACTION_OPENURL.equals(action))) {
            resultHandler.parseFail(activity, str);
            return;
        }
        if (ACTION_OPENURL.equals(action)) {
            resultHandler.openUrl(activity, json.optString("url"));
            return;
        }

        argsJson = json.optJSONObject("args");
        String imIndex = json.optString("imindex");
        // imindex is saved before the target check, so it is stored even when the code is then
        // rejected as the wrong type.
        appConfig.saveImIndex(imIndex);
        String target = argsJson.optString("target");
        if (!AppConfig.getAppTarget().equals(target)) {
            resultHandler.errConfigType(activity, str);
            return;
        }
        String noBpm = argsJson.optString("nobpm");
        if ("nobpm".equals(noBpm)) {
            appConfig.saveValue("nobpm", noBpm);
        }
        // Counts the args entries whose value differs from appConfig.getConfig for the same key.
        // The target key itself is included in this comparison.
        int notSameCount = 0;
        JSONArray names = argsJson.names();
        int length = names.length();
        for (int i = 0; i < length; i++) {
            String name = names.optString(i);
            String nameValue = argsJson.optString(name);
            String oldValue = appConfig.getConfig(name);
            if (!oldValue.equals(nameValue)) {
                notSameCount++;
            }
        }
        if (notSameCount == 0) {
            resultHandler.notNeedConfig(activity, str);
            return;
        }
        this.resultHandler.toSetConfig(activity, str);
    }

    /**
     * Writes only the entries that differ from stored values. It uses the argsJson and appConfig
     * left by parseJsonStr, so it is meant to run only after that parse reached toSetConfig.
     */
    public void setConfig(){
        JSONArray names = argsJson.names();
        int length = names.length();
        for (int i = 0; i < length; i++) {
            String name = names.optString(i);
            String nameValue = argsJson.optString(name);
            String oldValue = appConfig.getConfig(name);
            if (!oldValue.equals(nameValue)) {
                appConfig.setConfig(name,nameValue);
            }
        }
    }
}
