/*
 * Opens or downloads a file for a web page. It passes the command's url, watermark and filename to
 * OpenFileActivity.openFile, together with the cookies that AgentWeb holds for that url.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.just.agentweb.AgentWebConfig;
import com.prinodex.app.frame.download.OpenFileActivity;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

/**
 * 打开文件，或者下载
 */
public class DownloadJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // optString returns "" for a missing key, so all three arguments are non-null strings.
        String url = request.getJsonObject().optString("url");
        String watermark = request.getJsonObject().optString("watermark");
        String filename = request.getJsonObject().optString("filename");
        OpenFileActivity.openFile(
                url,
                AgentWebConfig.getCookiesByUrl(url),
                watermark,filename

        );
    }

}
