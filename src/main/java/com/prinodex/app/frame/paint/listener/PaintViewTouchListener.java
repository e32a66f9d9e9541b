package com.prinodex.app.frame.paint.listener;

import android.view.MotionEvent;

import com.prinodex.app.frame.paint.model.PaintType;

/**
 * Callback from the paint canvas: raw touch events, and how many strokes can still be undone.
 */
public interface PaintViewTouchListener {

    /**
     * 监听手指在画布上触摸事件
     *
     * @param event 触摸事件
     * @return true 如果消费了触摸事件
     * * false 不处理触摸事件
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * 撤销涂鸦、马赛克
     * @param repealSteps 还能撤销的涂鸦、马赛克的路径数
     * @param paintType 类型，涂鸦/马赛克
     */
    void onRepealStepsChanged(int repealSteps, PaintType paintType);
}
