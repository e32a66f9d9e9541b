/*
 * Keeps the app's settings as key/value rows in a LitePal table of AppConfigInfo and exposes them
 * through a lazily built singleton. One row, app_config, holds a JSON object that is parsed once
 * into memory. getConfig reads from that cached object, and setConfig writes to it and saves it
 * back. The other getters and setters query or update their own rows directly on every call. The
 * URL helpers combine the cached scheme, host and port with fixed paths. A change to the
 * app_config row made by any route other than setConfig is only seen by getConfig after reloadInfo
 * runs.
 */
package com.prinodex.app.frame;

import android.text.TextUtils;

import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.index.fragment.FragmentType;
import com.prinodex.app.frame.index.fragment.TabResource;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.util.GsonUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class AppConfig {
    public static final String ACCOUNT_SAFE_URL = "/mobile/accountsafe";
    private static final String APP_TARGET = "enterprise";
    public static final String COMMUNITY = "community";
    public static final String CONFIG_URL = "/mobile/apk/smartconfig?fmt=json";
    public static final String ENTERPRISE = "enterprise";
    public static final String ERROR_404_URL = "/mobile/404.html";
    public static final String FILE_LASTMODIFYTIME = "/mobile/apk/lastmodify";
    public static final boolean HAS_SMARTCONFIG = true;
    public static final boolean HAS_TITLE = false;
    public static final String HOST = "127.0.0.1";
    public static final boolean IS_CHINESE_ACCOUNT = false;
    public static final boolean IS_FULL_SCREEN = false;
    public static final boolean IS_INTERNATIONALIZATION = false;
    public static final boolean IS_NOLOGIN = false;
    public static final boolean IS_WYH_MODE = true;
    public static final String MEDIA_UPLOAD_URI = "/MediaUploadServlet";
    public static final String OFF_LINE = "offline";
    public static final String ON_LINE = "online";
    public static final String PORT = "80";
    public static final String PRIVACY_URL = "https://app.example/mobile/apk/privacy.html";
    private static final String PROP_APPCONFIG = "app_config";
    public static final String PROP_BADGE = "badge";
    public static final String PROP_BIND_WYH_TIME = "prop_bind_wyh_time";
    public static final String PROP_CALENDAR = "PROP_CALENDAR";
    public static final String PROP_CAMERA = "PROP_CAMERA";
    public static final String PROP_CHECKUPDATE_URL = "checkUpdate_url";
    public static final String PROP_COOKIE = "cookies";
    public static final String PROP_HOST = "host";
    public static final String PROP_IMID = "imid";
    public static final String PROP_IMINDEX = "imindex";
    public static final String PROP_INDEXNAME = "indexName";
    public static final String PROP_IS_OPEN_IM = "IS_OPEN_IM";
    public static final String PROP_LANGUAGE = "language";
    public static final String PROP_LOGIN_URL = "login";
    public static final String PROP_MEOM = "PROP_MEOM";
    public static final String PROP_MODE = "mode";
    public static final String PROP_NFC = "nfc";
    public static final String PROP_NOBPM = "nobpm";
    public static final String PROP_PORT = "port";
    public static final String PROP_PRIVACY = "privacy";
    public static final String PROP_PUSH = "push";
    public static final String PROP_SAVE_VERSION_CODE = "PROP_SAVE_VERSION_CODE";
    public static final String PROP_SHARE_URL = "share_url";
    public static final String PROP_SSL = "ssl";
    public static final String PROP_TABS = "tabs";
    public static final String PROP_TARGET = "target";
    public static final String SN_UPLOAD_URI = "/drarorix/updateSnInfo";
    public static final String SSL = "http";
    public static final String TYPE = "WYH";
    public static final String TYPE_ASSETS = "assets";
    public static final String TYPE_HTTP = "http";
    public static final boolean USEPRIVACY = true;
    public static final String USER_PRIVACY_URL = "https://app.example/mobile/apk/user.html";
    public static final boolean USE_COOKIE = false;
    public static final boolean USE_NAV_LOGIN = false;
    public static final boolean USE_TICKET = false;
    public static final String W3Version = "1.0";
    public static final String WEB_BUILDWAR_URI = "/mobile/apk/buildwar";
    public static final String WEB_CONTENT_PATH = "";
    public static final String WORK_URL = "http://127.0.0.1:80";
    public static final String ZERO_VERSION = "0";
    public static final String _CLASS = "_CLASS";
    /**
     * Built by the first getInstance call, and the constructor reads app_config from the database
     * at that point.
     */
    private static AppConfig appConfig = null;
    public static final String[] DEFAULT_WYHID = {"10000", "20000"};
    public static boolean DEFAULT_OPEN_IM_MODE = true;
    public static String OFFLINE_INDEX = "/mobile/index.html";
    public static String INFO_READ_URL = "/bpm/inforead";
    /**
     * Parsed copy of the app_config row. reloadInfo replaces it only when the stored text parses,
     * and setConfig changes it in place.
     */
    private JSONObject json = null;

    public String getAppId() {
        return getConfig("server_appId");
    }

    public String getSecret() {
        return getConfig("server_appsecret");
    }

    public boolean showSetting() {
        return !WORK_URL.equals(getHostContextPath());
    }

    public static String getHostContextPath() {
        return getURLStart() + getInstance().getConfig(PROP_HOST) + ":" + getInstance().getConfig(PROP_PORT);
    }

    /**
     * getWebContentPath adds nothing, so the result is the host path followed directly by
     * /MediaUploadServlet.
     */
    public static String getMediaUploadURI() {
        return getHostContextPath() + getWebContentPath() + MEDIA_UPLOAD_URI;
    }

    private static String getURLStart() {
        return getInstance().getConfig(PROP_SSL) + "://";
    }

    public static String getWebContentPath() {
        return "";
    }

    public static AppConfig getInstance() {
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        return appConfig;
    }

    /**
     * The stored checkUpdate_url is treated as a path and appended to the host path. If it is
     * unset, only the host path is returned.
     */
    public String getPropCheckupdateUrl() {
        return getHostContextPath() + getConfig(PROP_CHECKUPDATE_URL);
    }

    /**
     * A list with exactly one tab opens the single-web activity. A null list or a list with
     * several tabs opens the tabbed activity. getTabList may rewrite the stored tabs as a side
     * effect.
     */
    public Class<?> getIndexClass() {
        List<TabResource> tabs = getTabList();
        if (tabs != null && tabs.size() == 1) {
            return PrinodexMainActivity4SingleWeb.class;
        }
        return PrinodexTabMainActivity.class;
    }

    private AppConfig() {
        reloadInfo();
    }

    /**
     * Uses "{}" when the row is missing or empty. If parsing throws, the earlier json object is
     * kept.
     */
    public void reloadInfo() {
        try {
            this.json = new JSONObject(getValue(PROP_APPCONFIG, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the database on every call and returns the first matching row. A stored empty string
     * is treated the same as a missing row.
     */
    public String getValue(String key, String defaultValue) {
        AppConfigInfo info = LitePal.where("key=?", key).findFirst(AppConfigInfo.class);
        return (info == null || TextUtils.isEmpty(info.getValue())) ? defaultValue : info.getValue();
    }

    /**
     * Integer.valueOf throws NumberFormatException if the stored text is not an integer.
     */
    public int getIntValue(String key, int def) {
        return Integer.valueOf(getValue(key, "" + def));
    }

    public long getLongValue(String key, long def) {
        return Long.valueOf(getValue(key, "" + def));
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case. Any other stored text reads as
     * false.
     */
    public boolean getBooleanValue(String key, boolean def) {
        return Boolean.valueOf(getValue(key, "" + def));
    }

    /**
     * Updates the first row with this key, or inserts a new row if none exists.
     */
    public void saveValue(String key, String value) {
        AppConfigInfo info = LitePal.where("key=?", key).findFirst(AppConfigInfo.class);
        if (info == null) {
            info = new AppConfigInfo(key, value);
        } else {
            info.setValue(value);
        }
        info.save();
    }

    /**
     * A null value is stored as "". Each call serializes the whole JSON object again and
     * overwrites the app_config row.
     */
    public void setConfig(String key, String value) {
        try {
            if (value == null) {
                value = "";
            }
            this.json.put(key, value);
            saveValue(PROP_APPCONFIG, this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the delta to the saved count and clamps the result at zero. For example, a count of 3
     * with a delta of -5 saves and returns 0.
     */
    public int addBadge(int badge) {
        int _badge = getBadge() + badge;
        if (_badge < 0) {
            _badge = 0;
        }
        saveValue(PROP_BADGE, "" + _badge);
        return _badge;
    }

    /**
     * Each index gets its own key, such as "badge2" for index 2. These rows are separate from the
     * total count kept under "badge".
     */
    public void setBadge(int index, String json) {
        saveValue(PROP_BADGE + index, json);
    }

    public String getBadge(int index) {
        return getValue(PROP_BADGE + index, "");
    }

    public void setBadge(int badge) {
        saveValue(PROP_BADGE, "" + badge);
    }

    public int getBadge() {
        return getIntValue(PROP_BADGE, 0);
    }

    public boolean isAgreePrivacy() {
        return getBooleanValue(PROP_PRIVACY, false);
    }

    public void agreePrivacy() {
        saveValue(PROP_PRIVACY, "true");
    }

    /**
     * Push counts as on when nothing has been saved yet.
     */
    public boolean isOpenPush() {
        return getBooleanValue(PROP_PUSH, true);
    }

    public void setPushMode(boolean open) {
        saveValue(PROP_PUSH, "" + open);
    }

    /**
     * host, port and ssl fall back to the class constants. Any other absent key yields "" from
     * optString.
     */
    public String getConfig(String key) {
        if (PROP_HOST.equals(key)) {
            return this.json.optString(key, HOST);
        }
        if (PROP_PORT.equals(key)) {
            return this.json.optString(key, PORT);
        }
        if (PROP_SSL.equals(key)) {
            return this.json.optString(key, SSL);
        }
        return this.json.optString(key);
    }

    /**
     * The login setting is JSON text with a "type" field. Only type "assets" counts as offline.
     * Empty or malformed text throws JSONException, which is caught and yields false.
     */
    public boolean loginIsOffline() {
        String login = getConfig(PROP_LOGIN_URL);
        try {
            JSONObject json = new JSONObject(login);
            String type = json.optString("type");
            return TYPE_ASSETS.equals(type);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * {"type":"assets","url":"/l.html"} becomes the asset web root plus "/l.html". Any other type
     * puts the host path in front of the url. An empty url or malformed JSON returns null.
     */
    public String getLoginUrl() {
        String login = getConfig(PROP_LOGIN_URL);
        try {
            JSONObject json = new JSONObject(login);
            String type = json.optString("type");
            String url = json.optString("url");
            return TextUtils.isEmpty(url) ? null : TYPE_ASSETS.equals(type) ? MyAssetManager.getInstance().getWebRootUri() + url : getHostContextPath() + url;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return this.json.toString();
    }

    /**
     * Same literal that reloadInfo falls back to.
     */
    public String defaultConfig() {
        return "{}";
    }

    public boolean isOpenImMode() {
        return getBooleanValue(PROP_IS_OPEN_IM, DEFAULT_OPEN_IM_MODE);
    }

    public void setIsOpenImMode(boolean openIm) {
        saveValue(PROP_IS_OPEN_IM, "" + openIm);
    }

    public void setMode(String mode) {
        saveValue(PROP_MODE, mode);
    }

    /**
     * Mode defaults to online, and only the exact text "offline" counts as offline.
     */
    public boolean isOffLineMode() {
        return OFF_LINE.equals(getValue(PROP_MODE, ON_LINE));
    }

    public void setSaveVersionCode(int saveVersionCode) {
        saveValue(PROP_SAVE_VERSION_CODE, "" + saveVersionCode);
    }

    public int getSaveVersionCode() {
        return getIntValue(PROP_SAVE_VERSION_CODE, 0);
    }

    public void setLanguage(String language) {
        saveValue(PROP_LANGUAGE, language);
    }

    public String getLanguage() {
        return getValue(PROP_LANGUAGE, "");
    }

    /**
     * Parses the tabs JSON. The first tab whose type maps to FragmentType.IM is removed, and the
     * shorter list is saved back to the config. The method returns straight after that removal, so
     * the loop never continues over the changed list, and at most one IM tab goes per call. An
     * empty list, a missing value or any parse exception returns null.
     */
    public List<TabResource> getTabList() {
        String tabs = getConfig(PROP_TABS);
        try {
            List<TabResource> resources = GsonUtils.jsonToList(tabs, TabResource.class);
            if (resources != null && !resources.isEmpty()) {
                for (TabResource tabResource : resources) {
                    if (FragmentType.IM == FragmentType.getType(tabResource.getType())) {
                        resources.remove(tabResource);
                        setConfig(PROP_TABS, GsonUtils.objToJson(resources));
                        return resources;
                    }
                }
                return resources;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads through getTabList, so calling this also saves the removal of the first IM tab that
     * getTabList finds by type.
     */
    public boolean hasOldImTab() {
        List<TabResource> tabResources = getTabList();
        if (tabResources != null && !tabResources.isEmpty()) {
            for (TabResource tabResource : tabResources) {
                if (FragmentType.IM == tabResource.getFragmentType()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTitleName() {
        return MainApplication.getMainApp().getResources().getString(R.string.app_name);
    }

    /**
     * getAppTarget returns the "enterprise" literal, so this comparison yields false.
     */
    public static boolean isCommunity() {
        return COMMUNITY == getAppTarget();
    }

    /**
     * Returns -1 when no index has been saved.
     */
    public int getImIndex() {
        return getIntValue(PROP_IMINDEX, -1);
    }

    /**
     * Saved as text and parsed back as an int by getImIndex. Non-numeric text would make that
     * parse throw.
     */
    public void saveImIndex(String imIndex) {
        saveValue(PROP_IMINDEX, imIndex);
    }

    /**
     * True when the title equals one of the entries in the sys_msg_title string array, as TextTool
     * returns it.
     */
    public boolean checkMsgTitle(String title) {
        return Arrays.asList(TextTool.getInstance().getStringArray(R.array.sys_msg_title)).contains(title);
    }

    public static String getAppTarget() {
        return "enterprise";
    }
}
