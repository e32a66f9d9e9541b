/*
 * Kinds of tab content that decide how FragmentAndBtnFactory builds a tab.
 */
package com.prinodex.app.frame.index.fragment;

import android.text.TextUtils;

import java.util.Locale;

public enum FragmentType {
    HTTP,
    ASSETS,
    IM,
    NATIVE,
    INDEX,
    MALL;

    /**
     * The lookup ignores case and upper-cases with Locale.ROOT, so the result does not depend on
     * the device language. For example, "assets" gives ASSETS, and empty or unknown names give
     * null.
     */
    public static FragmentType getType(String name){
        if(TextUtils.isEmpty(name))
            return null;
        name = name.toUpperCase(Locale.ROOT);
        if("HTTP".equals(name))
            return HTTP;
        if("ASSETS".equals(name))
            return ASSETS;
        if("IM".equals(name))
            return IM;
        if("NATIVE".equals(name))
            return NATIVE;
        if("INDEX".equals(name))
            return INDEX;
        if("MALL".equals(name))
            return MALL;
        return null;
    }
}
