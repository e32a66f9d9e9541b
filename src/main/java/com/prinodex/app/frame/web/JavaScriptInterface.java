/*
 * Bridge object that page JavaScript calls into and that native menus and activity results route
 * back through. Each instance takes the next id from a static counter and registers itself in
 * JavaScriptInterfaceSupport under that id, so a returning Intent can find it again. execute
 * derives a camera file name from the JSON argument, then hands the same raw string to JSCommand.
 * onActivityResult picks a callback handler by request code. Popup menu clicks either call back
 * into the page's JavaScript or run a native action.
 */
package com.prinodex.app.frame.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.file.FileListActivity;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.menu.MtitlePopupWindow;
import com.prinodex.app.frame.setting.SettingActivity;
import com.prinodex.app.frame.upload.UploadFileActivity;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.image.ImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface implements MtitlePopupWindow.OnPopupWindowClickListener {
    /**
     * Shared by all instances; ids start at 0 and grow by one per construction within the process.
     */
    private static long nextId = 0;

    protected long id;

    protected List<MenuListItem> dropDownItems = new ArrayList<>();

    protected Activity activity;
    protected WebView webview;
    protected MainApplication mainApp;

    /**
     * Rewritten on every execute call.
     */
    protected String cameraFileName;

    public JavaScriptInterface(MainApplication mainApp, Activity activity, WebView webview, List<MenuListItem> dropDownItems) {
        super();
        this.mainApp = mainApp;
        this.activity = activity;
        this.webview = webview;
        this.dropDownItems = dropDownItems;
        // The id must be set before registration, because the registry keys entries on getId().
        id = nextId++;
        JavaScriptInterfaceSupport.registerActiveInterface(this);
    }

    public long getId() {
        return id;
    }

    public MainApplication getMainApp() {
        return mainApp;
    }

    public WebView getWebview() {
        return webview;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 需要执行Java本地代码时使用
     *
     * @param arrayString
     */
    @JavascriptInterface
    public void execute(String arrayString) {
        Long time = System.currentTimeMillis();
        // Default name built from the current milliseconds, e.g. time 12345 gives "12345.jpg".
        cameraFileName = time + ".jpg";
        try {
            JSONArray jsonArray = new JSONArray(arrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject paramObject = (JSONObject) jsonArray.opt(i);
                try {
                    if (paramObject.has("message")) {
                        // Any element with a "message" key prefixes the name, and the last such
                        // element wins: message "site" and time 12345 give "site12345.jpg".
                        cameraFileName = paramObject.getString("message") + time + ".jpg";
                    }
                } catch (Throwable t) {

                }
            }
        } catch (JSONException e) {

        }
        // JSON errors above are swallowed, so the command still runs on the unparsed string.
        JSCommand jsCommand = new JSCommand(activity, webview, this);
        jsCommand.execute(arrayString);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler is chosen only by request code; when none exists the result is dropped.
        JSCommandCallbackHandler handler = JSCommandHandlerFactory.getInstance().createCallbackHandler(requestCode);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    public boolean acceptImage(CameraContext cameraContext) {
        // Yields a path such as <upload dir>/IMG_<yyyyMMddHHmmss_SSS>.png; the context's path is
        // set only when ImageUtil reports success.
        String fileName = getImageFileName("IMG");
        String filePathName = FileUtil.getUploadFileDir() + File.separator + fileName + ".png";
        if (ImageUtil.acceptImage(cameraContext, filePathName)) {
            cameraContext.setFilePathName(filePathName);
            return true;
        }
        return false;
    }

    public boolean acceptImageNew(CameraContext cameraContext) {
        // Does not write anything; only reports whether the file already at the context's path
        // exists.
        File file = new File(cameraContext.getFilePathName());
        return file.exists();
    }

    @Override
    public void onPopupWindowItemClick(int position) {
        // A null list or an out-of-range position does nothing.
        if (dropDownItems != null && position < dropDownItems.size()) {
            MenuListItem menuListItem = dropDownItems.get(position);
            String title = menuListItem.getTitle();
            if ("js".equals(menuListItem.getType())) {
                // JSONObject.quote escapes quotes and backslashes, so the title reaches the page
                // as one JavaScript string literal.
                webview.loadUrl("javascript:mobile.doNavMenuItemAction(" + JSONObject.quote(title) + ");");
            } else {
                // Non-"js" items are matched by name; an unrecognised name does nothing.
                String funName = menuListItem.getName();
                if ("reload".equals(funName)) {
                    webview.reload();
                } else if ("setting".equals(funName)) {
                    openSettings();
                } else if ("home".equals(funName)) {
                    SkipUtil.skipToRoot(activity);
                } else if ("upload".equals(funName)) {
                    Intent intent = new Intent(activity, UploadFileActivity.class);
                    activity.startActivity(intent);
                } else if ("attach".equals(funName)) {
                    Intent intent = new Intent(activity, FileListActivity.class);
                    activity.startActivity(intent);
                } else if ("logout".equals(funName)) {
                    mainApp.logout();
                } else if ("exit".equals(funName)) {
                    mainApp.askExit(activity);
                }
            }
        }
    }

    public void openSettings() {
        Intent intent = new Intent(activity, SettingActivity.class);
        // Started for a result so that onActivityResult can route it through REQUEST_CODE_SETTING.
        activity.startActivityForResult(intent, JSCommand.REQUEST_CODE_SETTING);
    }


    public static String getImageFileName(String prefix) {
        // Formats in the default time zone to the millisecond, so two calls in the same
        // millisecond give the same name.
        return prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmss_SSS").format(new Date());
    }

}
