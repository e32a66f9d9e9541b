/*
 * Keeps a group of color swatches and shows the check indicator of one swatch at a time. Each
 * swatch is a RelativeLayout whose first child is the indicator.
 */
package com.prinodex.app.frame.paint.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 颜色选择列表
 */
public class ColorBarGroup {
    List<RelativeLayout> colorList = new ArrayList<>();
    LinearLayout ll_color;

    public ColorBarGroup() {

    }

    /**
     * Only RelativeLayout children are wired up: each gets the shared click listener and starts
     * with its indicator hidden.
     */
    public ColorBarGroup(LinearLayout ll_color, View.OnClickListener l) {
        this();
        this.ll_color = ll_color;
        int childNum = ll_color.getChildCount();
        for (int i = 0; i < childNum; i++) {
            View v = ll_color.getChildAt(i);
            if (v instanceof RelativeLayout) {
                v.setOnClickListener(l);
                RelativeLayout rl_color = (RelativeLayout) v;
                View item = rl_color.getChildAt(0);
                item.setVisibility(View.GONE);
                colorList.add(rl_color);
            }
        }
    }

    /**
     * Items added here get no listener and keep their indicator's current visibility.
     */
    public void addItem(RelativeLayout rl) {
        colorList.add(rl);
    }


    /**
     * Hides every indicator, then shows the one in rl; rl need not be in the list.
     */
    public void setItemChecked(RelativeLayout rl) {
        if (colorList != null && !colorList.isEmpty()) {
            for (RelativeLayout e : colorList) {
                e.getChildAt(0).setVisibility(View.GONE);
            }
        }
        rl.getChildAt(0).setVisibility(View.VISIBLE);
    }
}
