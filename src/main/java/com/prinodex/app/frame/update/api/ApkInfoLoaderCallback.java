/*
 * Receives either the loaded ApkInfo or notice that loading failed.
 */
package com.prinodex.app.frame.update.api;

import com.prinodex.app.frame.update.model.ApkInfo;

public interface ApkInfoLoaderCallback {
    public void onLoadApkInfoFailure();

    public void onLoadApkInfoResponse(ApkInfo apkInfo);
}
