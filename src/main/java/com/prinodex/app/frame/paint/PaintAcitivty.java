/*
 * Lets the user draw coloured strokes or paint a mosaic over a photo, then saves the result as a
 * PNG and hands it to the upload tool. Callers launch it through startActivity, which passes the
 * serialized ImageSendModel, the image path, the starting mode and the rotation as intent extras.
 * onCreate reads these in getIntentMsg before building views, because initPaint and initToolBar
 * depend on them. A tap on the paint view toggles the header and bottom toolbar, a drag hides
 * them, and a timer shows them again. Saving runs in order: loading dialog, location fix,
 * background file write, then upload with the dialog handed over.
 */
package com.prinodex.app.frame.paint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.paint.listener.PaintViewTouchListener;
import com.prinodex.app.frame.paint.model.PaintType;
import com.prinodex.app.frame.paint.util.GeometryHelper;
import com.prinodex.app.frame.paint.util.MosaicUtil;
import com.prinodex.app.frame.paint.view.ColorBarGroup;
import com.prinodex.app.frame.paint.view.PaintView;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.LocationUtil;
import com.prinodex.app.frame.util.StatusBarUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.UploadImageTool;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;
import com.prinodex.app.frame.web.upload.model.UploadImageModel;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 画图 界面
 * 提供 涂鸦 和 马赛克 功能
 * 保存时 导出修改的图片到 上传文件夹内 并上传
 */
public class PaintAcitivty extends BaseActivity implements View.OnClickListener {
    /**
     * 上次传递过来的 Camera Activity 的 Model 类
     */
    private ImageSendModel imageModel;
    /**
     * 涂鸦 View 的父容器 用于 计算图片大小
     */
    private LinearLayout pv_parent;
    /**
     * 顶部的Header容器
     */
    private View header;
    /**
     * 画笔工具条的 容器，底部的总容器
     */
    private View ll_tool;
    /**
     * 涂鸦工具条 容器
     */
    private LinearLayout ll_color;
    /**
     * 涂鸦功能 View
     */
    private PaintView pv;
    /**
     * 涂鸦功能栏 View
     */
    private View colorBar;
    /**
     * 马赛克功能栏 View
     */
    private View mosaicBar;
    /***
     * 颜色选中 管理类
     */
    private ColorBarGroup colorBarGroup;
    /**
     * 隐藏动画
     */
    private Animation hideAnimation;
    /**
     * 展示动画
     */
    private Animation showAnimation;
    /**
     * 加载对话框
     */
    private Dialog loadingDialog;
    /**
     * 上一步 按钮 颜色
     */
    private ImageView ivRepealColor;
    /**
     * 上一步 按钮 马赛克
     */
    private ImageView ivRepealMosaic;
    /**
     * seekbar 最大值
     */
    private int seekBarMax;
    /**
     * 马赛克
     */
    public static final int MOSAIC = 0x02;
    /**
     * 画笔
     */
    public static final int PAINT = 0x03;
    /**
     * 首先展示的是哪一个，马赛克？涂鸦？还是文字？
     */
    private int firstShowType;
    /**
     * 原图路径
     */
    private File imgFile;
    /**
     * 当前需要修改的新图文件路径
     */
    private String saveImgPath;
    /**
     * 需要上传的图片 Model
     */
    private UploadImageModel uploadModel;
    /**
     * 图片旋转的角度 用于重新展示的
     */
    private int photoDegree;

    /**
     * 启动画图界面
     */
    public static void startActivity(Activity activity, ImageSendModel model, String imagePath, String chooseType, int
            firstShowType, int photoDegree) {
        // The request code from the model is reused in getIntentMsg, which compares it with
        // ShowImageActivity.PAINT_UPLOAD to decide whether to upload at once, so model must not be
        // null.
        Intent intent = new Intent(activity, PaintAcitivty.class);
        // The model travels as JSON and is rebuilt with GsonUtils.jsonToEntity in getIntentMsg.
        intent.putExtra("ImageSendModel", GsonUtils.objToJson(model));
        intent.putExtra("chooseType", chooseType);
        intent.putExtra("imgPath", imagePath); //图片文件路径
        intent.putExtra("firstShowType", firstShowType);          //应该首先展示的是哪一个模块的
        intent.putExtra("photoDegree", photoDegree);          //原始图片的角度，需要旋转的才需要指出
        activity.startActivityForResult(intent, model.getRequestCode());
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().reloadInfo();   //重新加载APPConfig
        setContentView(R.layout.activity_paint);
        // getIntentMsg must run before initView: initPaint decodes imgFile and applies
        // photoDegree, and initPaint and initToolBar both branch on firstShowType.
        getIntentMsg();
        initView();
        StatusBarUtils.setColor(this, Color.BLACK);
        StatusBarUtils.setTextDark(this, false);
    }

