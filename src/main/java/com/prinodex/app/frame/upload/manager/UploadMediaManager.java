/*
 * Keeps an in-memory map of pending upload media, built from the upload directory and the records
 * stored by UploadMediaPropertyManager, and sends single files to the server as multipart POSTs.
 * The single instance is created lazily by getInstance, which runs initialize once.
 * getAllMediaFiles rescans on every call, so each result reflects the files on disk that have a
 * stored record. add2Queue puts a file in the map and persists its record. uploadFileImmediately
 * builds the request, runs it on an OkHttpPostThread and waits for it. It then parses the reply
 * and, on success, writes the attachment id and absolute URL into the CameraContext.
 */
package com.prinodex.app.frame.upload.manager;

import android.text.TextUtils;
import android.util.Log;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.upload.model.UploadMediaResult;
import com.prinodex.app.frame.util.FileUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传媒体管理
 */
public class UploadMediaManager {
    /**
     * Content type sent with the file part whatever the file's actual media type is.
     */
    public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    private static final String TAG = "UploadMediaManager";
    private MainApplication mainApp;

    /**
     * Pending media, keyed by filePathname when loaded from disk and by the bare file name when
     * added through add2Queue.
     */
    private Map<String, UploadMediaFile> allMediaFileMap = new HashMap<>();
    private boolean initialized = false;

    /**
     * Lazily created singleton; the MainApplication passed on the first call is the one kept.
     */
    private static UploadMediaManager instance;

    public static UploadMediaManager getInstance(MainApplication mainApp) {
        if (instance == null) {
            instance = new UploadMediaManager();
            instance.mainApp = mainApp;
            instance.initialize();
        }

        return instance;
    }

    public List<UploadMediaFile> getAllMediaFiles(String mediaType) {
        return getAllMediaFiles(mediaType, false);
    }

    public List<UploadMediaFile> getAllMediaFiles(String mediaType, boolean clearCache) {
        // Rebuilds the map from disk and storage before filtering, so the result follows the
        // current state rather than the cached map.
        this.initialize();

        List<UploadMediaFile> files = new ArrayList<>();

        for (UploadMediaFile mediaFile : allMediaFileMap.values()) {
            // A null or empty mediaType matches every file; otherwise only files whose type equals
            // it exactly are returned.
            if (TextUtils.isEmpty(mediaType) || mediaType.equals(mediaFile.getType())) {
                files.add(mediaFile);
            }
        }

        return files;
    }

