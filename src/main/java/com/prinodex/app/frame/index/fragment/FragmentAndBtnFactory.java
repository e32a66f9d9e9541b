/*
 * Builds the two pieces each bottom tab needs from a TabResource: a weighted TabButton and the
 * Fragment for the tab's content. getTabFragment picks the fragment by FragmentType. It turns
 * relative urls into absolute ones against the host context path or the asset web root, and
 * returns null for types it has no fragment for. getTabName maps tab keys to localized labels
 * through TextTool.
 */
package com.prinodex.app.frame.index.fragment;

import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.badge.TabButton;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.setting.TabSettingsFragment;
import com.prinodex.app.frame.update.action.MyAssetManager;

public class FragmentAndBtnFactory {

    /**
     * Tab keys compared in getTabName; several keys share one label.
     */
    private static String tb_home = "tb_home";
    private static String tb_msg = "tb_msg";
    private static String tb_group = "tb_group";
    private static String tb_my = "tb_my";
    private static String tb_business = "tb_business";
    private static String tb_mall = "tb_mall";
    private static String tb_setting = "tb_setting";
    private static String tb_personal = "tb_personal";
    private static String tb_news = "tb_news";
    private static String tb_news2 = "tb_news2";
    private static String tb_contact = "tb_contact";
    private static String tb_imlist = "tb_imlist";
    private static String tb_home2 = "tb_home2";
    private static String tb_home3 = "tb_home3";
    private static String tb_work = "tb_work";

    /**
     * Uses only the title and image of the resource; the button gets no click listener here.
     */
    protected static TabButton getTabBtn(TabResource typeResource) {
        String image = typeResource.getImage();
        return createTabBtn(typeResource.getTitle(), image);
    }


    /**
     * The title is the app-wide name from AppConfig when isUseWyhName is set, otherwise the
     * resource title. Returns null for IM and MALL, for NATIVE keys other than setting, and for an
     * empty url, so callers must handle null.
     */
    protected static Fragment getTabFragment(TabResource typeResource, int index) {
        String url = typeResource.getUrl();
        FragmentType type = typeResource.getFragmentType();

        String title;
        if(typeResource.isUseWyhName()){
            title =  AppConfig.getInstance().getTitleName();
        } else {
            title = typeResource.getTitle();
        }
        // getFragmentType must not be null here, because a switch on a null enum throws
        // NullPointerException.
        switch (type){
            case INDEX:
                String indexUrl = url;
                // Any url not starting with http is treated as relative, while https passes
                // unchanged. For example, /page/home.html becomes getHostContextPath() +
                // "/page/home.html". A null url is passed on as it is.
                if(url != null && !url.startsWith("http")){
                    indexUrl = AppConfig.getHostContextPath() + url;
                }
                return new IndexWebViewFragment(title, indexUrl, index);
            case HTTP:
                if(url != null && !url.startsWith("http")){
                    url = AppConfig.getHostContextPath() + url;
                }
                break;
            case IM:
                return null;
            case MALL:
                return null;
            case ASSETS:
                // Asset urls always get the web root prefix, so url is read as a path under it.
                url = MyAssetManager.getInstance().getWebRootUri() + url;
                break;
            case NATIVE:
                return getNativeFragment(url, index);
        }

        // Only HTTP and ASSETS reach this point; both use TabWebViewDynamicFragment, which keeps
        // the type for its own handling.
        if(TextUtils.isEmpty(url))
            return null;
        return new TabWebViewDynamicFragment(title, url, index, type);
    }

    /**
     * Only the key setting has a native fragment, and that fragment is given the tab index.
     */
    private static Fragment getNativeFragment(String url, int index) {
        if("setting".equals(url)){
            TabSettingsFragment fragment = new TabSettingsFragment();
            fragment.setIndex(index);
            return fragment;
        }
        return null;
    }

    private static TabButton createTabBtn(String title, String image) {
        TabButton btn = new TabButton(MainApplication.getMainApp(), title, image);
        // Zero width with weight 1 makes all tab buttons in a horizontal LinearLayout split the
        // row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Falls back to app_name for null or unknown keys. For example, tb_msg and tb_news both give
     * R.string.tb_news, and tb_my gives R.string.tb_contact.
     */
    public static String getTabName(String type) {
        int text_id;
        if (tb_home.equals(type) || tb_home2.equals(type) || tb_home3.equals(type)) {
            text_id = R.string.tb_home;
        } else if (tb_news.equals(type) || tb_msg.equals(type)) {
            text_id = R.string.tb_news;
        } else if (tb_group.equals(type)) {
            text_id = R.string.tb_group;
        } else if (tb_contact.equals(type) || tb_personal.equals(type) || tb_my.equals(type)) {
            text_id = R.string.tb_contact;
        } else if (tb_setting.equals(type)) {
            text_id = R.string.tb_setting;
        } else if (tb_mall.equals(type)) {
            text_id = R.string.tb_mall;
        } else if (tb_business.equals(type)) {
            text_id = R.string.tb_business;
        } else if (tb_news2.equals(type)) {
            text_id = R.string.tb_news2;
        } else if (tb_imlist.equals(type)) {
            text_id = R.string.tb_imlist;
        } else if (tb_work.equals(type)) {
            text_id = R.string.tb_work;
        } else {
            text_id = R.string.app_name;
        }

        return TextTool.getInstance().getText(text_id);
    }
}
