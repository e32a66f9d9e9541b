/*
 * Declares the hooks an update flow calls at each stage: announcing an update, passing version
 * info, downloading, cancelling and failing.
 */
package com.prinodex.app.frame.update.api;

import com.prinodex.app.frame.update.model.ApkInfo;

public interface ApkAndW3UpdateListener {
    /**
     * 发送升级消息
     */
    public void sendUpdateMessage();

    /**
     * 升级设置参数
     */
    public void updateSettingsVersionInfo(ApkInfo version);

    /**
     * 下载升级
     */
    public void downloadingUpdate();

    /**
     * 取消升级
     */
    public void cancelUpdate();

    /**
     * 失败
     */
    public void onFailure();
}
