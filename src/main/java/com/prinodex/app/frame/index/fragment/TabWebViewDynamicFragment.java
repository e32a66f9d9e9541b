/*
 * General web tab fragment for HTTP and ASSETS pages, shown with its header hidden. When login is
 * offline, the type is HTTP and AuthService holds a token, it first shows a loading view and asks
 * AuthService for the url to open. The reply arrives on the handler, which swaps the loading view
 * for the web view and loads that url. Otherwise the given url loads at once.
 */
package com.prinodex.app.frame.index.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;

public class TabWebViewDynamicFragment extends TabWebViewFragment {

    private String url;
    private String pageTitle;
    private View rootView;
    private FragmentType type;

    public TabWebViewDynamicFragment() {
    }

    public TabWebViewDynamicFragment(String title, String url, int index, FragmentType type) {
        super();
        this.url = url;
        this.pageTitle = title;
        this.type = type;
        this.index = index;
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putInt("index", index);
        // The type is stored as a Serializable, which every Java enum is, and is cast back in
        // onCreate.
        args.putSerializable("type", type);
        setArguments(args);
    }

    /**
     * A fragment the system recreates comes back through the no-argument constructor; its values
     * come from the arguments the other constructor saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            pageTitle = args.getString("title");
            index = args.getInt("index", -1);
            type = (FragmentType) args.getSerializable("type");
        }
    }

    /**
     * Sets pageTitle after the base setup, which puts app_name in the title.
     */
    private void initWebView(String url){
        super.initWebView(rootView, url);
        tv_title.setText(pageTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused; detaching it from the previous parent below lets the
        // same view be returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_navigation_fragment, container, false);
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
            if(AppConfig.getInstance().loginIsOffline() && type == FragmentType.HTTP && AuthService.getInstance().hasToken()){
                authInit();
            }else{
                initWebView(url);
            }
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only messages with arg1 of 111 are handled, and their obj is taken as the url
            // string. All other messages, and a reply that comes after the fragment has left its
            // activity, are ignored.
            if(msg.arg1 == AuthService.AUTH_CODE && isAdded()){
                String loadUrl = (String) msg.obj;
                authLoad(loadUrl);
            }
        }
    };

    /**
     * Requests the authorized url using this fragment's url; the web view stays hidden until the
     * handler calls authLoad.
     */
    private void authInit() {
        rootView.findViewById(R.id.ll_web_view).setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        AuthService.getInstance().init(handler, this.url, "");
    }

    private void authLoad(String loadUrl) {
        rootView.findViewById(R.id.ll_web_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        initWebView(loadUrl);
    }


}
