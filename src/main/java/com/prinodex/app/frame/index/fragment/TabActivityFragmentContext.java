/*
 * Holds one tab: its resource, its button and its fragment. The button is created at construction
 * with the shared click listener. The fragment is created on the first getFragment call and then
 * cached.
 */
package com.prinodex.app.frame.index.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.badge.TabButton;
import com.prinodex.app.frame.update.action.MyAssetManager;

public class TabActivityFragmentContext {

    private TabResource typeResource;
    private Fragment tabFragment;
    private TabButton btn;
    private int index;

    public TabActivityFragmentContext(TabResource typeResource, View.OnClickListener tabOnClick, int index) {
        this.typeResource = typeResource;
        this.index = index;

        btn = FragmentAndBtnFactory.getTabBtn(typeResource);
        btn.setOnClickListener(tabOnClick);
    }

    public TabResource getTypeResource() {
        return typeResource;
    }

    public Fragment getFragment() {
        if (tabFragment == null)
            tabFragment = FragmentAndBtnFactory.getTabFragment(typeResource, index);
        // When the factory has no fragment, the tab shows the bundled 404 page instead, so
        // getFragment never returns null. The fallback is cached too.
        if(tabFragment == null){
            String url404 = MyAssetManager.getInstance().getWebRootUri() + AppConfig.ERROR_404_URL;
            tabFragment = new TabWebViewDynamicFragment("", url404, index, FragmentType.ASSETS);
        }
        return tabFragment;
    }

    public TabButton getBtn() {
        return btn;
    }

    public FragmentType getType() {
        return typeResource.getFragmentType();
    }
}
