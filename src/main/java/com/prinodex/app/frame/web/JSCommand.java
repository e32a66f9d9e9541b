/*
 * Receives command calls from JavaScript in a WebView page and hands each one to a native handler.
 * The page passes a JSON array as text. execute parses the first object into a JSCommandRequest
 * and attaches the WebView and JavaScriptInterface given to the constructor. It then asks
 * JSCommandHandlerFactory for the handler matching the request's mode and runs it on the
 * activity's UI thread. The string constants are the mode names the factory compares against; the
 * int constants are request codes that handlers are built with and that the factory later uses to
 * pick the handler for an activity result.
 */
package com.prinodex.app.frame.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state, so one instance serves every call from its page; the three constructor
 * arguments are read again on each call.
 */
public class JSCommand {

    /**
     * JS原生调用接口
     */
    public final static String JS_NATIVE_API = "NativeSkyApp";

    /**
     * 更新角标
     */
    public final static String JSCOMMAND_SETBADGE = "setBadge";
    /**
     * 显示短吐司
     */
    public final static String JSCOMMAND_TOAST_SHORT = "toastShort";
    /**
     * 显示长吐司
     */
    public final static String JSCOMMAND_TOAST_LONG = "toastLong";
    /**
     * 结束当前activity
     */
    public final static String JSCOMMAND_FINISH = "finish";
    /**
     * Maps to DelImgJSCommandHandler, while the similarly named "deleteimage" below goes to
     * CommonJSCommandHandler; the factory matches mode strings exactly and case-sensitively.
     */
    public final static String JSCOMMAND_DELIMG = "delImg";
    public final static String JSCOMMAND_FINISH_TO_ROOT = "finishToRoot";
    public final static String JSCOMMAND_DELETE_IMAGE = "deleteimage";
    public final static String JSCOMMAND_OPEN_UPLOAD_FILE = "openUploadFileManager";
    /**
     * 跳转到设置页面
     */
    public final static String JSCOMMAND_SETTING = "jumpToSettings";
    /**
     * 打开备忘录
     */
    public final static String JSCOMMAND_MEMO = "openMemo";
    /**
     * 打开日程
     */
    public final static String JSCOMMAND_CALENDAR = "openCalendar";
    /**
     * 打开下载文件管理
     */
    public final static String JSCOMMAND_OPEN_FILE = "openDownloadFileManager";
    /**
     * 打开camera
     */
    public final static String JSCOMMAND_CAMERA = "camera";
    /**
     * Served by CommonJSCommandHandler together with other simple modes such as setBrightness
     * below.
     */
    public final static String JSCOMMAND_LANGUAGE = "language";
    public final static String JSCOMMAND_SET_BRIGHTNESS = "setBrightness";
    /**
     * 打开camera,并上传
     */
    public final static String JSCOMMAND_CAMERA_UPLOAD = "cameraAndUpload";
    /**
     * Builds a ScanJSCommandHandler carrying REQUEST_CODE_QRSCAN (1), and a result with that code
     * is routed back to the same handler class.
     */
    public final static String JSCOMMAND_SCAN = "scan";
    /**
     * 新窗口打开一个网页
     */
    public final static String JSCOMMAND_URL = "url";
    /**
     * 新窗口打开一个网页，并将返回值穿给webview
     */
    public final static String JSCOMMAND_URL_RESULT = "urlForResult";
    /**
     * 上传文件
     */
    public final static String JSCOMMAND_UPLOAD = "uploadFileActivity";
    public final static String JSCOMMAND_GETUPLOADINFO = "uploadInfo";
    public final static String JSCOMMAND_UPDATE = "update";
    /**
     * 注册用户
     */
    public final static String JSCOMMAND_REG_TICKET = "registerUserTicket";
    /**
     * 下载文件
     */
    public final static String JSCOMMAND_DOWNLOAD = "download";
    /**
     * Both go to the common handler; here "mode" is a command value, not to be confused with the
     * "mode" key that names every command in the JSON.
     */
    public final static String JSCOMMAND_HREF = "href";
    public final static String JSCOMMAND_MODE = "mode";
    /**
     * 退出
     */
    public final static String JSCOMMAND_EXIT = "exit";
    /**
     * 重新加载页面
     */
    public final static String JSCOMMAND_RELOAD = "reload";

