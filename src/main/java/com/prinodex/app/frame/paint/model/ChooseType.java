/*
 * Enumerates where a picture may come from; parseStr maps "album" and "camera" exactly, and any
 * other string, including null, to BOTH.
 */
package com.prinodex.app.frame.paint.model;

/**
 * 选择类型
 */
public enum ChooseType {
    /**
     * 摄像头
     */
    CAMERA,
    /**
     * 相册
     */
    ALBUM,
    /**
     * 摄像头和相册
     */
    BOTH;

    public static ChooseType parseStr(String type) {
        if( "album".equals(type) ) {
            return ALBUM;
        } else if ( "camera".equals(type) ) {
            return CAMERA;
        } else {
            return BOTH;
        }
    }
}
