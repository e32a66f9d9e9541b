package com.prinodex.app.frame.paint.model;

/**
 * Tells undo whether a step count refers to mosaic or brush strokes.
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
