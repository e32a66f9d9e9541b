/*
 * Turns a command name from the page into a fresh handler, and an activity request code back into
 * a handler that can take the result. createHandler checks the mode against the JSCommand
 * constants in one if-else chain and returns a new instance, passing a request code to some
 * handlers. createCallbackHandler does the reverse match on that code. The two methods share no
 * state: the handler that receives a result is a different object from the one that handled the
 * command, so anything it needs must travel through the request code, the Intent or the
 * JavaScriptInterface passed to it.
 */
package com.prinodex.app.frame.web;

import com.prinodex.app.frame.web.handler.AlertJSCommandHandler;
import com.prinodex.app.frame.web.handler.AppInfoJSCommandHandler;
import com.prinodex.app.frame.web.handler.CallPhoneJSCommandHandler;
import com.prinodex.app.frame.web.handler.CameraJSCommandHandler;
import com.prinodex.app.frame.web.handler.CommonJSCommandHandler;
import com.prinodex.app.frame.web.handler.ConfigJSCommandHandler;
import com.prinodex.app.frame.web.handler.DelImgJSCommandHandler;
import com.prinodex.app.frame.web.handler.DownloadJSCommandHandler;
import com.prinodex.app.frame.web.handler.GetAudioJSCommandHandler;
import com.prinodex.app.frame.web.handler.GetVideoJSCommandHandler;
import com.prinodex.app.frame.web.handler.LocationJSCommandHandler;
import com.prinodex.app.frame.web.handler.LogoutJSCommandHandler;
import com.prinodex.app.frame.web.handler.MapJSCommandHandler;
import com.prinodex.app.frame.web.handler.NFCReadJSCommandHandler;
import com.prinodex.app.frame.web.handler.OpenAppJSCommandHandler;
import com.prinodex.app.frame.web.handler.OpenChattingJSCommandHandler;
import com.prinodex.app.frame.web.handler.OpenMapWithMarksJSCommandHandler;
import com.prinodex.app.frame.web.handler.PlayAudioJSCommandHandler;
import com.prinodex.app.frame.web.handler.PreviewImageCommandHandler;
import com.prinodex.app.frame.web.handler.RegisterTicketJSCommandHandler;
import com.prinodex.app.frame.web.handler.RegisterUserJSCommandHandler;
import com.prinodex.app.frame.web.handler.ResultActivityJSCommandHandler;
import com.prinodex.app.frame.web.handler.ScanJSCommandHandler;
import com.prinodex.app.frame.web.handler.SeamoonCheckJSCommandHandler;
import com.prinodex.app.frame.web.handler.SetActivityTitleJSCommandHandler;
import com.prinodex.app.frame.web.handler.SetSmartConfigJSCommandHandler;
import com.prinodex.app.frame.web.handler.SignOffJSCommandHandler;
import com.prinodex.app.frame.web.handler.SignOnSuccessJSCommandHandler;
import com.prinodex.app.frame.web.handler.ThirdMapJSCommandHandler;
import com.prinodex.app.frame.web.handler.ToggleLoadingShowHandler;
import com.prinodex.app.frame.web.handler.TrackOnMapJSCommandHandler;
import com.prinodex.app.frame.web.handler.URLResultJSCommandHandler;
import com.prinodex.app.frame.web.handler.UpdateTabBadgeJSCommandHandler;
import com.prinodex.app.frame.web.handler.UploadJSCommandHandler;
import com.prinodex.app.frame.web.handler.WebConfigJSCommandHandler;
import com.prinodex.app.frame.web.handler.WriteNameJSCommandHandler;

public class JSCommandHandlerFactory {

    /**
     * Created eagerly when the class loads; the factory has no other fields, so concurrent calls
     * from the bridge thread share nothing mutable.
     */
    private static JSCommandHandlerFactory instance = new JSCommandHandlerFactory();

    /**
     * Always returns the same instance, while the handlers it makes are new on every call.
     */
    public static JSCommandHandlerFactory getInstance() {
        return instance;
    }

