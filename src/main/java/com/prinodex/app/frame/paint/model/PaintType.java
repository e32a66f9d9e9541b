package com.prinodex.app.frame.paint.model;

/**
 * Tells undo whether a path number refers to mosaic or brush strokes.
 */
public enum PaintType {
    /**
     * 马赛克
     */
    MOSAIC,
    /**
     * 画笔
     */
    PAINT;
}
