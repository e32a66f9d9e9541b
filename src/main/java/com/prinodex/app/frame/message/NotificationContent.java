/*
 * Turns a push message's JSON into a map of where a tap should lead: the activity class under
 * skipActivityClass, the URL under skipUrl and the page title under skipTitle. getSkipInfo parses
 * the string and builds an instance whose constructor fills the map at once; callers receive only
 * that map. The result depends on whether clickWhere equals NOTIFICATION and, otherwise, on the
 * msgtype field.
 */
package com.prinodex.app.frame.message;

import android.text.TextUtils;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationContent {
    
    public static final String NOTIFICATION = "notification";
    public static final String COME_WHERE = "COME_WHERE";
    public static final String TODO_URL = "/bpm/mobile/process/tasklist_todo.jsp";
    public static final String TODO_READ = "/bpm/mobile/process/tasklist_unread.jsp";
    public static final String REPAIR_LIST = "/bpm/mobile/cusservice/waitingrepairlist.jsp";
    public static final String  METHOD = "method";
    public static final String  USER_ID = "userid";
    public static final String  USER_APP_KEY = "userappkey";
    public static final String  MSGTYPE = "msgtype";
    public static final String  METHOD_MESSAGE = "message";
    public static final String  METHOD_POPUP = "popup";
    public static final String  URL = "url";
    public static final String  SKIPTITLE = "skipTitle";
    public static final String  SKIPURL = "skipUrl";
    public static final String  SKIPACTIVITYCLASS = "skipActivityClass";
    public static final String  CONVERSATIONLIST = "conversationlist";
    public static final String MSGTYPE_PROCESS_TASK = "processtask";
    public static final String MSGTYPE_PROCESS_NOTICE = "processnotice";
    public static final String MSGTYPE_OPEN_URL = "openurl";
    public static final String MSGTYPE_SYS_MESSAGE = "sysmessage";
    public static final String MSGTYPE_CUS_SERVICE = "cusservice";
    public static final String  SCAN_2D = "sacn2d";
    
    private String clickWhere;
    /**
     * Keys are the SKIP* constants. Values are a String, a Class or null.
     */
    private Map<String, Object> data = new HashMap<String, Object>();
    private JSONObject jsonObject;
    
    public NotificationContent(JSONObject jsonObject, String clickWhere) {
        this.jsonObject = jsonObject;
        this.clickWhere = clickWhere;
        this.parseMsg();
    }

    private void parseMsg() {
        try {
            this.setData(jsonObject);
        } catch (JSONException e) {
            // A JSONException here is only printed, and the map stays as filled so far. For
            // example, without msgtype the non-notification path keeps the web view class, a null
            // title and no skipUrl entry.
            e.printStackTrace();
        }
    }
    
    private void setData(JSONObject jsonObject) throws JSONException {
        // Seeding these keys with null keeps them present in the map. On the notification path,
        // skipTitle is never set otherwise.
        data.put(SKIPTITLE, null);
        data.put(SKIPACTIVITYCLASS, null);
        // A missing "url" reads as empty.
        String url=jsonObject.optString(URL);
        // From the notification itself, a popup method with a non-empty url opens the web view at
        // that url. Anything else, a missing method or url included, opens the main tab screen
        // with no url.
        if (NOTIFICATION.equals(clickWhere)) {
            if ( METHOD_POPUP.equals(jsonObject.opt(METHOD)) && !TextUtils.isEmpty(url)) {
                data.put(SKIPURL, jsonObject.getString(URL));
                data.put(SKIPACTIVITYCLASS, PrinodexWebViewActivity.class);
            }
            else{
                data.put(SKIPACTIVITYCLASS, PrinodexTabMainActivity.class);
            }
        }else{
            // Outside the notification, the web view is the default target, and setSkipUrlAndTitle
            // may set it back to null.
            data.put(SKIPACTIVITYCLASS, PrinodexWebViewActivity.class);
            setSkipUrlAndTitle(jsonObject.getString(MSGTYPE),url);
        }
    }

    public void setSkipUrlAndTitle(String msgType,String skipUrl) {
        String title;
        TextTool textTool = TextTool.getInstance();
        if(MSGTYPE_PROCESS_TASK.equals(msgType)){
            //待办
            title = textTool.getText(R.string.upcoming);
            skipUrl = TODO_URL;
        }else if(MSGTYPE_PROCESS_NOTICE.equals(msgType)){
            //待阅
            title = textTool.getText(R.string.to_read_box);
            skipUrl = TODO_READ;
        }else if(MSGTYPE_CUS_SERVICE.equals(msgType)){
            //待报修
            title = textTool.getText(R.string.pending_repair);
            skipUrl = REPAIR_LIST;
        }
        else{
            // Other types keep the message url with an empty title. Only openurl keeps the web
            // view class; any other type, sysmessage included, sets the class to null.
            title = "";
            //直接打开url 时保留跳转页面
            if(!MSGTYPE_OPEN_URL.equals(msgType)){
                data.put(SKIPACTIVITYCLASS, null);
            }
        }
        data.put(SKIPURL, skipUrl);
        data.put(SKIPTITLE, title);
    }

    public static Map<String, Object> getSkipInfo(String jsonString, String clickWhere){
        if (jsonString==null) {
            // A null string gives null, while malformed JSON gives an empty map, so callers must
            // handle both.
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            NotificationContent nc = new NotificationContent(jsonObject, clickWhere);
            return nc.data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }
    
    
}
