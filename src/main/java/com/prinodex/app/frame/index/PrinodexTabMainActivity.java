/*
 * Runs the tabbed home screen: tabs come from appConfig.getTabList(), each wrapped in a
 * TabActivityFragmentContext and shown in a TabButtonGroup, and showChooseFragment swaps the
 * visible fragment in main_fragment. In IM mode a message-tab index is found or saved, and
 * notifications, badges and resumes can steer selection to that message fragment. The activity
 * registers itself with the application so the static updateBadge methods reach the current
 * instance. Tapping the same web tab four times with gaps of at most 500 ms reloads it, and onStop
 * copies the first tab's web cookies into config and the upload cookie store.
 */
package com.prinodex.app.frame.index;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.just.agentweb.AgentWebConfig;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.FullScreenActivity;
import com.prinodex.app.frame.LifeCycleListener;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.badge.UpdateMessageListener;
import com.prinodex.app.frame.badge.TabButton;
import com.prinodex.app.frame.badge.TabButtonGroup;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.index.fragment.FragmentType;
import com.prinodex.app.frame.index.fragment.TabActivityFragmentContext;
import com.prinodex.app.frame.index.fragment.TabResource;
import com.prinodex.app.frame.index.fragment.TabWebViewFragment;
import com.prinodex.app.frame.message.push.PushContext;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PrinodexTabMainActivity extends BaseActivity implements FullScreenActivity,View.OnClickListener {
    private Handler mHandler=null;
    private TabButtonGroup btnGroup;
    /**
     * Index of the last tab whose resource is marked selected; stays 0 when none is.
     */
    private int selectedIndex;
    private List<TabActivityFragmentContext> fragmentContextList;
    /**
     * The fragment currently shown; null until the first successful showChooseFragment.
     */
    private Fragment mFragment;
    /**
     * Tab 0's fragment: back returns to it, it receives unread-message counts, and onStop reads
     * cookies from it.
     */
    private Fragment firstFragment;
    /**
     * The IM tab's fragment; stays null unless IM mode is on and the saved index resolves to a
     * tab.
     */
    private Fragment messageFragment;
    private TabButton btn_message;
    private static final String TYPE = "type";
    private static final String TIME = "time";
    private static final String COUNT = "count";
    /**
     * Holds the repeat-tap state for checkClickTime under the TYPE, TIME and COUNT keys.
     */
    private Map<String, Object> map = new HashMap<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);
        // This registers the activity so static updateBadge() can reach it. onDestroy clears it
        // again, unless a newer instance has registered since.
        mainApp.setMain(this);
        if (appConfig.isOpenImMode()){
            PushContext.init(mainApp);
        }

        // initTabButtonGroup fills fragmentContextList and btnGroup, which setDefaultFragment
        // reads, so this order is required.
        initTabButtonGroup();
        setDefaultFragment();
        super.after();
    }



    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns "notification" only when the launch intent came from a notification and IM mode is
     * on; otherwise null.
     */
    private String getIntentMessage(){
        String strExtra = this.getIntent().getStringExtra("COME_WHERE");
        if ("notification".equals(strExtra)){//来自通知
            if (appConfig.isOpenImMode()){
                return strExtra;
            }
        }

        return null;
    }
    private void setDefaultFragment() {
        String strExtra = getIntentMessage();

        Log.e("strExtra", strExtra==null?"空":strExtra);
        try {
            // Starts from the tab marked selected; a notification launch with the new-style
            // message tab overrides this with the IM index, falling back to tab 0 when that yields
            // null.
            Fragment fragment = btnGroup.checkedOne(selectedIndex);
            if ("notification".equals(strExtra)){//来自通知
                if (appConfig.hasOldImTab()){//配置有旧版消息标签，使用原来的方式跳转
                }else {
                    fragment = btnGroup.checkedOne(AppConfig.getInstance().getImIndex());//选中标签指向消息
                    if (fragment==null) {
                        fragment = btnGroup.checkedOne(0);
                    }
                }
            }

            showChooseFragment(fragment);
        }catch (IndexOutOfBoundsException e){
            // An IndexOutOfBoundsException while selecting restarts the app through SplashActivity
            // instead of showing a tab.
            SplashActivity.reStart(mainApp);
        }

    }



    private void initTabButtonGroup() {
        initViewData();
        btnGroup = findViewById(R.id.ll_radiogroup);
        btnGroup.addList(fragmentContextList);
        if (appConfig.isOpenImMode()){
            // A negative index means none is saved yet, so the first tab whose URL contains "/im"
            // is saved as a string; with tabs home, /im/list and me, "1" is saved.
            if (AppConfig.getInstance().getImIndex()   < 0){//尚未保存消息标签索引时，按地址查找
                for (int i=0;i<fragmentContextList.size();i++){
                    if (fragmentContextList.get(i).getTypeResource().getUrl().contains("/im")){
                        appConfig.saveImIndex(i+"");
                        break;
                    }
                }
            }
            TabActivityFragmentContext contextByIndex = btnGroup.getByIndex(AppConfig.getInstance().getImIndex());
            if (contextByIndex!=null){
                messageFragment = contextByIndex.getFragment();
            }

        }
    }

    /**
     * With no tab config the activity toasts and calls finish, but onCreate still continues,
     * leaving the list empty and firstFragment null.
     */
    private void initViewData() {
        fragmentContextList = new ArrayList<>();
        List<TabResource> tabResourceList= appConfig.getTabList();
        if (tabResourceList!=null && !tabResourceList.isEmpty()){
            for (int i=0;i<tabResourceList.size();i++){
                TabResource resource =  tabResourceList.get(i);

                TabActivityFragmentContext context = new TabActivityFragmentContext(resource,this,i);
                fragmentContextList.add(context);

                if (resource.isSelected()){
                    // If several tabs are marked selected, the last one wins.
                    selectedIndex = i;
                }
            }

            firstFragment = fragmentContextList.get(0).getFragment();
        }else{
            ToastUtil.toastLong(text(R.string.no_config_info)+","+text(R.string.cannot_enter_index));
            this.finish();
        }
    }

    public void setTitle(final String title) {
        // Runs only when the visible fragment is a web fragment; the Runnable captures that
        // fragment at creation, so a tab switch before it runs does not change the target.
        if (mFragment != null && mFragment instanceof TabWebViewFragment) {
            runOnUiThread(new Runnable() {
                private TabWebViewFragment fragment = (TabWebViewFragment) mFragment;

                public void run() {
                    fragment.setTitle(title);
                }
            });
        }
    }
    /**
     *  type: 底部标签的索引
     */
    public static void  updateBadge(final int type, int count,final String intentFrom){
        // The int count is turned into its decimal string, so 5 becomes "5".
        updateBadge(type,""+count,intentFrom);
    }
    public static void  updateBadge(final int type, String count,final String intentFrom){
        // Static entry point: it does nothing unless an instance has registered itself through
        // setMain.
        MainApplication app = MainApplication.getMainApp();
        PrinodexTabMainActivity main = app.getMain();
        if (main!=null){
            main.showTabBadge(type,count,intentFrom);
        }
    }
    public void  showTabBadge(final int type, final String count,final  String intentFrom){
        if (appConfig.hasOldImTab()){
            return;
        }
        // type is a tab index; indexes outside 0 to size-1 are ignored, and old-style message tabs
        // skip badges entirely.
        if (type<0 || type>=fragmentContextList.size()){
            return;
        }
        final TabActivityFragmentContext context = fragmentContextList.get(type);
        if(context ==null){
            return;
        }
        final TabButton button = context.getBtn();
        if(null == button){
            return;
        }
        // Badge and fragment changes are posted to the UI thread, so this method may be called
        // from any thread.
        runOnUiThread(new Runnable() {
            public void run() {

                button.setBadge(count);
                // For the message tab the count also goes to tab 0's fragment, and a
                // notification-triggered update reloads the message page only while it is the
                // visible fragment.
                if (type == AppConfig.getInstance().getImIndex()){//消息类型
                    // The home page's bell shows whether messages are unread.
                    if (firstFragment instanceof UpdateMessageListener) {
                        ((UpdateMessageListener) firstFragment).updateMessage(count);
                    }
                    if ("notification".equals(intentFrom)){//来自点击通知
                        if (messageFragment!=null && mFragment==messageFragment){
                            if (messageFragment instanceof TabWebViewFragment){
                                ((TabWebViewFragment) messageFragment).reload();
                            }

                        }
                    }
                }
            }
        });
    }





    @Override
    protected void onResume() {
        // Portrait is forced on every resume, before super.onResume.
        if (this.getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();

        Dialog dialog = DialogUtil.getFileLoading();
        if (dialog != null) {
            dialog.dismiss();
            DialogUtil.setFileLoadingDialog(null);
        }
        checkUpdate();

        // When BadgeUtil asks for the IM tab, the message fragment is shown on resume.
        if (BadgeUtil.showImTab()){
            showChooseFragment(messageFragment);
        }
        // Re-checks the message tab button so its highlight matches the visible message fragment;
        // the returned fragment is not used here.
        if (mFragment == messageFragment){
            if (!appConfig.hasOldImTab()){
                btnGroup.checkedOne(AppConfig.getInstance().getImIndex());
            }
        }
        if (mFragment instanceof LifeCycleListener){
            ((LifeCycleListener) mFragment).onResume(null);
        }

        // Only the IM tab's badge is restored from config; with four tabs and IM index 2, only
        // btnGroup.setBadge(2, getBadge(2)) runs.
        for (int i=0;i<fragmentContextList.size();i++){
            String badge = appConfig.getBadge(i);
            if (!appConfig.hasOldImTab()){
                if (i == AppConfig.getInstance().getImIndex()){
                    btnGroup.setBadge(i,badge);
                }
            }
        }

    }

    private void checkUpdate() {
        // The token refresh is requested before the update listeners and loader are cleared and
        // the update check runs.
        AuthService.getInstance().updateToken();//更新token
        ApkUtil.clearUpdateListener();
        ApkInfoLoader.clear();



        ApkUtil.checkUpdate(this, true);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without an action restarts the activity; a notification intent shows the
        // message fragment, and since setIntent is not called getIntentMessage keeps reading the
        // original intent.
        if (intent.getAction()==null){
            this.finish();
            startActivity(new Intent(this,PrinodexTabMainActivity.class));
        }else{//点击了推送消息
            if ("notification".equals(intent.getStringExtra("COME_WHERE"))){
                showChooseFragment(messageFragment);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v instanceof TabButton) {
            FragmentType type = (FragmentType) v.getTag();
            int index = ((TabButton) v).getIndex();
            Fragment fragment = btnGroup.checkedOne(index);

            // The IM tab always shows messageFragment, whatever checkedOne returned.
            if (index==AppConfig.getInstance().getImIndex()){//消息选择框
                fragment = messageFragment;
            }


            showChooseFragment(fragment);
            // Checked after switching; a repeat tap on the visible tab returns early from
            // showChooseFragment and only counts toward the reload.
            checkClickTime(fragment, type);
        }
    }

    /**
     * Taps on the same web tab at 0, 300, 600 and 900 ms give counts 1, 2, 3, 4, and the fourth
     * reloads the page and clears the state.
     */
    private void checkClickTime(Fragment fragment, FragmentType type) {
        if (!(fragment instanceof TabWebViewFragment)) {
            map.clear();
            return;
        }

        // elapsedRealtime() counts wall-clock time since boot, so the 500 ms limit is between taps.
        long now = SystemClock.elapsedRealtime();

        Long oldTime = (Long) map.get(TIME);
        if (oldTime != null) {
            // A gap over 500 ms clears the state and the tap itself is not recorded, so the next
            // tap counts as 1.
            if (now - oldTime > 500) {
                //间隔大于500毫秒，不进行提示操作，重置状态机
                map.clear();
                return;
            }
        }

        FragmentType oldType = (FragmentType) map.get(TYPE);
        if (oldType != null) {
            // A different tab type restarts counting at 1 with this tap's time.
            if (type != oldType) {
                //不同页面，不进行提示操作，从新创建状态机
                map.put(TYPE, type);
                map.put(COUNT, 1);
                map.put(TIME, now);
                return;
            }
        }
        Integer count = (Integer) map.get(COUNT);
        Integer newCount = 1;
        if (count != null) {
            if (count <= 3) {
                newCount = count + 1;
            } else {
                newCount = 0;
            }
        }
        if (newCount == 4) {
            map.clear();
            //同一个页面，已经连续点击4次，重新加载该页面
            ((TabWebViewFragment) fragment).reloadWebView();
        } else {
            map.put(TYPE, type);
            map.put(COUNT, newCount);
            map.put(TIME, now);
            return;
        }
    }

    /**
     * 按索引选择标签页
     */
    public void setCheckedFragment(int index) {
        // checkedOne may return null for an index without a fragment, and showChooseFragment
        // ignores null.
        Fragment fragment = btnGroup.checkedOne(index);
        showChooseFragment(fragment);

    }

    public void setCheckedFragment(FragmentType type) {
        // 查询类型在底部导航tab的位置，有的话跳转，没有则不管
        Fragment fragment = btnGroup.checkedOne(type);
        showChooseFragment(fragment);
    }

    private void showChooseFragment(Fragment fragment) {

        // Null or the already-visible fragment leaves the screen unchanged.
        if (fragment == null) {
            return;
        }

        // fragment相等，不执行切换
        if (mFragment == fragment) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();

        // A fragment is added only the first time it is shown and afterwards only hidden or shown,
        // so each tab keeps its state.
        if (!fragment.isAdded()) {
            if (mFragment != null) {
                transaction.hide(mFragment);
            }
            transaction.add(R.id.main_fragment, fragment);
        } else {
            transaction.hide(mFragment).show(fragment);
        }

        transaction.commit();
        // mFragment is updated at once, although commit applies the transaction later.
        mFragment = fragment;

        if (mFragment instanceof LifeCycleListener){
            ((LifeCycleListener) mFragment).onShow(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-off and quit request codes are handled here, other results go to the visible
        // fragment, and super is called in every case.
        if (requestCode == JSCommand.REQUEST_CODE_SIGNOFF) {
            //退出至登陆界面
            mainApp.signOffActivity(this);
        }else if(requestCode== JSCommand.REQUEST_CODE_QUIT){
            finish();
        } else if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than tab 0 switches to tab 0; only on tab 0 does it ask to exit.
        if (mFragment != firstFragment) {
            Fragment fragment = btnGroup.checkedOne(0);
            showChooseFragment(fragment);
            return;
        }
        askExit();
    }

    public void askExit() {
        mainApp.askExit(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing main stops static badge updates from reaching a destroyed activity; a newer
        // instance that has already registered stays.
        if (mainApp.getMain() == this) {
            mainApp.setMain(null);
        }
        mainApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        //保存cookie到配置和cookie存储
        super.onStop();
        // Only tab 0's current page is read; empty or non-http URLs and those ending in .html are
        // skipped.
        Fragment fragment = firstFragment;

        if (fragment instanceof TabWebViewFragment){
            String url = ((TabWebViewFragment) fragment).getCurrentUrl();
            if (TextUtils.isEmpty(url) || !url.startsWith("http")){
                return;
            }
            if (url.endsWith(".html")){//排除本地页面
                return;
            }
            String cookies = AgentWebConfig.getCookiesByUrl(url);
            if (!TextUtils.isEmpty(cookies)){
                appConfig.setConfig(AppConfig.PROP_COOKIE, cookies);

                HttpUrl uploadUrl = HttpUrl.parse(AppConfig.getMediaUploadURI());
                List<Cookie> cookieList = new ArrayList<Cookie>();
                // For "a=1; b=2" the fields give cookies a=1 and b=2 with trimmed names and
                // untrimmed values; "t=x=y" splits into three parts and is dropped.
                String[] cookieFields = appConfig.getConfig(AppConfig.PROP_COOKIE).split(";");
                for (String field : cookieFields) {
                    String[] parts = field.split("=");
                    if (parts.length == 2) {
                        String name = parts[0].trim();
                        String value = parts[1];
                        // Each cookie is host-only for the upload URL's host with path "/".
                        cookieList.add(new Cookie.Builder().name(name).value(value).hostOnlyDomain(
                                uploadUrl.host()).path("/").build());
                    }
                }
                CookieUtil.getCookieStore().add(uploadUrl, cookieList);
            }
        }
    }

}