    /**
     * Matching uses constant.equals(mode), so a null mode never throws and simply falls through to
     * null. Every mode string is distinct, so the order of the branches does not change which
     * handler is chosen.
     */
    public JSCommandHandler createHandler(String mode) {

        if (JSCommand.JSCOMMAND_CAMERA.equals(mode)) {
            // Both camera modes use one class, and the request code (2 or 6) is the only
            // difference between them. Every handler given a code in this method has a matching
            // branch in createCallbackHandler, so its result comes back to the same class.
            return new CameraJSCommandHandler(JSCommand.REQUEST_CODE_CAMERA);
        } else if (JSCommand.JSCOMMAND_CAMERA_UPLOAD.equals(mode)) {
            return new CameraJSCommandHandler(JSCommand.REQUEST_CODE_CAMERA_AND_UPLOAD);
        } else if (JSCommand.JSCOMMAND_SCAN.equals(mode)) {
            // Scan results arrive with code 1 and are handed to a new ScanJSCommandHandler by
            // createCallbackHandler.
            return new ScanJSCommandHandler(JSCommand.REQUEST_CODE_QRSCAN);
        } else if (JSCommand.JSCOMMAND_BASICVIEW.equals(mode) || JSCommand.JSCOMMAND_URL.equals(mode)
                || JSCommand.JSCOMMAND_URL_RESULT.equals(mode)) {
            // basicview, url and urlForResult all get REQUEST_CODE_URL4RESULT (5), so their
            // results return through the same branch; codes 3 and 4 are never produced here.
            return new URLResultJSCommandHandler(JSCommand.REQUEST_CODE_URL4RESULT);
        } else if (JSCommand.JSCOMMAND_REG_TICKET.equals(mode)) {
            // Handlers from here to signoff are built without a request code.
            return new RegisterTicketJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_UPLOAD.equals(mode)) {
            return new UploadJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_DOWNLOAD.equals(mode)) {
            return new DownloadJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_RESULT_ACTIVITY.equals(mode)) {
            return new ResultActivityJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_OPEN_APP.equals(mode)) {
            return new OpenAppJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_APP_INFO.equals(mode)) {
            return new AppInfoJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_SIGNON_SUCCESS.equals(mode)) {
            return new SignOnSuccessJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_SIGNOFF.equals(mode)) {
            return new SignOffJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_TOAST_SHORT.equals(mode) || JSCommand.JSCOMMAND_TOAST_LONG.equals(mode) ||
                JSCommand.JSCOMMAND_FINISH.equals(mode) || JSCommand.JSCOMMAND_DELETE_IMAGE.equals(mode) ||
                JSCommand.JSCOMMAND_FINISH_TO_ROOT.equals(mode) || JSCommand.JSCOMMAND_OPEN_UPLOAD_FILE.equals(mode) ||
                JSCommand.JSCOMMAND_SETTING.equals(mode) || JSCommand.JSCOMMAND_MEMO.equals(mode) ||
                JSCommand.JSCOMMAND_CALENDAR.equals(mode) || JSCommand.JSCOMMAND_OPEN_FILE.equals(mode) ||
                JSCommand.JSCOMMAND_LANGUAGE.equals(mode) || JSCommand.JSCOMMAND_GETUPLOADINFO.equals(mode) ||
                JSCommand.JSCOMMAND_SET_BRIGHTNESS.equals(mode) || JSCommand.JSCOMMAND_SEND_SMS.equals(mode) ||
                JSCommand.JSCOMMAND_NFC_WRITE.equals(mode) || JSCommand.JSCOMMAND_RELOAD.equals(mode) ||
                JSCommand.JSCOMMAND_HREF.equals(mode) || JSCommand.JSCOMMAND_EXIT.equals(mode) ||
                JSCommand.JSCOMMAND_UPDATE.equals(mode) || JSCommand.JSCOMMAND_UPDATE.equals(mode) ||
                JSCommand.JSCOMMAND_MODE.equals(mode) || JSCommand.JSCOMMAND_WEBSET.equals(mode) ||
                JSCommand.JSCOMMAND_AUTHTOKEN.equals(mode) || JSCommand.JSCOMMAND_DBITEM.equals(mode) ||
                JSCommand.JSCOMMAND_PLAY_VIDEO.equals(mode) || JSCommand.JSCOMMAND_UNIMINI.equals(mode)
                || JSCommand.JSCOMMAND_UNLOCK.equals(mode)) {
            // One shared class serves all these modes; it is built without arguments, so it can
            // only tell them apart by the mode in the request it receives.
            return new CommonJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_PREVIEW_IMAGE.equals(mode)) {
            return new PreviewImageCommandHandler();
        } else if (JSCommand.JSCOMMAND_SETBADGE.equals(mode)) {
            /**
             * 底部tab的角标
             */
            return new UpdateTabBadgeJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_CHAT.equals(mode)) {
            return new OpenChattingJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_TEL.equals(mode)) {
            return new CallPhoneJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_MAP.equals(mode)) {
            return new MapJSCommandHandler(JSCommand.REQUEST_CODE_MAP);
        } else if (JSCommand.JSCOMMAND_MAP_AND_UPLOAD.equals(mode)) {
            return new MapJSCommandHandler(JSCommand.REQUEST_CODE_MAP_AND_UPLOAD);
        } else if (JSCommand.JSCOMMAND_GETCONFIG.equals(mode)) {
            return new ConfigJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_TOGGLOADING.equals(mode)) {
            return new ToggleLoadingShowHandler();
        } else if (JSCommand.JSCOMMAND_ALERT.equals(mode)) {
            return new AlertJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_WRITE_NAME.equals(mode)) {
            return new WriteNameJSCommandHandler(JSCommand.REQUEST_CODE_WRITE_NAME);
        } else if (JSCommand.JSCOMMAND_WRITE_NAME_AND_UPLOAD.equals(mode)) {
            return new WriteNameJSCommandHandler(JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD);
        } else if (JSCommand.JSCOMMAND_LOGOUT.equals(mode)) {
            return new LogoutJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_SET_NAV_TITLE.equals(mode)) {
            return new SetActivityTitleJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_SET_SMART_CONFIG.equals(mode)) {
            return new SetSmartConfigJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_REGISTER_USER.equals(mode)) {
            return new RegisterUserJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_GET_LOCATION.equals(mode)) {
            // Location, audio, video, NFC read and seamoon check get their own codes (13, 14, 17,
            // 15, 16), each matched again in createCallbackHandler.
            return new LocationJSCommandHandler(JSCommand.REQUEST_CODE_GET_LOCATION);
        } else if (JSCommand.JSCOMMAND_TRACK_ON_MAP.equals(mode)) {
            return new TrackOnMapJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_OPEN_MAP_WITH_MARKS.equals(mode)) {
            return new OpenMapWithMarksJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_GET_AUDIO.equals(mode)) {
            return new GetAudioJSCommandHandler(JSCommand.REQUEST_CODE_GET_AUDIO);
        } else if (JSCommand.JSCOMMAND_GET_VIDEO.equals(mode)) {
            return new GetVideoJSCommandHandler(JSCommand.REQUEST_CODE_GET_VIDEO);
        } else if (JSCommand.JSCOMMAND_PLAY_AUDIO.equals(mode)) {
            return new PlayAudioJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_THIRDMAP.equals(mode)) {
            return new ThirdMapJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_DELIMG.equals(mode)) {
            return new DelImgJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_WEBCONFIG.equals(mode)) {
            return new WebConfigJSCommandHandler();
        } else if (JSCommand.JSCOMMAND_NFC_READ.equals(mode)) {
            return new NFCReadJSCommandHandler(JSCommand.REQUEST_CODE_NFC_READ);
        } else if (JSCommand.JSCOMMAND_SEAMOON_CHECK.equals(mode)) {
            return new SeamoonCheckJSCommandHandler(JSCommand.REQUEST_CODE_SEAMOON_CHECK);
        }

        // Reached for any mode without a branch, including null; JSCommand.execute then does
        // nothing.
        return null;
    }

