/*
 * Takes a file URL, requests its headers to learn a name, type and size, then previews images
 * directly, opens a copy already on disk, or downloads the file with FileDownloader and passes it
 * to a video player or to TbsShowFileActivity. A static openFile call starts the activity, and
 * onCreate reads the extras. A background thread makes the header request and posts the resulting
 * FileInfo to the main-thread handler. After a storage permission request, showFileInfo picks the
 * route. Download records are kept in LitePal and matched by file name or URL, and the stored
 * content length and download time decide whether an existing file is reused.
 */
package com.prinodex.app.frame.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.download.model.FileInfo;
import com.prinodex.app.frame.file.TbsShowFileActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.video.VideoActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

/**
 * 下载文件并且打开
 */
public class OpenFileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = OpenFileActivity.class.getSimpleName();
    private ProgressBar progressbar;
    private ProgressBar downloadbar;
    private RelativeLayout rl;
    private TextView tv_filename;
    private Button btn_redownload;
    private Button btn_download;
    private TextView tv_downloadTime;
    private TextView tv_filetype;
    private Dialog dialog;
    private String downloadUrl;
    private String watermark;
    private String fileName;//downloadUrl 文件名
    private String cookies;
    private BaseDownloadTask downloadTask;
    /**
     * Set by WebDownload's downloader when the WebView reports no current URL.
     */
    public static boolean needFinish = false;
    /**
     * Counts openFile calls in this process; the file-loading dialog is shown only while it is
     * still 0.
     */
    public static int openCount = 0;
    /**
     * 是否已经处理完，执行跳转了
     */
    private boolean handedOff;

    /**
     * Shortcut for the four-argument openFile with no watermark and no preset file name, so the
     * name comes from the response headers or the URL.
     */
    public static void openFile(String downloadUrl, String cookies) {
        Log.e(TAG, "openFile openFile");
        openFile(downloadUrl, cookies, null, null);
    }

    /**
     * 打开文件
     *
     * @param downloadUrl url
     * @param cookies     cookies
     * @param watermark   水印
     * @param fileName    文件名
     */
    public static void openFile(String downloadUrl, String cookies, String watermark, String fileName) {
        Log.e(TAG, "openFile");
        // Starts the activity from whichever activity is on top of the app's stack and passes all
        // four values as extras, which initData reads back.
        Activity activity = MainApplication.getMainApp().getTopStackActivity();
        // Only a call made while the count is 0 shows the loading dialog; onResume of this
        // activity dismisses it and clears DialogUtil's reference.
        if (openCount == 0) {
            DialogUtil.getFileLoading(activity, R.string.loading_point, false).show();
        }
        openCount++;
        Intent intent = new Intent(activity, OpenFileActivity.class);
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("cookies", cookies);
        intent.putExtra("watermark", watermark);
        intent.putExtra("fileName", fileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().reloadInfo();
        setContentView(R.layout.activity_open_file);
        mainApp = MainApplication.getMainApp();
        // initView must run before initData: the header request posts its result to showFileInfo,
        // which writes to the views found in initView.
        initView();
        initData();
    }

    private void initData() {
        downloadUrl = getIntent().getStringExtra("downloadUrl");
        cookies = getIntent().getStringExtra("cookies");
        watermark = getIntent().getStringExtra("watermark");
        fileName = getIntent().getStringExtra("fileName");
        Log.e(TAG, "initData ");
        // An empty or missing URL ends the activity with the error toast before any network work.
        if (TextUtils.isEmpty(downloadUrl)) {
            showError();
            return;
        }
        getFileInfo();
    }

    private void getFileInfo() {
        Log.e(TAG, "getFileInfo ");
        // The header request blocks on the network, so it runs on a separate thread; its result,
        // possibly null, comes back through handler.
        new Thread() {

            @Override
            public void run() {
                Log.e(TAG, "getFileInfo threadRun");
                FileInfo info = getFileInfoFromUrl(downloadUrl);
                // If the activity finished while the request was pending, no message is posted, so
                // showFileInfo never runs on a finishing activity.
                if (isFinishing()) {
                    return;
                }
                if (info != null) {
                    // A file name passed by the caller overrides the one from the headers; the
                    // type is the text after the last dot, e.g. report.pdf gives pdf, while README
                    // gives README because lastIndexOf returns -1 and the substring starts at 0.
                    if (!TextUtils.isEmpty(fileName)) {
                        info.setFileName(fileName);
                        info.setFileType(fileName.substring(fileName.lastIndexOf(".") + 1));
                    }

                    //不知道文件名时从url中截取
                    if (TextUtils.isEmpty(info.getFileName())) {
                        // Reached when neither the caller nor the headers gave a name; a URL
                        // ending in /files/report.pdf yields the name report.pdf and the type pdf.
                        String realFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                        info.setFileName(realFileName);
                        info.setFileType(realFileName.substring(realFileName.lastIndexOf(".") + 1));
                    }
                }

                Message msg = new Message();
                msg.obj = info;
                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views; msg.obj holds the FileInfo from getFileInfo, or null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FileInfo info = (FileInfo) msg.obj;
            showFileInfo(info);
        }
    };

    /**
     * 获取文件信息
     */
    public FileInfo getFileInfoFromUrl(String urlStr) {
        // Sends the request with the caller's cookies and returns a FileInfo only for a 200
        // response. Any other status or any exception returns null, including the cast failing for
        // a non-HTTP URL. The connection is disconnected in finally whenever it was opened.
        URLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = url.openConnection();
            if (!TextUtils.isEmpty(cookies)) {
                conn.setRequestProperty("Cookie", cookies);
            }
            conn.connect();
            int resultCode = ((HttpURLConnection) conn).getResponseCode();
            Log.e(TAG, "conn getResponseCode " + resultCode);
            if (resultCode == HttpURLConnection.HTTP_OK) {
                FileInfo info = new FileInfo();
                info.setUrl(urlStr);
                // Content-Length is kept as the raw header string, or null when absent;
                // showFileInfo compares it with the stored record to detect a changed file.
                info.setContentLength(conn.getHeaderField("Content-Length"));
                //获取文件名  Content-Disposition, 例如 Content-Disposition
                //： attachment;filename=FileName.txt
                String fileName = null;
                String disposition = conn.getHeaderField("Content-Disposition");
                // This takes the text after the last '=' without its quotes, so both
                // "attachment;filename=FileName.txt" and "attachment; filename=\"FileName.txt\""
                // give "FileName.txt". An '=' at position 0 does not count. Without one, a name
                // is built from Content-Type.
                if (disposition != null && disposition.indexOf("=") > 0) {
                    fileName = disposition.substring(disposition.lastIndexOf('=') + 1).replace("\"", "");
                } else {// 获取文件名
                    String contentType = conn.getHeaderField("Content-Type");
                    //必须知道contentType才能设置保存文件类型    Content-Type: image/png
                    fileName = getFileNameFromContentType(contentType);
                }
                // When no name could be derived, the FileInfo is still returned without a name
                // set, so getFileInfo falls back to the URL.
                if (!TextUtils.isEmpty(fileName)) {
                    //去除两边空格
                    fileName = fileName.trim();
                    info.setFileName(fileName);
                    info.setFileType(fileName.substring(fileName.lastIndexOf(".") + 1));
                }
                Log.e(TAG, "getFileName from url " + fileName);
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return null;
    }

    /**
     * Matches the MIME type exactly against column 1 of FileUtil.MATCH_ARRAY and takes column 0 of
     * the first matching row as the name's ending. A null header, or one with parameters after the
     * type, finds no row and returns null.
     */
    private String getFileNameFromContentType(String contentType) {
        String fileType = null;
        for (int i = 0; i < FileUtil.MATCH_ARRAY.length; i++) {
            if (FileUtil.MATCH_ARRAY[i][1].equals(contentType)) {
                fileType = FileUtil.MATCH_ARRAY[i][0];
                break;
            }
        }
        if (fileType == null) {
            return null;
        }
        // The name is F, then the current time in milliseconds, then that ending, so two requests
        // for the same type get different names.
        return "F" + System.currentTimeMillis() + fileType;
    }

    private void initView() {
        Log.e(TAG, "initView ");
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
        rl = (RelativeLayout) findViewById(R.id.rl);
        tv_filename = (TextView) findViewById(R.id.tv_filename);
        tv_downloadTime = (TextView) findViewById(R.id.tv_downloadTime);
        btn_redownload = (Button) findViewById(R.id.btn_redownload);
        btn_redownload.setOnClickListener(this);
        btn_download = (Button) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);
        iv_x = (ImageView) findViewById(R.id.iv_x);
        iv_x.setOnClickListener(this);
        tv_filetype = (TextView) findViewById(R.id.tv_filetype);
        // Starts in the loading state, so only the spinner shows while the header request runs.
        loading();
    }

    /**
     * Shows the spinner and hides the file panel, name and download button; download(long) calls
     * it again before each transfer.
     */
    private void loading() {
        progressbar.setVisibility(View.VISIBLE);
        rl.setVisibility(View.GONE);
        tv_filename.setVisibility(View.GONE);
        btn_download.setVisibility(View.GONE);
    }

    /**
     * Set by showFileInfo after any merge with a stored record; download, reDownload, the buttons
     * and the download listener all read it.
     */
    private FileInfo fileInfo;//文件信息

    private void showFileInfo(FileInfo info) {

        // A null info means the header request failed or returned a status other than 200.
        if (info == null) {
            showError();
            return;
        }

        Log.e(TAG, "showFileInfo = " + downloadUrl);
        //文件类型
        String fileType = info.getFileType().toUpperCase();
        // The type test is a substring search in a comma list, so JPG or PNG matches, and an empty
        // type also matches at index 0. Images skip downloading and are previewed straight from
        // downloadUrl.
        String imageType = "JPEG,JPG,PNG,GIF";
        if (imageType.indexOf(fileType) >= 0) {
            //图片
            showImg(downloadUrl);
            return;
        }
        //判断类型是否可以打开
        String openType = "DOC,DOCX,PPT,PPTX,XLS,XLSX,TXT,PDF," + imageType;
        // With a watermark, only the document and image types in openType may continue; any other
        // type gets a toast and the activity closes.
        if (!TextUtils.isEmpty(watermark) && openType.indexOf(info.getFileType().toUpperCase()) < 0) {
            //有水印时只支持文档和图片
            ToastUtil.toastMiddle(R.string.unsupported_file_types);
            finish();
            return;
        }
        //查询库中有没有相应的文件
        boolean isNew = false;
        // Looks for an earlier download with the same name or the same URL; findFirst gives null
        // when none matches.
        FileInfo storedInfo = LitePal.where("fileName=? or url=?", info.getFileName(), info.getUrl()).findFirst(FileInfo.class);
        if (storedInfo != null) {
            //有文件
            if (info.getContentLength() == null || !info.getContentLength().equals(storedInfo.getContentLength())) {
                //文件大小不同，需要重新下载
                isNew = true;
            }
            // From here on the stored record is used, with its download time, path and status; the
            // fresh header data served only for the size check. Example: a stored length of 2048
            // and a header of 4096 set isNew, so the file is downloaded again.
            info = storedInfo;
        }


        // getName keeps only the last path segment, so a header name like ../../x.pdf is saved as
        // x.pdf inside the chosen directory; empty, . and .. are refused because they name no
        // file.
        String saveName = new File(String.valueOf(info.getFileName())).getName();
        if (TextUtils.isEmpty(saveName) || ".".equals(saveName) || "..".equals(saveName)) {
            showError();
            return;
        }
        String savePath = FileUtil.getDownloadFileDir() + File.separator + saveName;
        // Watermarked files go to the app's private files directory and get status 1, which sends
        // every later open of them through a fresh download.
        if (!TextUtils.isEmpty(watermark)) {
            //有水印的文件存私有目录
            savePath = getFilesDir().getPath() + File.separator + saveName;
            info.setStatus(1);
        }
        info.setPath(savePath);
        fileInfo = info;
        tv_filetype.setText(info.getFileType());
        tv_filename.setText(info.getFileName());
        TextTool.getInstance();
        // Effectively final copies, so the permission callback lambda can read them.
        boolean finalIsNew = isNew;
        FileInfo finalInfo = info;
        String finalSavePath = savePath;
        // The callback acts only when both storage permissions are granted; the explain and
        // settings dialogs let the user grant them first.
        PermissionX.init(this)
                .permissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .explainReasonBeforeRequest()
                .onExplainRequestReason((ExplainScope scope, List<String> deniedList) -> {
                    scope.showRequestReasonDialog(deniedList, "查看文件" + "需要文件读写权限", "允许", "不允许");
                })
                .onForwardToSettings((ForwardScope scope, List<String> deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启文件读写权限", "确定", "取消");
                })
                .request((boolean allGranted, List<String> grantedList, List<String> deniedList) -> {
                    if (allGranted) {
                        // A changed size or a watermarked file is downloaded again; otherwise an
                        // existing file on disk opens at once, and a missing one is downloaded.
                        if (finalIsNew || finalInfo.getStatus() == 1) {
                            //更新文件了
                            reDownload();
                        } else {
                            if (new File(finalSavePath).exists()) {
                                //文件存在
                                openDownloadedFile(finalSavePath, finalInfo.getFileName(), finalInfo.getFileType());
                            } else {
                                //文件不存在，下载
                                download();
                            }
                        }
                    }
                });
    }

    /**
     * 播放视频
     */
    private void playVideo(String path) {
        // Hands the local path to VideoActivity and closes this screen.
        VideoActivity.start(this, path);
        finish();
    }

    private String getTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(millis));
    }

    /**
     * Receives downloadUrl from showFileInfo, so the preview loads the remote image; the activity
     * closes right after the preview starts.
     */
    private void showImg(String savePath) {
        List<LocalMedia> selectList = new ArrayList<>(1);
        LocalMedia media = new LocalMedia();
        media.setPath(savePath);
        selectList.add(media);
        PictureSelector.create(this).themeStyle(R.style.picture_default_style).isNotPreviewDownload(true)
                .openExternalPreview(0, selectList);
        finish();
    }

    private ImageView iv_x;

    /**
     * Common exit for an empty URL, a failed header request and an unusable file name: a long
     * toast, then finish.
     */
    private void showError() {
        ToastUtil.toastLong(R.string.cannot_open_please_install_support_app);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both download buttons depend on fileInfo, which showFileInfo sets.
        int id = v.getId();
        if (id == R.id.btn_download) {
            download();
        } else if (id == R.id.btn_redownload) {
            reDownload();
        } else if (id == R.id.iv_x) {
            finish();
        }
    }

    /**
     * 重新下载
     */
    private void reDownload() {
        // Removes the stored record and zeroes the download time, so download(long) cannot take
        // its open-existing shortcut. It then clears FileDownloader's task data and starts a new
        // transfer after a 1000 ms delay.
        fileInfo.delete();
        fileInfo.setDownloadTime(0);
        tv_downloadTime.setVisibility(View.GONE);
        btn_redownload.setVisibility(View.GONE);
        try {
            FileDownloader.getImpl().clearAllTaskData();
            File file = new File(fileInfo.getPath());
            file.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        download(1000);
    }

    /**
     * One listener shared by every task this activity starts; completed records the download so
     * that later opens of the same name or URL can skip the network.
     */
    private FileDownloadListener fileDownloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.e("pending", soFarBytes + "/" + totalBytes);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.e("progress", soFarBytes + "/" + totalBytes);
            // Percentage of bytes received: 512 of 2048 bytes gives 0.25 * 100 = 25.
            downloadbar.setProgress((int) (1.0 * soFarBytes / totalBytes * 100));
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // The saved id and a nonzero download time are what showFileInfo and download(long)
            // check later to reuse the file.
            fileInfo.setDownloadId(task.getId());
            fileInfo.setDownloadTime(System.currentTimeMillis());
            fileInfo.save();
            // Opens the file at the path FileDownloader actually wrote, with the name and type
            // from fileInfo.
            openDownloadedFile(task.getTargetFilePath(), fileInfo.getFileName(), fileInfo.getFileType());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.e("paused", soFarBytes + "/" + totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.e("error", e.getMessage());
            e.printStackTrace();
            ToastUtil.toastMiddle(R.string.download_faile);
            // Clears the failed task's data and target file by id and path; the activity stays
            // open and shows the toast.
            FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.e("warn", "warn");
        }
    };

    private FileDownloadListener getFileDownloadListener() {
        return fileDownloadListener;
    }

    /**
     * 下载文件
     */
    private void download() {
        // Status 1 marks a watermarked file; its task data is cleared before the transfer starts.
        if (fileInfo.getStatus() == 1) {
            //有水印的文件重新下载
            try {
                FileDownloader.getImpl().clearAllTaskData();
                File file = new File(fileInfo.getPath());
                file.deleteOnExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A delay of 0 starts the task at once on the calling thread.
        download(0L);
    }

    private void download(long delayed) {
        String savePath = fileInfo.getPath();
        // A download time above zero marks a completed download recorded in the database, so the
        // file opens without network access while it is still on disk.
        if (fileInfo.getDownloadTime() > 0 && new File(savePath).exists()) {
            //已下载过，直接打开
            openDownloadedFile(savePath, fileInfo.getFileName(), fileInfo.getFileType());
            return;
        }
        // Resets the progress bar and builds a task for downloadUrl that writes to fileInfo's
        // path.
        loading();
        Log.e(TAG, "downloadUrl:" + downloadUrl);
        Log.e(TAG, "save Path:" + savePath);
        downloadbar.setProgress(0);
        downloadTask = FileDownloader.getImpl().create(downloadUrl);
        downloadTask.setPath(savePath);
        downloadTask.setListener(getFileDownloadListener());
        // Makes FileDownloader transfer the file again even if the target path already holds a
        // completed file.
        downloadTask.setForceReDownload(true);
        // The same cookies as the header request are sent, so URLs that need a session work for
        // both steps.
        if (!TextUtils.isEmpty(cookies)) {
            downloadTask.addHeader("Cookie", cookies);
        }
        if (delayed == 0) {
            downloadTask.start();
        } else {
            // A non-zero delay sleeps on a new thread before starting; if the sleep is
            // interrupted, the task still starts.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(delayed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    downloadTask.start();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An activity marked handedOff closes as soon as it returns to the foreground.
        if (handedOff) {
            finish();
        }

        // Closes the file-loading dialog from openFile and clears DialogUtil's reference, so later
        // checks find no dialog.
        Dialog fileloading = DialogUtil.getFileLoading();
        if (fileloading != null) {
            fileloading.dismiss();
            DialogUtil.setFileLoadingDialog(null);
        }
    }

    /**
     * 跳转到打开文件界面
     *
     * @param newPath  新地址
     * @param fileName 文件名
     * @param fileType 文件类型
     */
    private void openDownloadedFile(String newPath, String fileName, String fileType) {
        // A result that arrives after the activity began finishing only clears FileDownloader's
        // task data and opens nothing.
        if (isFinishing()) {
            FileDownloader.getImpl().clearAllTaskData();
            return;
        }
        //视频
        String videoType = "m4a,mp3,ogg,wav,aac,flac,mp4,flv,f4v,webm,m4v,mov,3gp,3g2,rm,rmvb,wmv,avi,asf,mpg,mpeg,mpe,ts,div,dv,divx,vob,dat,mkv,swf,lavf,cpk,dirac,ram,qt,fli,flc,mod";
        // The media test reads fileInfo's type, not the fileType argument, and is a substring
        // search in the list, so mp4 or mkv match; on a match the path plays in VideoActivity.
        if (videoType.indexOf(fileInfo.getFileType().toLowerCase()) >= 0) {
            playVideo(newPath);
            return;
        }

        // Shows a loading dialog only when TbsShowFileActivity reports an open count of 0 and
        // registers it with DialogUtil; the width is set after show.
        if (TbsShowFileActivity.openCount == 0) {
            String msg = TextTool.getInstance().getText(R.string.loading_point);
            dialog = DialogUtil.getLoadingDialog(OpenFileActivity.this, msg, false);
            DialogUtil.setLoadingDialog(dialog);
            dialog.show();
            DialogUtil.setDialogWidth(dialog, 200);
        }
        // Passes the local path, name, type and watermark on, then closes this screen.
        TbsShowFileActivity.openFile(this, newPath, fileName, fileType, watermark);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any loading dialog this screen created and clears DialogUtil's copy, then
        // pauses a download task that is still in use.
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                DialogUtil.setLoadingDialog(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (downloadTask != null && downloadTask.isUsing()) {
                downloadTask.pause();
                downloadTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Same dialog cleanup as onDestroy, so the dialog does not outlive a stopped screen.
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                DialogUtil.setLoadingDialog(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }
}