    private void initialize() {
        UploadMediaPropertyManager upMan = new UploadMediaPropertyManager(this.mainApp); // 校验文件是否存在列表缓存中

        // Cleared first so entries for files deleted from disk do not survive the rescan.
        this.allMediaFileMap.clear();

        String uploadPathStr = FileUtil.getUploadFileDir();

        File uploadPath = new File(uploadPathStr);

        if (uploadPath.exists() && uploadPath.isDirectory()) {
            // listFiles returns null on an I/O error, which the check below treats like an empty
            // directory.
            File[] files = uploadPath.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    // A file in the upload directory is listed only if storage holds a record
                    // under its name; files without a record are ignored.
                    UploadMediaFile mediaFile = upMan.findMediaFile(file.getName());

                    if (mediaFile != null) {
                        this.allMediaFileMap.put(mediaFile.getFilePathname(), mediaFile);
                    }
                }
            }
        }
    }

    public void removeMediaFileMapItem(String filePathname) {
        if (this.allMediaFileMap.containsKey(filePathname)) {
            this.allMediaFileMap.remove(filePathname);
        }
    }

    public void clear() {
        this.allMediaFileMap.clear();
    }

    public void add2Queue(UploadMediaFile mediaFile) {
        // Keyed by the bare file name, then persisted so the next initialize can find it again.
        this.allMediaFileMap.put(mediaFile.getFile().getName(), mediaFile);

        this.saveMediaFile(mediaFile);
    }

    public boolean uploadFileImmediately(UploadMediaFile mediaFile, CameraContext context) {
        boolean success = false;

        try {
            File file = mediaFile.getFile();
            OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
            // Re-reads the UTF-8 bytes as ISO-8859-1 so each byte becomes one char; a name holding
            // a three-byte UTF-8 character thus yields three chars, keeping the multipart header
            // within Latin-1.
            String filename = new String(file.getName().getBytes("UTF-8"), "ISO-8859-1");

            MultipartBody.Builder reqBuilder = new MultipartBody.Builder();
            reqBuilder.addFormDataPart("type", mediaFile.getType());
            reqBuilder.addFormDataPart("mediaid", mediaFile.getMediaId());
            reqBuilder.addFormDataPart("filename", filename);
            // The whole file is sent as the body of the part named file-data.
            reqBuilder.addFormDataPart("file-data", filename, RequestBody.create(MEDIA_TYPE_MARKDOWN, file));


            RequestBody rbody = reqBuilder.build();

            String uploadUrl = mediaFile.getUploadUrl();

            // A per-file upload URL takes precedence; a null or empty one falls back to the
            // configured media upload URI.
            if (TextUtils.isEmpty(uploadUrl)) {
                uploadUrl = AppConfig.getMediaUploadURI();
            }

            Log.i(TAG, "uploadUrl=====>" + uploadUrl);

            Request request;

            // The AppToken, AppId and LoginId headers are added only when a token exists;
            // otherwise the request goes out without them.
            if (AuthService.getInstance().hasToken()) {
                String token = AuthService.getInstance().getNewestToken();
                String appId = AppConfig.getInstance().getAppId();
                String loginId = MainApplication.getMainApp().getLoginID();

                request = new Request.Builder().addHeader("AppToken", token)
                        .addHeader("AppId", appId)
                        .addHeader("LoginId", loginId)
                        .url(uploadUrl).post(rbody).build();
            } else {
                request = new Request.Builder().url(uploadUrl).post(rbody).build();
            }

            // The call runs on a separate thread, but join blocks this caller until it finishes,
            // so the method stays synchronous.
            OkHttpPostThread pt = new OkHttpPostThread(client, request);
            pt.start();
            pt.join();

            // Success needs a 2xx response, a parsed reply whose result is success, and a non-null
            // URL; any exception while parsing leaves success false.
            if (pt.isSuccess()) {
                try {
                    String uploadResp = pt.getResult();

                    Log.i(TAG, "upload return resp=====>" + uploadResp);

                    UploadMediaResult result = UploadMediaResult.parse(uploadResp);

                    if (result.isSuccess()) {
                        String uploadFileUrl = result.getUrl();

                        // Relative URLs are made absolute, e.g. /upload/a.jpg becomes the host
                        // context path followed by /upload/a.jpg.
                        if (!uploadFileUrl.startsWith("http") && !uploadFileUrl.startsWith("ftp")) {
                            uploadFileUrl = AppConfig.getHostContextPath() + uploadFileUrl;
                        }

                        // Results reach the caller only through the context; the return value says
                        // whether they were set.
                        context.setAttachId(result.getAttachId());
                        context.setUrl(uploadFileUrl);

                        success = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return success;
    }

    private void saveMediaFile(UploadMediaFile mediaFile) {
        UploadMediaPropertyManager upMan = new UploadMediaPropertyManager(this.mainApp);

        upMan.save(mediaFile);
    }

    /**
     * Runs one synchronous OkHttp call; success and result are written here and read by the
     * starting thread after join, which makes them visible to it.
     */
    public class OkHttpPostThread extends Thread {
        private boolean success = false;
        private String result;

        private OkHttpClient client;
        private Request request;

        public OkHttpPostThread(OkHttpClient client, Request request) {
            this.client = client;
            this.request = request;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getResult() {
            return this.result;
        }

        @Override
        public void run() {
            try {
                Call call = client.newCall(request);
                //同步调用获得返回值
                Response response = call.execute();
                // Non-2xx responses leave success false and result null.
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory.
                    this.result = response.body().string();

                    //记得关闭
                    response.body().close();

                    success = true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