    /**
     * Builds a new handler for the code an activity result arrives with. For example, a result
     * with code 9 yields a MapJSCommandHandler holding 9, while 0, 7, 8 or 100 match nothing and
     * give null.
     */
    public JSCommandCallbackHandler createCallbackHandler(int requestCode) {
        if (JSCommand.REQUEST_CODE_CAMERA == requestCode) {
            // The handler holds the matched code (2 here), which is what tells a plain camera
            // result from a camera-and-upload result (6).
            CameraJSCommandHandler tempHandler = new CameraJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_CAMERA);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_CAMERA_AND_UPLOAD == requestCode) {
            CameraJSCommandHandler tempHandler = new CameraJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_CAMERA_AND_UPLOAD);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_QRSCAN == requestCode) {
            return new ScanJSCommandHandler(requestCode);
        } else if (JSCommand.REQUEST_CODE_BASIC_VIEW == requestCode || JSCommand.REQUEST_CODE_URL == requestCode ||
                JSCommand.REQUEST_CODE_URL4RESULT == requestCode) {
            // Unlike createHandler, which always uses 5, this keeps the incoming code, so a result
            // with 3, 4 or 5 yields a handler holding that same value.
            return new URLResultJSCommandHandler(requestCode);
        } else if (JSCommand.REQUEST_CODE_MAP == requestCode) {
            MapJSCommandHandler tempHandler = new MapJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_MAP);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_MAP_AND_UPLOAD == requestCode) {
            MapJSCommandHandler tempHandler = new MapJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_MAP_AND_UPLOAD);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD == requestCode) {
            WriteNameJSCommandHandler tempHandler = new WriteNameJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_WRITE_NAME == requestCode) {
            WriteNameJSCommandHandler tempHandler = new WriteNameJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_WRITE_NAME);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD == requestCode) {
            WriteNameJSCommandHandler tempHandler = new WriteNameJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_GET_LOCATION == requestCode) {
            // Only codes declared in JSCommand reach a handler constructor in this method.
            LocationJSCommandHandler tempHandler = new LocationJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_GET_LOCATION);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_GET_AUDIO == requestCode) {
            GetAudioJSCommandHandler tempHandler = new GetAudioJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_GET_AUDIO);
            return tempHandler;
        }else if (JSCommand.REQUEST_CODE_GET_VIDEO == requestCode) {
            GetVideoJSCommandHandler tempHandler = new GetVideoJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_GET_VIDEO);
            return tempHandler;
        } else if (JSCommand.REQUEST_CODE_NFC_READ == requestCode) {
            NFCReadJSCommandHandler tempHandler = new NFCReadJSCommandHandler(requestCode);
            tempHandler.setRequestCode(JSCommand.REQUEST_CODE_NFC_READ);
            return tempHandler;
        }else if (JSCommand.REQUEST_CODE_SEAMOON_CHECK == requestCode) {
            // Given its code through the constructor alone, as ScanJSCommandHandler and
            // URLResultJSCommandHandler are above.
            return new SeamoonCheckJSCommandHandler(requestCode);
        }
        // Callers must expect null for any code without a branch here.
        return null;
    }

}