    /**
     * 获取intent传值
     */
    private void getIntentMsg() {
        Intent intent = getIntent();

        // A fresh media id and file name are made once per screen, so saving twice writes the same
        // saveImgPath with the same media id.
        String mediaId = UUID.randomUUID().toString();
        String fileName = JavaScriptInterface.getImageFileName("IMG") + ".png";
        saveImgPath = FileUtil.getUploadFileDir() + File.separator + fileName;

        imageModel = GsonUtils.jsonToEntity(getIntent().getStringExtra("ImageSendModel"),
                ImageSendModel.class);
        // Immediate upload is set only when the request code equals PAINT_UPLOAD; any other code
        // gives setUploadNow(false).
        boolean upload = imageModel.getRequestCode() == ShowImageActivity.PAINT_UPLOAD;

        // This local shadows the field of the same name and is copied into it once it is filled.
        UploadImageModel uploadModel = new UploadImageModel();

        uploadModel.setActivity(this);
        uploadModel.setCallBackId(imageModel.getCallbackId());
        uploadModel.setSourceType(0);
        uploadModel.setUploadNow(upload);          //是否上传图片
        uploadModel.setType(imageModel.getType());
        uploadModel.setFilePath(saveImgPath);
        uploadModel.setMediaId(mediaId);
        uploadModel.setUploadUrl(imageModel.getUploadUrl());
        this.uploadModel = uploadModel;

        // The imgPath extra is required; if it is absent, new File(null) throws
        // NullPointerException.
        String imagePath = getIntent().getStringExtra("imgPath");
        imgFile = new File(imagePath);

        // A missing extra defaults to PAINT; any other value, MOSAIC included, selects mosaic mode
        // here and in initToolBar.
        firstShowType = getIntent().getIntExtra("firstShowType", PAINT);       //设置要首先展示的那个

        photoDegree = getIntent().getIntExtra("photoDegree", 0);

    }

