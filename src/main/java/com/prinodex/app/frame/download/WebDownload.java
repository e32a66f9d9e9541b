/*
 * Supplies AgentWeb settings whose downloader sends each web download to OpenFileActivity,
 * together with the cookies AgentWeb holds for that URL.
 */
package com.prinodex.app.frame.download;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.AgentWebSettingsImpl;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebListenerManager;

public class WebDownload {
    private static final String TAG = WebDownload.class.getSimpleName();

    public static IAgentWebSettings getIAgentWebSettings() {
        return new MyAgentWebSettingsImpl();
    }

    public static class MyAgentWebSettingsImpl extends AgentWebSettingsImpl {
        @Override
        public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
            // Each download goes to OpenFileActivity.openFile; if the WebView reports no current
            // URL, needFinish is set as well.
            return super.setDownloader(webView, (url, userAgent, contentDisposition, mimetype, contentLength) -> {
                OpenFileActivity.openFile(url, AgentWebConfig.getCookiesByUrl(url));
                if (webView.getUrl() == null) {
                    OpenFileActivity.needFinish = true;
                }
            });
        }
    }
}
