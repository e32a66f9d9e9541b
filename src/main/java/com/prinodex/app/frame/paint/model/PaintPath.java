/*
 * Holds one drawn stroke: its path plus the color and width used to draw it.
 */
package com.prinodex.app.frame.paint.model;

import android.graphics.Path;

public class PaintPath {
    /**
     * 路径
     */
    public Path drawPath;

    /**
     * 画笔颜色
     */
    public int paintColor;

    /**
     * 画笔宽度
     */
    public int paintWidth;
}
