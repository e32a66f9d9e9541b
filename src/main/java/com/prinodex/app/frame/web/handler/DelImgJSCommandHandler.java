/*
 * Removes an image from the upload queue, given the delUrl the page displays it under. The
 * native-image URL prefix is stripped, and the last path segment of what remains is used as the
 * media id. That id is then removed through both UploadMediaManager and
 * UploadMediaPropertyManager.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.manager.UploadMediaPropertyManager;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import java.io.File;

/**
 * 删除待上传的图片
 */
public class DelImgJSCommandHandler extends JSCommandHandler {

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        String delUrl = request.getJsonObject().optString("delUrl");
        if(TextUtils.isEmpty(delUrl)){
            return;
        }
        String replace = delUrl.replace("http://prinodex_native_image/", "");
        File file = new File(replace);
        String mediaId = file.getName();
        UploadMediaManager uploadMediaManager = UploadMediaManager.getInstance(mainApp);
        uploadMediaManager.removeMediaFileMapItem(mediaId);
        // The queue is read back from the stored list, so the entry goes there too.
        new UploadMediaPropertyManager(mainApp).removeMediaFile(mediaId);
    }
}
