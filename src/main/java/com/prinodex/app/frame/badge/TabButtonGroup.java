package com.prinodex.app.frame.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prinodex.app.frame.index.fragment.FragmentType;
import com.prinodex.app.frame.index.fragment.TabActivityFragmentContext;

import java.util.List;

public class TabButtonGroup extends LinearLayout {
    private List<TabActivityFragmentContext> contextList;

    public TabButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the given list itself, so remove() also changes the caller's list. Other methods read
     * contextList and need this called first. Flags are set once here, so after remove() later
     * buttons' flags no longer match their positions.
     */
    public void addList(List<TabActivityFragmentContext> contextList) {
        this.contextList = contextList;
        for (int i=0;i<contextList.size();i++) {
            TabActivityFragmentContext tabActivityFragmentContext = this.contextList.get(i);
            TabButton btn = tabActivityFragmentContext.getBtn();
            btn.setTag(tabActivityFragmentContext.getType());
            btn.setIndex(i);
            this.addView(btn);
        }
    }

    /**
     * An out-of-range index is ignored.
     */
    public void setBadge(int i, String text) {
        if (i >= 0 && i < contextList.size()) {

            contextList.get(i).getBtn().setBadge(text);
        }
    }

    public void remove(int i) {
        if (i >= 0 && i < contextList.size()) {
            TabActivityFragmentContext remove = contextList.remove(i);
            this.removeView(remove.getBtn());
        }
    }

    /**
     * An out-of-range index returns null and leaves the checked state unchanged. Otherwise every
     * tab is unchecked first, then tab i is checked.
     */
    public Fragment checkedOne(int i) {
        if (i < 0 || i >= contextList.size()) {
            return null;
        }

        for (TabActivityFragmentContext context : contextList) {
            context.getBtn().setChecked(false);
        }

        TabActivityFragmentContext tabActivityFragmentContext = contextList.get(i);
        TabButton btn = tabActivityFragmentContext.getBtn();
        btn.setChecked(true);
        return tabActivityFragmentContext.getFragment();
    }

    /**
     * Unlike the index version, all tabs are unchecked even when no tab has this type.
     */
    public Fragment checkedOne(FragmentType type) {
        for (TabActivityFragmentContext context : contextList) {
            context.getBtn().setChecked(false);
        }
        TabActivityFragmentContext context = getByType(type);
        if(context==null){
            return null;
        }
        TabButton btn = context.getBtn();
        btn.setChecked(true);
        return context.getFragment();
    }

    /**
     * When several tabs share a type, the first one wins.
     */
    public TabActivityFragmentContext getByType(FragmentType type) {
        for (TabActivityFragmentContext context : contextList) {
            if (context.getType() == type) {
                return context;
            }
        }
        return null;
    }

    public TabActivityFragmentContext getByIndex(int index) {
        if (index >= 0 && index < contextList.size()) {
            return contextList.get(index);
        }
        return null;
    }
}
