/*
 * Home tab fragment: a web page under a title bar whose text comes from the indexName config. The
 * left button switches language, and the right button icon shows whether there are unread
 * messages. Setup is delegated to TabWebViewFragment.initWebView. Url, title and index are kept in
 * fragment arguments so a recreated instance can restore them.
 */
package com.prinodex.app.frame.index.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.R;

public class IndexWebViewFragment extends TabWebViewFragment {
    private String url;
    private String pageTitle;
    private View rootView;

    /**
     * Used when the framework recreates the fragment; url, title and index then come from the
     * arguments the other constructor saved (see onCreate).
     */
    public IndexWebViewFragment() {
    }

    /**
     * Fields are set directly for immediate use and also copied into arguments, which onCreate
     * reads back.
     */
    public IndexWebViewFragment(String title, String url, int index) {
        super();
        this.url = url;
        this.pageTitle = title;
        this.index = index;
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putInt("index", index);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            pageTitle = args.getString("title");
            // A missing index becomes -1, the same unset value the base class uses.
            index = args.getInt("index", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment's view is recreated. It is detached
        // from any old parent below, since a view cannot be added to two parents.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_fragment_index, container, false);

            // initWebView resets the title to app_name, so the indexName text must be set after
            // it.
            super.initWebView(rootView, url);

            View title = rootView.findViewById(R.id.iv_title);
            title.setVisibility(View.VISIBLE);
            title.setOnClickListener(this);
            String indexName = AppConfig.getInstance().getConfig("indexName");
            if(TextUtils.isEmpty(indexName)){
                tv_title.setText(R.string.app_name);
            }else{
                tv_title.setText(indexName);
            }

            left = rootView.findViewById(R.id.left);
            left.setOnClickListener(this);
            // The language button is hidden after initWebView; its listener only acts once the
            // button is made visible, since invisible views get no clicks.
            left.setVisibility(View.INVISIBLE);
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null)
            parent.removeView(rootView);

        return rootView;
    }

    private View left;


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left:
                changeLanguage();
                // falls through to the title action
            case R.id.iv_title:
                onTitleClick();
                break;
            default:
                super.onClick(v);
        }
    }

    private void changeLanguage() {
        textTool.changeLanguageAsk(getActivity());
    }

    /**
     * Empty or "0" shows the plain bell, and anything else shows the bell with a dot. The icon
     * change is posted to the UI thread, and nothing happens once the activity is gone or
     * finishing.
     */
    @Override
    public void updateMessage(String num) {
        final Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()){
            if(TextUtils.isEmpty(num) || "0".equals(num)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        right.setImageResource(R.mipmap.ring);
                    }
                });
            }else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        right.setImageResource(R.mipmap.ring_point);
                    }
                });
            }
        }
    }
}
