/*
 * Runs a hidden debug-settings screen. Tapping the tv label five times in quick succession shows
 * an open/close panel, opening asks for a password, and once unlocked the debugoptions area lets
 * the user pick one of four modes (0–3), which are stored through MainApplication.setDebugMode. It
 * also edits the IM id and the ssl scheme held in AppConfig, toggles IM mode, and restores the
 * default host, port and ssl before restarting. onCreate must run init before initView, because
 * initView reads the views and mainApp that init looks up.
 */
package com.prinodex.app.frame.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.swipe.app.SwipeBackActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OpenDebugActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Number of counted taps after which the next tap opens the panel; since the first tap counts
     * as 1, the panel appears on the fifth tap.
     */
    private final int MAX_CLICK_COUNT = 4;
    /**
     * Taps counted in the current run; reset to 0 when the panel opens or when the gap between
     * taps exceeds 500 ms.
     */
    private int clickCount ;
    private TextView tv;
    /**
     * Container for the inflated open/close panel; it is emptied when the panel is cancelled or
     * debug is unlocked.
     */
    private ViewGroup ll;
    private AppConfig appConfig;
    /**
     * Callback that inputDialog runs when its confirm button is pressed, before the dialog is
     * dismissed.
     */
    public interface InputCommitListener{
        void commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opendebug);
        // init must come first, since initView uses mainApp and the views found there.
        init();
        initView();
        super.after();
    }

    private void init() {
        appConfig=AppConfig.getInstance();
        ll= findViewById(R.id.ll);
        ll_tv= findViewById(R.id.ll_tv);
        tv= findViewById(R.id.tv);
        debugoptions=findViewById(R.id.debugoptions);
        iv_product=findViewById(R.id.iv_product);
        iv_updateassets=findViewById(R.id.iv_updateassets);
        iv_updatewar=findViewById(R.id.iv_updatewar);
        iv_wv=findViewById(R.id.iv_wv);
        iv_imswitch=findViewById(R.id.iv_imswitch);
        tv_imid=findViewById(R.id.tv_imid);
        tv_ssl=findViewById(R.id.tv_ssl);
        mainApp= (MainApplication) getApplication();
        findViewById(R.id.right).setVisibility(View.GONE);
        // Every id listed must exist in this layout, because setClickListeners calls
        // setOnClickListener on each findViewById result directly.
        setClickListeners(new int[]{R.id.tv,
                R.id.left,
                R.id.ll_product,
                R.id.ll_updateassets,
                R.id.ll_updatewar,
                R.id.iv_imswitch,
                R.id.ll_im,
                R.id.ll_ok,
                R.id.ll_wv,
                R.id.ll_restore,
                R.id.ll_ssl,

        });
    }
    private void initView() {
        ((TextView)findViewById(R.id.title)).setText(text(R.string.debug_option));
        // Passes the stored mode value (0–3) rather than a view id, so setDebugType matches the
        // numeric cases and marks the current mode.
        setDebugType(mainApp.getDebugMode());
        if(mainApp.isOpenDebugChoose()){
            openDebugOptions();
        }
        // Any nonzero mode forces the unlocked state, so the options stay visible when the screen
        // reopens; with mode 0 the flag is cleared and the block below hides the options and
        // restores tv's hint text.
        if(mainApp.getDebugMode()==0){
            mainApp.setOpenDebugChoose(false);
        }else{
            mainApp.setOpenDebugChoose(true);
            debugoptions.setVisibility(View.VISIBLE);
            tv.setText("");
        }
        if(mainApp.isOpenDebugChoose()){
            debugoptions.setVisibility(View.VISIBLE);
            tv.setText("");
        }else{
            debugoptions.setVisibility(View.INVISIBLE);
            tv.setText(text(R.string.callprogrammer));
        }
        tv_imid.setText(appConfig.getConfig("imid"));
        tv_ssl.setText(appConfig.getConfig("ssl"));
        if(appConfig.isOpenImMode()){
            iv_imswitch.setImageDrawable(getResources().getDrawable(R.mipmap.turnon));
        }else{
            iv_imswitch.setImageDrawable(getResources().getDrawable(R.mipmap.turnoff));
        }
    }

    //恢复默认网络配置
    private void restoreNetWorkConfig() {
        appConfig.setConfig("host","127.0.0.1");//当前服务器地址
        appConfig.setConfig("port","80");//服务端口
        appConfig.setConfig("ssl", "http");
        appConfig.setMode("online");
        mainApp.resetLoginStatus();
        SkipUtil.restart(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_ssl:
                changeSSL();
                break;
            case R.id.ll_im:
                changeImId();
                break;
            // The four mode rows share one handler; setDebugType maps each row id to its mode.
            case R.id.ll_wv:
            case R.id.ll_product:
            case R.id.ll_updatewar:
            case R.id.ll_updateassets:
                setDebugType(v.getId());
                break;
            // tv_1, tv_2 and tv_cancel belong to the panel inflated by debugChoose, which
            // registers this activity as their listener.
            case R.id.tv_1:
                toOpenDebug();
                break;
            case R.id.tv_2:
                // Closing debug saves mode 0 under debug_mode as well as setting it in mainApp,
                // then leaves the screen.
                mainApp.setOpenDebugChoose(false);
                AppConfig.getInstance().saveValue("debug_mode","0");
                mainApp.setDebugMode(0);
                debugoptions.setVisibility(View.INVISIBLE);
                finish();
                break;
            case R.id.tv_cancel:
                // Removes the panel and re-enables tv, which countTap disabled when the panel
                // was shown.
                ll.removeAllViews();
                tv.setClickable(true);
                break;
            case R.id.left://返回
                finish();
                break;
            case R.id.tv:
                countTap();
                break;
            case R.id.iv_imswitch:
                setImMode();
                break;
            case R.id.ll_ok:
                // Leaving while the release mode is selected clears the unlocked flag, so the
                // options start hidden next time.
                if(mainApp.getDebugMode()==0){
                    mainApp.setOpenDebugChoose(false);
                }
                finish();
                break;
            case R.id.ll_restore:
                restoreNetWorkConfig();
                break;
        }
    }
    private MainApplication mainApp;
    /**
     * Asks for a password in a non-cancelable dialog; only a match calls openDebug, and any other
     * input shows an error toast.
     */
    private void toOpenDebug(){
        EditText et=new EditText(this);
        et.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
        et.setTextSize(20);
        et.setTextColor(Color.BLACK);
        et.setSelectAllOnFocus(true);
        et.setSingleLine();
        et.setBackgroundColor(Color.WHITE);
        AlertDialog inputDialog = new AlertDialog.Builder(this).setTitle("请输入密码").setView(et).setPositiveButton(textTool.getText(R.string.sure), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The expected input is "debug" followed by the current minute as two digits, read
            // when confirm is pressed; for example, at 14:07 it is debug07.
            String mm="debug"+new SimpleDateFormat("mm").format(new Date());
            if(mm.equals(et.getText().toString())){
                openDebug();
            }else{
                ToastUtil.toastLong("密码错误");
            }
        } }).setNegativeButton(textTool.getText(R.string.cancel), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss();} }).create();
        inputDialog.setCancelable(false);
        inputDialog.show();
    }

    /**
     * Unlocks the options: sets the flag, shows debugoptions, clears tv's hint, removes the panel
     * and re-enables tv, which countTap disabled.
     */
    private void openDebug(){
        mainApp.setOpenDebugChoose(true);
        debugoptions.setVisibility(View.VISIBLE);
        tv.setText("");
        ll.removeAllViews();
        tv.setClickable(true);
    }

    private TextView openDebug;
    private TextView closeDebug;
    private TextView cancel;
    private LinearLayout ll_tv;

    //RELEASE_MODE=0//发布
    //ONLINE_MODE=1//在线模式
    //OFFLINE_MODE=2//离线
    //WEBTEST_MODE=3//测试（库）


    //显示调试选项
    private void debugChoose(){
        // The panel is inflated without attaching and then added to ll, so the findViewById calls
        // below can find its rows in the activity's view tree.
        View cv = getLayoutInflater().inflate(R.layout.dialog_choose, findViewById(R.id.ll_choose),false);
        ll.removeAllViews();
        ll.addView(cv);
        openDebug = findViewById(R.id.tv_1);
        closeDebug = findViewById(R.id.tv_2);
        cancel = findViewById(R.id.tv_cancel);
        openDebug.setText(text(R.string.open)+text(R.string.debug)) ;
        closeDebug.setText(text(R.string.close)+ text(R.string.debug));
        openDebug.setTextColor(Color.RED);
        closeDebug.setTextColor(Color.RED);
        openDebug.setGravity(Gravity.CENTER);
        closeDebug.setGravity(Gravity.CENTER);
        cancel.setGravity(Gravity.CENTER);
        // Only the action that changes the current state is offered: open while locked, close
        // while unlocked.
        if(mainApp.isOpenDebugChoose()){
            openDebug.setVisibility(View.GONE);
        }else{
            closeDebug.setVisibility(View.GONE);
        }
        openDebug.setOnClickListener(this);
        closeDebug.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }
    //设置为调试模式
    private void openDebugOptions(){
        // Shows ll_tv and saves isopendebugchoose as the string true alongside the in-memory flag;
        // initView later overwrites tv's text.
        ll_tv.setVisibility(View.VISIBLE);
        tv.setText(text(R.string.debug));
        AppConfig.getInstance().saveValue("isopendebugchoose","true");
        mainApp.setOpenDebugChoose(true);
    }

    //调试模式选择
    private ImageView iv_product;
    private ImageView iv_updateassets;
    private ImageView iv_updatewar;
    private ImageView iv_wv;
    private ImageView iv_imswitch;
    private TextView tv_imid,tv_ssl;
    private View debugoptions;
    // id 为调试模式值(0-3)或对应选项的控件 id
    private void setDebugType(int id){
        // All checkmarks are hidden first, so only the matched row's mark is visible afterwards;
        // an id that matches no case leaves none shown and keeps the current mode.
        iv_product.setVisibility(View.GONE);
        iv_updateassets.setVisibility(View.GONE);
        iv_updatewar.setVisibility(View.GONE);
        iv_wv.setVisibility(View.GONE);
        // WebView content debugging is turned on at every call and turned off again only in the
        // release case, so modes 1 to 3 leave it on; exceptions are printed and ignored.
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }catch (Exception e){e.printStackTrace();}
        int mode=mainApp.getDebugMode();
        switch(id){
            case 0:
            case R.id.ll_product://发布
                try {
                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT){
                        WebView.setWebContentsDebuggingEnabled(false);
                    }
                }catch (Exception e){e.printStackTrace();}
                iv_product.setVisibility(View.VISIBLE);
                mode=0;
                break;
            case 1:
            case R.id.ll_updateassets://资源更新
                iv_updateassets.setVisibility(View.VISIBLE);
                mode=1;
                break;
            case 2:
            case R.id.ll_updatewar://整包更新
                iv_updatewar.setVisibility(View.VISIBLE);
                mode=2;
                break;
            case 3:
            case R.id.ll_wv:
                iv_wv.setVisibility(View.VISIBLE);
                mode=3;
                break;
        }
        mainApp.setDebugMode(mode);
    }

    /**
     * Counts a run of quick taps on tv. For example, taps at 0, 300, 600 and 900 ms raise
     * clickCount to 4, and a fifth tap at 1200 ms opens the panel. A gap over 500 ms resets the
     * count without counting that tap, so the next tap starts a new run.
     */
    private void countTap(){
        switch (clickCount){
            case 0:
                clickTime=System.currentTimeMillis();
                clickCount++;
                break;
            case MAX_CLICK_COUNT://显示选项 open | close

                clickCount=0;
                // tv stays disabled while the panel is shown, until cancel or openDebug makes it
                // clickable again.
                tv.setClickable(false);
                debugChoose();
                break;
            default:
                if(System.currentTimeMillis()-clickTime>1000/2){
                    clickCount=0;
                }else{
                    clickCount++;
                    clickTime=System.currentTimeMillis();
                }

                break;
        }
    }
    private long clickTime;
    /** 设置点击事件*/
    private void setClickListeners(int ... ids){
        if(ids!=null&&ids.length>=1){
            for (int id:ids){
                findViewById(id).setOnClickListener(this);
            }
        }
    }

    /**
     * Holds the most recent dialog built by inputDialog; each call replaces it.
     */
    private AlertDialog inputDialog;
    /**
     * The new IM id is saved and displayed right after the restart prompt is shown, before the
     * user confirms the prompt.
     */
    private void changeImId(){
        EditText et=new EditText(this);
        et.setText(appConfig.getConfig("imid"));
        InputCommitListener listener=new InputCommitListener() {
            @Override
            public void commit() { restartApp("IM"+text(R.string.config_already_modify_app_will_exit));
                String imid=et.getText().toString();
                tv_imid.setText(imid);
                appConfig.setConfig("imid",imid);
            }
        };
        inputDialog(et,text(R.string.please_input)+" IMID",listener);
    }
    /**
     * As with the IM id, the ssl value is saved and displayed as soon as the restart prompt
     * appears.
     */
    private void changeSSL(){
        EditText et=new EditText(this);
        et.setText(appConfig.getConfig("ssl"));
        InputCommitListener listener=new InputCommitListener() {
            @Override
            public void commit() { restartApp("SSL"+text(R.string.config_already_modify_app_will_exit));
                String ssl=et.getText().toString();
                tv_ssl.setText(ssl);
                appConfig.setConfig("ssl",ssl);
            }
        };
        inputDialog(et,text(R.string.please_input)+" SSL",listener);
    }
    /**
     * Styles the given field, shows a non-cancelable dialog titled msg, and calls listener.commit
     * when confirm is pressed.
     */
    private void inputDialog(EditText et,String msg, final InputCommitListener listener){
        et.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
        et.setTextSize(20);
        et.setTextColor(Color.BLACK);
        et.setSelectAllOnFocus(true);
        et.setSingleLine();
        et.setBackgroundColor(Color.WHITE);
        inputDialog = new AlertDialog.Builder(this).setTitle(msg).setView(et).setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
            listener.commit();
            dialog.dismiss();
        } }).setNegativeButton(text(R.string.cancel), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss();} }).create();
        inputDialog.setCancelable(false);
        inputDialog.show();
        // After 100 ms a one-shot Timer toggles the soft keyboard for the new field, then cancels
        // itself so its thread ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() { @Override public void run() {
            InputMethodManager inputManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            timer.cancel();
        } }, 100 );
    }
    //关闭|开启IM模式
    private void setImMode(){
        // The switch image is flipped based on the value read before the change; then the inverted
        // value is saved and the restart prompt is shown.
        boolean isImOpen=appConfig.isOpenImMode();
        if(isImOpen){
            iv_imswitch.setImageDrawable(getResources().getDrawable(R.mipmap.turnoff));
        }else{
            iv_imswitch.setImageDrawable(getResources().getDrawable(R.mipmap.turnon));
        }
        appConfig.setIsOpenImMode(!isImOpen);
        restartApp("IM"+text(R.string.config_already_modify_app_will_exit));
    }
    /**
     *   重启app
     *
     */
    public void restartApp(String msg){
        // The view is inflated with the application context, and the dialog is built on the
        // activity SkipUtil reports as current; confirming finishes all activities and then resets
        // login if the user is logged in.
        View dv = LayoutInflater.from(MainApplication.getMainApp()).inflate(R.layout.alert_dialog, null, false);
        ((TextView) dv.findViewById(R.id.tv_msg)).setText(msg);
        new AlertDialog.Builder(SkipUtil.getCurrentActivity()).setView(dv).setCancelable(false).setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mainApp.finishAllActivity();
            logoutImAndSaveChange();
        } }).show();
    }
    /**
     * Resets login only when mainApp reports a logged-in state.
     */
    private void logoutImAndSaveChange(){
        if(mainApp.isLoginStatus()){
            mainApp.resetLoginStatus();
        }
    }
}
