/*
 * Full-screen photo capture screen: it reads the target file path from the starting intent, sizes
 * the camera preview to a 3:4 box, and restores the saved flash mode before binding the camera to
 * the activity lifecycle. Tapping the shutter shows a loading dialog and hands the path and this
 * activity to CameraManager. CameraManager writes the photo to that path and calls back
 * onImageSaved or onError on the main thread. Success returns RESULT_OK and closes the screen,
 * while failure dismisses the dialog, shows a toast and keeps the screen open for another try.
 * Flash choices from the popup menu are saved as FLASH_MODE, so the next launch starts in the same
 * mode.
 */
package com.prinodex.app.frame.camerax;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.CameraView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.camerax.camera.CameraManager;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.ToastUtil;

public class CameraXActivity extends AppCompatActivity implements View.OnClickListener, ImageCapture.OnImageSavedCallback{

    public static final String MODE = "camerax";

    private ImageView takePicture;//拍摄
    private ImageView toggleCamera;//镜头切换
    private ImageView flashMode;    //闪光灯模式
    private ImageView close;        //关闭窗口

    private CameraView cameraView;  //相机界面

    private PopupMenu flashModeMenu;//选择闪光模式弹窗

    /**
     * Destination of the captured photo, taken from the "tempPhotoPath" extra; the result intent
     * carries no data, so the caller finds the photo at this path after RESULT_OK.
     */
    private String filePath;

    private Dialog dialog;

    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppConfig.getInstance().reloadInfo();

        setContentView(R.layout.activity_camerax);

        filePath = getIntent().getStringExtra("tempPhotoPath");

        initView();
        setCameraViewLayoutParam();
        initFlashModeMenu();

        // On API levels below 23 the camera is not bound here, so this activity does not start the
        // preview.
        if (Build.VERSION.SDK_INT >= 23) {
            //连接生命周期，初始化相机
            bindToLifecycle();
        }

    }


    //宽高比 3:4
    private void setCameraViewLayoutParam() {
        // The MATCH_PARENT values are replaced by the explicit width and height set just below.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.width = getPoint().x;
        // Height comes from the screen width with integer division before multiplying: width 1080
        // gives 1080/3*4 = 1440, and width 1081 gives the same 1440.
        param.height = getPoint().x / 3 * 4;
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraView.setLayoutParams(param);
    }


    private Point getPoint(){
        Display display = getWindowManager().getDefaultDisplay();
        Point out = new Point();
        display.getSize(out);
        return out;
    }

    //配置CameraX
    private void bindToLifecycle() {
        cameraView.bindToLifecycle(this);
    }

    private void initView() {
        cameraView = findViewById(R.id.camera_view);
        takePicture = findViewById(R.id.take_picture);
        toggleCamera = findViewById(R.id.toggle_camera);
        flashMode = findViewById(R.id.flashMode);
        close = findViewById(R.id.close);
        takePicture.setOnClickListener( this);
        toggleCamera.setOnClickListener( this);
        flashMode.setOnClickListener( this);
        close.setOnClickListener( this);
        // The stored code goes unchanged to setFlash below, so it must use the menu handler's
        // numbering of 0 = auto, 1 = on and 2 = off; any other value keeps the layout's icon but
        // still reaches setFlash.
        int modeCode = AppConfig.getInstance().getIntValue("FLASH_MODE",0);
        switch (modeCode) {
            case 0: flashMode.setImageResource(R.drawable.ic_flash_auto); break;
            case 1: {
                flashMode.setImageResource(R.drawable.ic_flash_on);
                break;
            }
            case 2: {
                flashMode.setImageResource(R.drawable.ic_flash_off);
            }
        }
        cameraView.setFlash(modeCode);
        // Torch state is not saved, so each launch starts with the torch off.
        cameraView.enableTorch(false);
    }

    @Override
    public void onClick( View view) {
        switch (view.getId()){
            case R.id.take_picture :
                //正在拍摄时，loading弹窗
                DialogUtil.getFileLoading(this,R.string.loading_point,false).show();
                // getInstance stores filePath in CameraManager's shared static field, so the path
                // is set on the same call that starts the capture.
                CameraManager.getInstance(filePath).takePicture( cameraView, this);
                break;

            case  R.id.toggle_camera:
                cameraView.toggleCamera();
                // Each press animates from 0 to 180 degrees again, so every toggle is a fresh half
                // turn rather than an accumulated rotation.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat( toggleCamera,"Rotation",0,180);
                objectAnimator.setDuration(300);
                objectAnimator.start();
                break;

            case R.id.close: this.finish(); break;

            case R.id.flashMode: flashModeMenu.show(); break;
        }
    }

    private void initFlashModeMenu() {
        flashModeMenu = new PopupMenu( this,flashMode);
        flashModeMenu.getMenuInflater().inflate(R.menu.flash_mode, flashModeMenu.getMenu());
        // Each flash choice turns the torch off, applies the mode and saves it as a string. The
        // torch item only switches the torch on and saves nothing, so the previously saved mode
        // comes back on the next launch.
        flashModeMenu.setOnMenuItemClickListener( menuItem -> {
            switch (menuItem.getItemId()){
                case R.id.flash_auto : {
                    flashMode.setImageResource(R.drawable.ic_flash_auto);
                    cameraView.setFlash(0);
                    cameraView.enableTorch(false);
                    AppConfig.getInstance().saveValue("FLASH_MODE","0");
                    break;
                }
                case R.id.flash_on : {
                    flashMode.setImageResource(R.drawable.ic_flash_on);
                    cameraView.setFlash(1);
                    cameraView.enableTorch(false);
                    AppConfig.getInstance().saveValue("FLASH_MODE","1");
                    break;
                }
                case R.id.flash_off : {
                    flashMode.setImageResource(R.drawable.ic_flash_off);
                    cameraView.setFlash(2);
                    cameraView.enableTorch(false);
                    AppConfig.getInstance().saveValue("FLASH_MODE","2");
                    break;
                }
                case R.id.flash_torch_on : {
                    flashMode.setImageResource(R.drawable.ic_flash_on);
                    cameraView.enableTorch(true);
                    break;
                }
            }
            // Returning true marks the click as handled for every item, including ids not matched
            // above.
            return true;
        });
    }


    private void dismissDialog(){
        // The loading dialog is held by DialogUtil, not by this activity. Clearing that reference
        // after dismissal means a second callback finds null and does nothing.
        Dialog dialog = DialogUtil.getFileLoading();
        if (dialog != null) {
            dialog.dismiss();
            DialogUtil.setFileLoadingDialog(null);
        }
    }
    @Override
    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
        //拍摄完成，消除loading弹窗
        dismissDialog();
        Intent intent = new Intent();
        setResult(RESULT_OK,intent);
        this.finish();
    }

    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        //拍摄中出现异常，消除loading弹窗
        dismissDialog();
        ToastUtil.toastLong(R.string.error_camera);
    }

}