    /**
     * 返回activity的值
     */
    public final static String JSCOMMAND_RESULT_ACTIVITY = "returnValueForActivity";
    /**
     * signonSuccess, signoff and logout each have a dedicated handler class in the factory.
     */
    public final static String JSCOMMAND_SIGNON_SUCCESS = "signonSuccess";
    public final static String JSCOMMAND_SIGNOFF = "signoff";
    public final static String JSCOMMAND_LOGOUT = "logout";
    /**
     * 获取authToken
     */
    public final static String JSCOMMAND_AUTHTOKEN = "authToken";
    /**
     * 获取dbItem
     */
    public final static String JSCOMMAND_DBITEM = "dbitem";
    /**
     * 打开app
     */
    public final static String JSCOMMAND_OPEN_APP = "openAPP";
    /**
     * 打开appInfo
     */
    public final static String JSCOMMAND_APP_INFO = "appInfo";


    /**
     * 是否显示Loading
     */
    public final static String JSCOMMAND_TOGGLOADING = "toggloading";

    /**
     * 显示基本视图
     */
    public final static String JSCOMMAND_BASICVIEW = "basicview";

    /**
     * alert
     */
    public final static String JSCOMMAND_ALERT = "alert";

    /**
     * writeName
     */
    public final static String JSCOMMAND_WRITE_NAME = "writename";
    /**
     * Shares WriteNameJSCommandHandler with writename; only the request code differs, 12 instead
     * of 11.
     */
    public final static String JSCOMMAND_WRITE_NAME_AND_UPLOAD = "writenameAndUpload";

    /**
     * 获取网站配置
     */
    public final static String JSCOMMAND_GETCONFIG = "getConfig";

    public final static String JSCOMMAND_ENCRYPT = "encrypt";

    /**
     * 短信
     */
    public final static String JSCOMMAND_SEND_SMS = "sendSms";

    /**
     * 电话
     */
    public final static String JSCOMMAND_TEL = "tel";


    /**
     * 聊天
     */
    public final static String JSCOMMAND_CHAT = "chat";


    /**
     * 图片预览
     */
    public final static String JSCOMMAND_PREVIEW_IMAGE = "previewImage";

    /**
     * 地图导航和签到
     */
    public final static String JSCOMMAND_MAP = "map";
    /**
     * Same handler class as map, built with REQUEST_CODE_MAP_AND_UPLOAD (10) instead of
     * REQUEST_CODE_MAP (9).
     */
    public final static String JSCOMMAND_MAP_AND_UPLOAD = "mapAndUpload";

    public final static String JSCOMMAND_REGISTER_USER = "registerUser";

    /**
     * 获取位置信息
     */
    public final static String JSCOMMAND_GET_LOCATION = "getLocation";

    /**
     * 在地图上跟踪路径
     */
    public final static String JSCOMMAND_TRACK_ON_MAP = "trackOnMap";

    /**
     * 在地图上显示标记点
     */
    public final static String JSCOMMAND_OPEN_MAP_WITH_MARKS = "openMapWithMarks";

    /**
     * 获取音频
     */
    public final static String JSCOMMAND_GET_AUDIO = "getAudio";

    /**
     * 播放音频
     */
    public final static String JSCOMMAND_PLAY_AUDIO = "playAudio";
    /**
     * Unlike playAudio, which has its own handler, playVideo is served by CommonJSCommandHandler.
     */
    public final static String JSCOMMAND_PLAY_VIDEO = "playVideo";

    /**
     * 获取视屏
     */
    public final static String JSCOMMAND_GET_VIDEO = "getVideo";

    /**
     * 小程序
     */
    public final static String JSCOMMAND_UNIMINI = "uniMini";

    public final static String JSCOMMAND_UNLOCK = "unlock";

    /**
     * 第三方地图
     */
    public final static String JSCOMMAND_THIRDMAP = "thirdMap";

    public final static String JSCOMMAND_WEBSET = "webSet";

    public final static String JSCOMMAND_WEBCONFIG = "webConfig";

