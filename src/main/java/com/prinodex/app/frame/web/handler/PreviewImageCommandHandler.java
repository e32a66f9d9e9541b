/*
 * Shows the URLs from the request's urls array in PictureSelector's external preview, starting at
 * index current and with downloading turned off. Native-image URLs are rewritten to local paths
 * first. Any exception while building the list or opening the preview is only printed, and the
 * page gets no reply.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.paint.GlideEngine;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewImageCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        try {
            // optInt defaults to 0, so a missing current opens the first image.
            int current = jsonObject.optInt("current");
            JSONArray jsonArray = jsonObject.optJSONArray("urls");
            //图片集合
            ArrayList<LocalMedia> selectList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String path = jsonArray.optString(i);
                if (path.startsWith("http://prinodex_native_image/")) {
                    path = path.replace("http://prinodex_native_image/file://", "");
                }
                LocalMedia media = new LocalMedia();
                media.setPath(path);
                selectList.add(media);
            }
            // 外部预览
            PictureSelector.create(activity)
                    .themeStyle(R.style.picture_default_style)
                    .isNotPreviewDownload(true)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .openExternalPreview(current, selectList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
