/*
 * Lets the user pick an installed launcher app and stores it under a key chosen by the caller. The
 * list is scanned on a background thread and handed to the adapter on the main thread, and tapping
 * an item opens a confirmation dialog. On confirm, a settings caller just gets RESULT_OK, while
 * other callers have the app opened immediately. In both cases the package and activity class are
 * saved and the screen closes, except when opening fails, where only a toast is shown and nothing
 * is saved.
 */
package com.prinodex.app.frame.choose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseAppActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final int REQUEST_CHOOSE_APP = 123;

    private ListView lv_app_list;
    /**
     * Created during construction on the main thread, so posts from the scan thread run where the
     * adapter and views may be touched.
     */
    public Handler mHandler = new Handler();
    private View progress;

    /**
     * Used as the settings key for the chosen package, with "_CLASS" appended for the activity
     * class.
     */
    private String appType;

    private AppAdapter mAppAdapter;

    private boolean isFromSetting;

    /**
     * From settings, the screen is started for a result with request code REQUEST_CHOOSE_APP and the choice is
     * only saved. Otherwise the chosen app is opened right away.
     */
    public static void startActivity(Activity activity, String type, boolean isFromSetting){
        Intent intent = new Intent(activity,ChooseAppActivity.class);
        intent.putExtra("appType",type);
        intent.putExtra("isFromSetting",isFromSetting);
        if(isFromSetting){
            activity.startActivityForResult(intent,REQUEST_CHOOSE_APP);
        }else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_app);

        getInfoFromIntent();

        progress = findViewById(R.id.progressbar);
        lv_app_list = findViewById(R.id.lv_app_list);
        // The adapter starts with an empty list, and the progress view stays visible until setData
        // runs.
        mAppAdapter = new AppAdapter();
        lv_app_list.setAdapter(mAppAdapter);
        lv_app_list.setOnItemClickListener(this);
        initAppList();
    }

    private void getInfoFromIntent(){
        Intent intent = getIntent();
        appType = intent.getStringExtra("appType");
        isFromSetting = intent.getBooleanExtra("isFromSetting",false);
    }

    private void initAppList(){
        // The scan, including every label and icon load, runs off the main thread; only the
        // finished list is posted back through mHandler.
        final Thread scanThread = new Thread() {
            @Override

            public void run() {
                super.run();

                final List<AppInfo> appInfos = ApkTool.scanLocalInstallAppList(getPackageManager());
                mHandler.post(new Runnable() {
                    //把线程要做的事放到run()中
                    @Override

                    public void run() {

                        mAppAdapter.setData(appInfos);
                    }

                });

            }

        };

        scanThread.start();// 启动线程

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index straight into the adapter's list, the same list getView renders.
        AppInfo appInfo = mAppAdapter.appInfos.get(position);
        showDialog(appInfo);
    }
    //显示确认弹窗
    private void showDialog(AppInfo appInfo){
        final String packageName = appInfo.getPackageName();
        final String appName = appInfo.getAppName();
        //"选中该应用： "+ appName +" ? "
        String text = TextTool.getInstance().getText(R.string.choose_this_app)+" \""+appName+"\" ?";
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(text)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // From settings the app is not launched; only the result and the saved
                        // values report the choice.
                        if(isFromSetting){
                            //如果为选择设置界面启动，给回调界面应用成功结果，不自动打开
                            setResult(Activity.RESULT_OK);
                        }else if(!openApp(appInfo)){
                            //打开应用失败，toast提示失败
                            ToastUtil.toastLong(R.string.openfiled_choose);
                            // Returning here skips saving, so a failed open leaves the previous
                            // choice in place and the screen open.
                            return;
                        }
                        appConfig.saveValue(appType,packageName);
                        appConfig.saveValue(appType+"_CLASS",appInfo.getClassName());
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, ( dialog, which) -> dialog.dismiss())
                .create();
        // Back presses and outside taps cannot close the dialog; only its two buttons can.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    private boolean openApp(AppInfo appInfo){
        return SkipUtil.openApp(this,appInfo.getPackageName(), appInfo.getClassName());

    }

    class AppAdapter extends BaseAdapter{

        List<AppInfo> appInfos = new ArrayList<AppInfo>();
        public void setData(List<AppInfo> appInfos){
            // The list reference is replaced, not copied. A null list makes getCount report 0.
            this.appInfos = appInfos;
            progress.setVisibility(View.GONE);
            lv_app_list.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }
        public List<AppInfo> getData(){
            return appInfos;
        }


        @Override
        public int getCount() {
            // Null and empty lists both give 0 rows.
            int count = 0;
            if(appInfos!=null&&appInfos.size()>0){
                count = appInfos.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object o = null;
            if(appInfos!=null&&appInfos.size()>0){
                o = appInfos.get(position);
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            AppInfo appInfo = appInfos.get(position);
            // Rows are recycled: a new view and holder are built only when none is passed in;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflating with a null parent means the root's layout_ attributes from the item
                // XML are not applied.
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.item_app_info, null);
                viewHolder.iv_app_icon = convertView.findViewById(R.id.iv_app_icon);
                viewHolder.tx_app_name = convertView.findViewById(R.id.tv_app_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.iv_app_icon.setImageDrawable(appInfo.getImage());
            viewHolder.tx_app_name.setText(appInfo.getAppName());


            return convertView;
        }

        class ViewHolder {
            private ImageView iv_app_icon;
            private TextView tx_app_name;
        }
    }

}
