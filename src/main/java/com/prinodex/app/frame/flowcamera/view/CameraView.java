/*
 * Declares the callbacks a camera screen implements so other code can drive its state, tips,
 * focus, preview data, captured pictures and video playback; no implementation or call order is
 * defined here.
 */
package com.prinodex.app.frame.flowcamera.view;

import android.graphics.Bitmap;

public interface CameraView {

    /**
     * 重置状态
     */
    public void resetState(int state);

    /**
     * 设置提示
     */
    public void setTip(String msg);

    /**
     * 启动Camera预览回调数据
     */
    public void startPreviewCallback();

    /**
     * 对焦操作，显示对焦图标
     */
    public boolean handleFocus(float x, final float y);

    /**
     * 确认保存截图
     */
    public void confirmState(int type);

    /**
     * 播放
     */
    public void playVideo(Bitmap firstFrame, String url);

    /**
     * 停止播放
     */
    public void stopVideo();

    /**
     * Picture功能
     */
    public void showPicture(Bitmap bitmap, boolean isVertical);
}