    /**
     * 初始化顶部导航
     */
    private void initTitleBar() {
        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.rb_clear).setOnClickListener(this);
    }

    /**
     * 关于涂鸦的逻辑 初始化
     */
    private void initPaint() {
        pv_parent = findViewById(R.id.paint_parents);
        pv = findViewById(R.id.myPaints);
        pv.setPaintViewTouchListener(paintTouchListener);
        // The photo is decoded, turned by photoDegree (0 when the extra is absent) and resized
        // against pv_parent before it becomes the paint background.
        Bitmap bm = BitmapFactory.decodeFile(imgFile.getPath());  //原始图片
        //按角度矫正照片的方向
        bm = ImageUtil.rotateBitmap(photoDegree, bm);
        //重新设置 图片大小
        Bitmap newbm = GeometryHelper.compressionFiller(bm, pv_parent, getWindowManager());
        pv.setMosaicBackgroundResource(newbm);
        // The mosaic layer is made from the resized bitmap, not the original, so both layers given
        // to pv have the same size.
        Bitmap smallbm = MosaicUtil.getMosaic(newbm, 50);
        pv.setMosaicResource(smallbm);
        // The mode chosen here matches the radio button initToolBar checks, so view and toolbar
        // start in the same mode.
        if (firstShowType == PAINT)
            pv.setPaintType(PaintType.PAINT);
        else
            pv.setPaintType(PaintType.MOSAIC);
    }

    /**
     * 初始化VIEW
     */
    private void initView() {
        ll_tool = findViewById(R.id.ll_tool);
        header = findViewById(R.id.header);
        colorBar = findViewById(R.id.colorbar);
        mosaicBar = findViewById(R.id.mosaicbar);
        // This is only a default; initToolBar calls showChildBar again with the bar picked by
        // firstShowType.
        showChildBar(colorBar);

        // One show and one hide animation are shared by ll_tool and header and are started on both
        // at once.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.paint_tool_show);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.paint_tool_hide);

        initPaint();
        initTitleBar();
        initToolBar();
    }

    /**
     * 初始化底部 功能条
     *
     * @param childBar 需要展示 哪一个
     */
    private void showChildBar(View childBar) {
        // Views are compared by reference; null or any other view hides both bars, which is how
        // fontBarChecked clears them.
        if (colorBar == childBar) {
            colorBar.setVisibility(View.VISIBLE);
            mosaicBar.setVisibility(View.GONE);
        } else if (mosaicBar == childBar) {
            colorBar.setVisibility(View.GONE);
            mosaicBar.setVisibility(View.VISIBLE);
        } else {
            colorBar.setVisibility(View.GONE);
            mosaicBar.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化 底边工具栏
     */
    private void initToolBar() {
        initColorBar();
        initMosaicBar();
        RadioButton paint = findViewById(R.id.rb_paint);
        RadioButton mosaic = findViewById(R.id.rb_mosaic);
        View showBar;
        // These setChecked calls happen before the change listener is attached below, so they do
        // not call paintBarChecked or mosaicBarChecked; initPaint has already set the mode.
        if (firstShowType == PAINT) {   //首次进入的当前界面
            showBar = colorBar;
            paint.setChecked(true);
        } else {
            showBar = mosaicBar;
            mosaic.setChecked(true);
        }
        showChildBar(showBar);

        findViewById(R.id.right).setOnClickListener(this);
        RadioGroup radioGroup = findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rb_font only hides both bars and leaves pv in whatever mode it was in.
                int checkedID = group.getCheckedRadioButtonId();
                switch (checkedID) {
                    case R.id.rb_font:
                        fontBarChecked();
                        break;
                    case R.id.rb_mosaic:
                        mosaicBarChecked();
                        break;
                    case R.id.rb_paint:
                        paintBarChecked();
                        break;
                }
            }
        });
    }

    /**
     * 初始化马赛克
     */
    private void initMosaicBar() {
        ivRepealMosaic = findViewById(R.id.repeal_mosaic);
        ivRepealMosaic.setOnClickListener(this);
    }

    /**
     * 初始化 涂鸦
     */
    private void initColorBar() {
        ll_color = findViewById(R.id.ll_color);
        colorBarGroup = new ColorBarGroup(ll_color, this);

        RelativeLayout rl_red = findViewById(R.id.red);
        colorBarGroup.setItemChecked(rl_red);         //默认选择RED

        initSeekBar();
        ivRepealColor = findViewById(R.id.repeal_color);
        ivRepealColor.setOnClickListener(this);
    }

    /**
     * 初始化seekbar 默认进度为最大值的 1/6
     */
    private void initSeekBar() {
        SeekBar sb = findViewById(R.id.seekbar);
        sb.setOnSeekBarChangeListener(seekBarListener);
        seekBarMax = sb.getMax();
        // Example: with a max of 100, progress becomes (int) 16.66 = 16. onProgressChanged does
        // nothing and the width is set only in onStopTrackingTouch, so this start value does not
        // reach pv until the user moves the bar.
        sb.setProgress((int) (seekBarMax * (1f / 6)));
    }

    @Override
    public void onClick(View v) {
        // The four colour ids are handled here because colorBarGroup is given this activity when
        // it is built in initColorBar.
        switch (v.getId()) {
            case R.id.left:
                closeActivity();
                break;
            case R.id.btn_right:
            case R.id.right:
                saveAndSkip();
                break;
            case R.id.red:
            case R.id.yellow:
            case R.id.white:
            case R.id.black:
                changeColor(v);
                break;
            case R.id.repeal_color:
                repealPaint();          //颜色上一步还原
                break;
            case R.id.repeal_mosaic:
                repealMosaic();        //马赛克上一步还原
                break;
            case R.id.rb_clear:
                clearAll();
                break;
        }
    }

    /**
     * 清空所有的
     */
    private void clearAll() {
        pv.clear();
    }

    /**
     * 马赛克还原上一步
     */
    private void repealMosaic() {
        pv.repealMosaicOneStep();
    }

    /**
     * 涂鸦颜色的 上一步
     */
    private void repealPaint() {
        pv.repealPaintOneStep();
    }

    /**
     * 关闭当前界面
     */
    private void closeActivity() {
        finish();
    }

    /*涂鸦手势的返回值*/
    private PaintViewTouchListener paintTouchListener = new PaintViewTouchListener() {
        /**
         * 重写
         * @param event 手指触摸动作
         * @return 是否消费当前事件 true：消费 false:不消费
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Coordinates are cut to whole pixels; they are only used for the tap test on
            // ACTION_UP.
            int x = (int) event.getX();
            int y = (int) event.getY();

            int action = event.getAction();
            switch (action) {
                // Stopping the timer on touch down keeps a pending restore from showing the bars
                // in the middle of a new stroke.
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    stopTimer();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move hides both bars at once, without animation; later moves find
                    // them gone and do nothing.
                    if (ll_tool.getVisibility() == View.VISIBLE) {          //当移动完第一次后就要 去掉ll_tool
                        ll_tool.setVisibility(View.GONE);
                        header.setVisibility(View.GONE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Tap test: down at (100,100) and up at (102,103) gives dx 2 and dy 3, both
                    // under 4, so the bars toggle and the event is consumed. Up at (110,100) gives
                    // dx 10, a drag, so the restore timer starts and false is returned.
                    int dx = Math.abs(startX - x);
                    int dy = Math.abs(startY - y);
                    if (dx < 4 && dy < 4) {
                        if (ll_tool.getVisibility() == View.VISIBLE) {
                            hideToolAndHeader();
                        } else {
                            showToolAndHeader();
                        }
                        stopTimer();
                        return true;
                    } else {
                        startTimer();
                    }
                    break;
            }

            return false;
        }

        // Visibility is checked before posting the runnable, so a hide posted when the bars are
        // already gone does nothing.
        private void hideToolAndHeader() {
            if (ll_tool.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_tool.startAnimation(hideAnimation);
                        header.startAnimation(hideAnimation);
                        ll_tool.setVisibility(View.GONE);
                        header.setVisibility(View.GONE);
                    }
                });
            }
        }

        // Unlike hideToolAndHeader, visibility is checked inside the runnable, so a show reaching
        // the UI thread after the bars reappeared returns early.
        private void showToolAndHeader() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ll_tool.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    ll_tool.startAnimation(showAnimation);
                    header.startAnimation(showAnimation);
                    ll_tool.setVisibility(View.VISIBLE);
                    header.setVisibility(View.VISIBLE);
                }
            });
        }

        // Called from the timer thread, so it posts to the UI thread to clear any running
        // animation on both bars before they are shown again.
        private void clearAnimation() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_tool.clearAnimation();
                    header.clearAnimation();
                }
            });
        }

        // The touch-down point is kept between the DOWN and UP calls of this listener for the tap
        // test.
        private int startX, startY;// mDown

        private Timer mTimer;// 计时器
        private TimerTask mTimerTask;

        // Both references are nulled after cancel; the identity check in the task's run relies on
        // mTimerTask being cleared or replaced.
        private void stopTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }

        // Each drag end makes a new Timer whose thread runs the task. The first run starts 5 ms
        // after scheduling and sleeps 1000 ms, so the bars return about one second after the
        // finger lifts.
        private void startTimer() {
            mTimer = new Timer(); // 声明定时器
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A touch that stopped the timer while this run slept has the bars to itself.
                    if (mTimerTask != this) {
                        return;
                    }
                    // If a tap has already brought the bars back, the timer is just stopped so it
                    // does not repeat.
                    if (ll_tool.getVisibility() == View.VISIBLE) {
                        stopTimer();
                        return;
                    }
                    // clearAnimation and showToolAndHeader both post to the UI thread in this
                    // order, so leftover animation is cleared before the show animation starts.
                    clearAnimation();
                    showToolAndHeader();
                    stopTimer();
                }
            };
            // Arguments are the 5 ms initial delay and the 500 ms period; each run path shown
            // above either calls stopTimer or returns on a replaced task.
            mTimer.schedule(mTimerTask, 5L, 500);
        }

        @Override
        public void onRepealStepsChanged(int repealStep, PaintType type) {
            // A step count above zero shows the can_repeal icon and zero shows the plain repeal
            // icon; type picks which undo button changes.
            int resID = repealStep > 0 ? R.mipmap.can_repeal : R.mipmap.repeal; //能否撤销
            ImageView iv = null;
            switch (type) {
                case PAINT:
                    iv = ivRepealColor;
                    break;
                case MOSAIC:
                    iv = ivRepealMosaic;
                    break;
                default:
                    return; //啥也不做
            }
            // iv is always set here, because every PaintType other than PAINT or MOSAIC returns in
            // the default case.
            iv.setImageResource(resID);
        }
    };
    /*SeekBar返回值监听*/
    private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Brush width is the progress fraction times PaintView.MAX_PATH_WIDTH, truncated:
            // progress 50 of 100 gives half the maximum width. seekBarMax comes from initSeekBar.
            float fraction = (float) seekBar.getProgress() / seekBarMax;
            pv.setPaintBrushWidth((int) (fraction * PaintView.MAX_PATH_WIDTH));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * 以下是保存操作
     */
    private void saveAndSkip() {
        // The dialog is shown first because the save waits for a location fix. The fix is written
        // into imageModel before saving, so saveBitmapForUpload receives it.
        showSaveDialog();
        LocationUtil.getAMapLocation(new LocationUtil.LocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The location is written into imageModel on the callback before saving starts;
                // the save does not begin until this callback fires.
                JavaScriptInterfaceSupport.setLocationByGaode(aMapLocation, imageModel);
                saveByIO();
            }
        });
    }

    /**
     * 开始 IO 获取保存的BitMap
     */
    private void saveByIO() {
        // The bitmap scaling and file write run on an RxJava IO worker, off the UI thread.
        Schedulers.io().createWorker().schedule(new Action0() {
            @Override
            public void call() {
                try {
                    saveAsFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.toast(text(R.string.save_faile), Toast.LENGTH_LONG, Gravity.CENTER);
                    // Nothing is uploaded; the user stays here and can save again.
                    loadingDialog.dismiss();
                    return;
                }
                // The upload is started only after saveAsFile wrote the file.
                uploadWithLoadingDialog(1000);
            }
        });
    }

    /**
     * 把加载对话框交给上传任务，并上传图片
     */
    private void uploadWithLoadingDialog(long delayMillis) {
        // The loading dialog is handed to uploadModel so the upload task closes it on the success
        // path; this activity dismisses it only when saving fails.
        uploadModel.setDialog(loadingDialog);
        UploadImageTool.uploadPhoto(uploadModel);
    }

    /**
     * 图片转化并保存成File
     */
    private void saveAsFile() throws Exception {
        // The painted bitmap from pv is scaled with ImageUtil.imageZoom before it is written to
        // saveImgPath with the location-bearing imageModel.
        Bitmap picBitmap = ImageUtil.imageZoom(pv.getPaintBitmap(), 200);
        try {
            ImageUtil.saveBitmapForUpload(picBitmap, new File(saveImgPath), imageModel);
            picBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing lets saveByIO show the failure toast, dismiss the dialog and skip the
            // upload.
            throw e;
        }
    }

    /**
     * 展示保存对话框
     */
    private void showSaveDialog() {
        // The dialog is built once and reused on later saves; its width is set after every show.
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.getLoadingDialog(this, text(R.string.loading_point));
        }
        loadingDialog.show();
        DialogUtil.setDialogWidth(loadingDialog, 270);
    }

    //========功能栏切换的逻辑====
    private void fontBarChecked() {
        showChildBar(null);
    }

    private void mosaicBarChecked() {
        showChildBar(mosaicBar);
        pv.setPaintType(PaintType.MOSAIC);
    }

    private void paintBarChecked() {
        showChildBar(colorBar);
        pv.setPaintType(PaintType.PAINT);
    }

    // ===============颜色栏变化==
    private void changeColor(View v) {
        // The colour items must be RelativeLayouts, like rl_red in initColorBar, or this cast
        // throws ClassCastException.
        colorBarGroup.setItemChecked((RelativeLayout) v);
        // Only the four colour ids reach this method from onClick, so resultColor is always
        // replaced; e.g. tapping yellow sets Color.YELLOW on pv.
        int resultColor = 0;
        switch (v.getId()) {
            case R.id.red:
                resultColor = Color.RED;
                break;
            case R.id.yellow:
                resultColor = Color.YELLOW;
                break;
            case R.id.white:
                resultColor = Color.WHITE;
                break;
            case R.id.black:
                resultColor = Color.BLACK;
                break;
        }
        pv.setColor(resultColor);
    }
}