    /**
     * NFC 读数据
     */
    public final static String JSCOMMAND_NFC_READ = "nfcRead";
    public final static String JSCOMMAND_NFC_WRITE = "nfcWrite";
    /**
     * Handled by SeamoonCheckJSCommandHandler with REQUEST_CODE_SEAMOON_CHECK (16).
     */
    public final static String JSCOMMAND_SEAMOON_CHECK = "seamoonCheck";

    public final static String JSCOMMAND_SET_NAV_TITLE = "setNavTitle";

    public final static String JSCOMMAND_SET_SMART_CONFIG = "setSmartConfig";

    /**
     * The factory hands these codes to handler constructors and matches them again in
     * createCallbackHandler, so every value must stay distinct; two modes sharing a code would
     * send their results to the same handler.
     */
    public final static int REQUEST_CODE_SETTING = 0;
    public final static int REQUEST_CODE_QRSCAN = 1;
    public final static int REQUEST_CODE_CAMERA = 2;
    public final static int REQUEST_CODE_BASIC_VIEW = 3;
    public final static int REQUEST_CODE_URL = 4;
    public final static int REQUEST_CODE_URL4RESULT = 5;
    public final static int REQUEST_CODE_CAMERA_AND_UPLOAD = 6;
    public final static int REQUEST_CODE_SIGNON_SUCCESS = 7;
    public final static int REQUEST_CODE_SIGNOFF = 8;
    public final static int REQUEST_CODE_MAP = 9;
    public final static int REQUEST_CODE_MAP_AND_UPLOAD = 10;
    public final static int REQUEST_CODE_WRITE_NAME = 11;
    public final static int REQUEST_CODE_WRITE_NAME_AND_UPLOAD = 12;
    public final static int REQUEST_CODE_GET_LOCATION = 13;
    public final static int REQUEST_CODE_GET_AUDIO = 14;
    public final static int REQUEST_CODE_NFC_READ = 15;
    public final static int REQUEST_CODE_SEAMOON_CHECK = 16;
    public final static int REQUEST_CODE_GET_VIDEO = 17;
    public final static int REQUEST_CODE_QUIT = 100;
    /**
     * Used to switch to the UI thread and passed to each handler as its host.
     */
    private Activity activity = null;
    /**
     * The WebView and bridge object are attached to every parsed request, so handlers reach the
     * page that issued the command without looking it up.
     */
    private WebView webview;
    private JavaScriptInterface jsInterface;

    public JSCommand(Activity activity, WebView webview, JavaScriptInterface jsInterface) {
        this.webview = webview;
        this.activity = activity;
        this.jsInterface = jsInterface;
    }

    /**
     * The WebView calls this on a background thread rather than the UI thread, which is why the
     * handler is posted with runOnUiThread. The call returns at once; the handler runs later, and
     * anything it throws is outside this try block.
     */
    @JavascriptInterface
    public void execute(String jsonData) {
        try {
            // Expects text such as [{"mode":"toastShort","message":"hi"}]; anything that is not a
            // JSON array throws and ends in the catch below.
            JSONArray jsonArray = new JSONArray(jsonData);
            JSCommandRequest request = null;
            // An empty array does nothing, and elements after the first are ignored.
            if (jsonArray.length() > 0) {
                // The cast fails for elements that are not objects, and parseFromJson throws when
                // "mode" is absent; either way the command is dropped through the catch.
                request = JSCommandRequest.parseFromJson((JSONObject) jsonArray.opt(0));
                request.setWebview(webview);
                request.setJsInterface(jsInterface);

                String jsonCommand = request.getMode();

                // An unknown mode gives null and is skipped without notice; a new handler instance
                // is made for each command.
                JSCommandHandler handler = JSCommandHandlerFactory.getInstance().createHandler(jsonCommand);
                if (handler != null) {
                    // request is reassigned after its declaration, so it is not effectively final;
                    // this copy lets the lambda capture it.
                    final JSCommandRequest finalRequest = request;
                    activity.runOnUiThread(() -> handler.execute(finalRequest, activity));
                }
            }
        } catch (Exception e) {
            // Parse and lookup failures are only logged; nothing is reported back to the page.
            e.printStackTrace();
        }
    }
}
