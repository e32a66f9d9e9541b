/*
 * Finishes the image flows for a plain photo, a signature and a map snapshot. Each builds a
 * CameraContext and either queues the file for a later upload or uploads it at once. The outcome
 * is packed into a JSON map, returned as the activity's result, and the activity finishes. The
 * signature and map paths first check that the file exists and have ImageUtil.acceptImage write a
 * marked copy into the upload directory. Setting the result and finishing are posted through
 * runOnUiThread, so the earlier steps may run on another thread.
 */
package com.prinodex.app.frame.web.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.map.model.InfoWindowInfo;
import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;
import com.prinodex.app.frame.web.upload.model.UploadImageModel;
import com.prinodex.app.frame.web.upload.model.UploadMapModel;
import com.prinodex.app.frame.web.upload.model.UploadModel;
import com.prinodex.app.frame.web.upload.model.UploadWriteNameModel;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class UploadImageTool {


    /**
     * Copies ids, path, type, upload URL and source type straight from the model. Unlike the other
     * two entry points, it does not check that the file exists.
     */
    public static void uploadPhoto(UploadImageModel imageModel) {
        CameraContext cameraContext = new CameraContext();
        cameraContext.setCallbackId(imageModel.getCallBackId());
        cameraContext.setMediaId(imageModel.getMediaId());
        cameraContext.setFilePathName(imageModel.getFilePath());
        cameraContext.setType(imageModel.getType());
        cameraContext.setUploadUrl(imageModel.getUploadUrl());
        cameraContext.setSourceType(imageModel.getSourceType());
        upload(cameraContext, imageModel);
    }

    /**
     * Shared tail for the photo and signature flows. isSuccess starts true, so only the immediate
     * upload can report failure. Either way the model's activity gets a result and is finished.
     */
    private static void upload(CameraContext cameraContext, UploadModel uploadModel) {
        boolean isSuccess = true;
        Activity activity = uploadModel.getActivity();
        if (!uploadModel.isUploadNow()) {
            UploadMediaFile file = new UploadMediaFile(cameraContext.getMediaId(), cameraContext.getType(),
                    cameraContext.getFilePathName(), cameraContext.getUploadUrl());
            UploadMediaManager.getInstance(MainApplication.getMainApp()).add2Queue(file);
            String fileUrl = PrinodexWebViewClient.IMAGE_KEY + "file://" + cameraContext.getFilePathName();
            cameraContext.setUrl(fileUrl);
        } else {
            UploadMediaFile file = new UploadMediaFile(cameraContext.getMediaId(), cameraContext.getType(),
                    cameraContext.getFilePathName(), cameraContext.getUploadUrl());
            // attachid and location below are read back from cameraContext after this call. In the
            // queued branch, nothing in this method sets attachId.
            isSuccess = UploadMediaManager.getInstance(MainApplication.getMainApp()).uploadFileImmediately(file, cameraContext);
        }
        Map map = new HashMap();
        if (isSuccess) {
            map.put("result", "success");
            map.put("mediaid", cameraContext.getMediaId());
            map.put("attachid", cameraContext.getAttachId());
            map.put("location", cameraContext.getUrl());
            // Encodes the file at the context's current path, which in the signature flow is the
            // marked copy when marking succeeded.
            String base64 = getBase64(cameraContext);
            map.put("fileBase64", base64);
        } else {
            // Answered as uploadMapPhoto answers a failed upload; an empty answer breaks the page's call.
            map.put("result", "failed");
        }
        String jsonText = GsonUtils.objToJson(map);
        Log.e("jsonText",jsonText);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses the loading dialog and clears DialogUtil's loading-dialog reference
                // together, but only when the model holds a dialog.
                Dialog mLoadingDialog = uploadModel.getDialog();
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    DialogUtil.setLoadingDialog(null);
                }
                Intent intent = new Intent();
                intent.putExtra("callackId", uploadModel.getCallBackId());
                intent.putExtra("return_json", jsonText);
                // RESULT_OK is set for failures too; the outcome lives in the "result" field of
                // the JSON.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    /**
     * Each signature gets a fresh random UUID as its media id. Its message comes from
     * createMsg(null) and is set before marking, so acceptImage can use it.
     */
    public static void uploadWriteNamePhoto(UploadWriteNameModel writeNameModel) {
        Activity activity = writeNameModel.getActivity();
        CameraContext cameraContext = new CameraContext();
        cameraContext.setCallbackId(writeNameModel.getCallBackId());
        cameraContext.setMediaId(UUID.randomUUID().toString());
        cameraContext.setFilePathName(writeNameModel.getFilePath());
        cameraContext.setType(writeNameModel.getType());
        cameraContext.setSourceType(writeNameModel.getSourceType());
        cameraContext.setAddQRCode(writeNameModel.isAddQrcode());
        cameraContext.setUploadUrl(writeNameModel.getUploadUrl());
        JSONObject msgObj = JavaScriptInterfaceSupport.createMsg(null);
        cameraContext.setMsg(msgObj.toString());
        String signImagePath = writeNameModel.getFilePath();
        // An empty path or a missing file only shows a toast. No result is set and the activity is
        // not finished.
        if (!TextUtils.isEmpty(signImagePath) && new File(signImagePath).exists()) {
            String writeName = JavaScriptInterface.getImageFileName("WRITE");
            // The marked copy is named from getImageFileName("WRITE") plus ".png" inside the
            // upload directory.
            String sourceFilePath = FileUtil.getUploadFileDir() + File.separator + writeName  + ".png";
            boolean addMarksSuccess = ImageUtil.acceptImage(cameraContext, sourceFilePath);
            // If marking fails, the original signature file is uploaded instead and the flow still
            // goes on.
            if (addMarksSuccess) {
                cameraContext.setFilePathName(sourceFilePath);
            }
            upload(cameraContext, writeNameModel);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastLong(R.string.save_faile);
                }
            });
        }
    }

    /**
     * Map flow, which does its own upload rather than calling upload(). The context's callback id
     * comes from imageSendModel, while the result intent carries mapModel's callback id. Flags for
     * the sign name, the QR code and the upload URL also come from imageSendModel.
     */
    public static void uploadMapPhoto(InfoWindowInfo chooseInfoWindowInfo, UploadMapModel mapModel, ImageSendModel imageSendModel) {
        Activity activity = mapModel.getActivity();
        MainApplication mainApplication = MainApplication.getMainApp();
        CameraContext cameraContext = new CameraContext();
        cameraContext.setCallbackId(imageSendModel.getCallbackId());
        cameraContext.setMediaId(UUID.randomUUID().toString());
        cameraContext.setFilePathName(mapModel.getFilePath());
        cameraContext.setType(mapModel.getType());
        cameraContext.setSourceType(mapModel.getSourceType());
        cameraContext.setAddSignName(imageSendModel.isAddSignName());
        cameraContext.setAddQRCode(imageSendModel.isAddQRCode());
        cameraContext.setUploadUrl(imageSendModel.getUploadUrl());
        String mapImagePath = mapModel.getFilePath();
        if (!TextUtils.isEmpty(mapImagePath) && new File(mapImagePath).exists()) {
            String choosePlace = chooseInfoWindowInfo.getContent();
            if (TextUtils.isEmpty(choosePlace)) {
                // An empty address from the info window is replaced by localized text, so
                // placeinfo is never empty on success.
                choosePlace = TextTool.getInstance().getText(R.string.cannot_get_choose_address_info);
            }
            double latitude = chooseInfoWindowInfo.getLatitude();
            double longitude = chooseInfoWindowInfo.getLongitude();
            StringBuilder position = new StringBuilder();
            // Builds "latitude,longitude", for example 31.2 and 121.5 give "31.2,121.5".
            // setLocation runs before getImageMsg is read; keep that order if the message is meant
            // to include this position.
            position.append(latitude).append(",").append(longitude);
            JavaScriptInterfaceSupport.setLocation(position.toString(), imageSendModel);
            String msg = imageSendModel.getImageMsg();
            cameraContext.setMsg(msg);
            String mapName = JavaScriptInterface.getImageFileName("MAP");
            String sourceFilePath = FileUtil.getUploadFileDir() + File.separator + mapName  + ".png";
            boolean addMarksSuccess = ImageUtil.acceptImage(cameraContext, sourceFilePath);
            if (addMarksSuccess) {
                cameraContext.setFilePathName(sourceFilePath);
            }
            // Unlike the signature flow, failed marking makes the whole result "failed", and
            // nothing is queued or uploaded.
            boolean isSuccess = addMarksSuccess;
            if (addMarksSuccess) {
                if (!mapModel.isUploadNow()) {
                    UploadMediaFile file = new UploadMediaFile(cameraContext.getMediaId(), cameraContext.getType(),
                            cameraContext.getFilePathName(), cameraContext.getUploadUrl());
                    UploadMediaManager.getInstance(mainApplication).add2Queue(file);
                    String fileUrl = PrinodexWebViewClient.IMAGE_KEY + "file://" + cameraContext.getFilePathName();
                    cameraContext.setUrl(fileUrl);
                } else {
                    UploadMediaFile file = new UploadMediaFile(cameraContext.getMediaId(), cameraContext.getType(),
                            cameraContext.getFilePathName(), cameraContext.getUploadUrl());
                    isSuccess = UploadMediaManager.getInstance(mainApplication).uploadFileImmediately(file, cameraContext);
                }

            }

            Map map = new HashMap();
            Gson gson = new Gson();
            if (isSuccess) {
                map.put("result", "success");
                map.put("placeinfo", choosePlace);
                // Coordinates go out as strings, for example 31.2 becomes "31.2", not as JSON
                // numbers.
                map.put("latitude", String.valueOf(latitude));
                map.put("longitude", String.valueOf(longitude));
                map.put("mediaid", cameraContext.getMediaId());
                map.put("attachid", cameraContext.getAttachId());
                map.put("location", cameraContext.getUrl());
                String base64 = getBase64(cameraContext);
                map.put("fileBase64", base64);
            } else {
                map.put("result", "failed");
            }
            String jsonText = gson.toJson(map);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog mLoadingDialog = mapModel.getDialog();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                        DialogUtil.setLoadingDialog(null);
                    }
                    Intent intent = new Intent();
                    // The page receives mapModel's callback id, not the one stored on the context
                    // from imageSendModel.
                    intent.putExtra("callackId", mapModel.getCallBackId());
                    intent.putExtra("return_json", jsonText);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                }
            });

        } else {
            // As in the signature flow, a missing map image only shows a toast and leaves the
            // activity open.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastLong(R.string.save_faile);
                }
            });
        }
    }

    /**
     * Always adds a PNG data-URL header, whatever the file's real format; the marked copies made
     * here are named ".png".
     */
    private static String getBase64(CameraContext cameraContext) {
        String base64 = ImageUtil.imageToBase64(cameraContext.getFilePathName());
        base64 = "data:image/png;base64," + base64;
        return base64;
    }
}
