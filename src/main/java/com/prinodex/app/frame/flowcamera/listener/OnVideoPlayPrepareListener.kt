package com.prinodex.app.frame.flowcamera.listener

/**
 * 视频播放时控件准备好方法回调.
 */
fun interface OnVideoPlayPrepareListener {
    // 准备完毕后执行
    fun onPrepared()
}
