/*
 * Lets the user pick one image from the camera or the gallery and shows it scaled and rotated.
 * From there the image goes one of two ways: to PaintAcitivty for painting or mosaic, or saved as
 * a PNG with location data and handed to UploadImageTool. startActivity puts the ImageSendModel as
 * JSON and the choose-type string into the intent, and onCreate reads them back in initValue
 * before opening the chooser dialog. Picker and camera results arrive in onActivityResult, which
 * decodes the file through getBitmapFromPic into bm, the bitmap shared by the paint, save and
 * destroy paths. A result from the paint screen is passed on to this screen's caller with
 * saveImagePath, and the screen finishes.
 */
package com.prinodex.app.frame.paint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.camerax.CameraXActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.paint.model.ChooseType;
import com.prinodex.app.frame.paint.util.GeometryHelper;
import com.prinodex.app.frame.paint.view.ShowImageView;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.LocationUtil;
import com.prinodex.app.frame.util.StatusBarUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.UploadImageTool;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;
import com.prinodex.app.frame.web.upload.model.UploadImageModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Scheduler.Worker;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ShowImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The caller gets its result under imageModel's request code, and initValue compares that same
     * code to decide isUpload, so the model must carry the code before this call.
     */
    public static void startActivity(Activity context, ImageSendModel imageModel, String chooseTypeStr) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("ImageSendModel", GsonUtils.objToJson(imageModel));
        intent.putExtra("chooseType", chooseTypeStr);
        context.startActivityForResult(intent, imageModel.getRequestCode());
    }

    private static final String TAG = "ShowImageActivity";
    private static final int PHOTO_PICKED_WITH_DATA = 170;
    /**
     * Both camera routes, the system capture intent and CameraXActivity, report back under this
     * one code.
     */
    private static final int CAMERA_WITH_DATA = 187;
    /**
     * PAINT and PAINT_UPLOAD are the request codes for the paint screen; skipToPaint picks one by
     * isUpload, and onActivityResult handles both the same way.
     */
    public static final int PAINT = 204;
    public static final int PAINT_UPLOAD = 3275;
    private static final int CAMERA_CHOOSE = 3002;
    /**
     * Bitmap on screen. It stays null until a decode succeeds, and the cancel button, paint, save
     * and onDestroy all test it.
     */
    private Bitmap bm;
    private AlertDialog mDialog;
    /**
     * Path the camera writes to; it becomes photoPath only when a CAMERA_WITH_DATA result arrives.
     */
    private String tempPhotoPath;
    private File mCurrentPhotoFile;
    /**
     * Path of the last chosen image, passed to the paint screen; for camera photos it is the temp
     * file.
     */
    private String photoPath;
    private boolean isCamera;//是否是通过拍照得到的数据
    private ShowImageView pictureShow;
    private LinearLayout content_layout;
    int width = 0;
    /**
     * Rotation read in getBitmapFromPic as a side effect and passed on to the paint screen with
     * the path.
     */
    private int photoDegree;
    private ImageSendModel imageModel;
    private boolean isUpload;
    private String chooseTypeStr;
    private ChooseType chooseType;
    /**
     * Fixed once in initValue, so every save made from the same screen writes to the same file.
     */
    private String saveImagePath;
    private UploadImageModel uploadModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showimg);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);//屏幕宽度
        width = dm.widthPixels;
        pictureShow = findViewById(R.id.iv);

        // Lets the view report a bitmap it cannot draw, which sends the user back to the chooser.
        pictureShow.setErrorListener(imageErrorListener);
        content_layout = findViewById(R.id.paint_parents);
        findViewById(R.id.rb_paint).setOnClickListener(this);
        findViewById(R.id.rb_mosaic).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setOnClickListener(this);
        findViewById(R.id.rb_save).setOnClickListener(this);
        // initValue must run before showDialog, because the dialog switches on chooseType, which
        // is set there.
        initValue();
        showDialog();
        StatusBarUtils.setColor(this, Color.BLACK);
        StatusBarUtils.setTextDark(ShowImageActivity.this, false);

    }

    private void initValue() {
        // A new random media id for each opening of the screen, handed to the upload model.
        String mediaId = UUID.randomUUID().toString();// 设置资源ID
        String imgName = JavaScriptInterface.getImageFileName("IMG");
        imgName = imgName + ".png";
        // The saved image is always PNG in the upload directory, whatever the source format.
        saveImagePath = FileUtil.getUploadFileDir() + File.separator + imgName;
        Intent intent = getIntent();
        imageModel = GsonUtils.jsonToEntity(intent.getStringExtra("ImageSendModel"), ImageSendModel.class);
        chooseTypeStr = intent.getStringExtra("chooseType");
        chooseType = ChooseType.parseStr(chooseTypeStr);
        // Upload happens right away only when the caller used REQUEST_CODE_CAMERA_AND_UPLOAD;
        // otherwise the model is still filled but uploadNow is false.
        isUpload = imageModel.getRequestCode() == JSCommand.REQUEST_CODE_CAMERA_AND_UPLOAD;
        uploadModel = new UploadImageModel();
        uploadModel.setActivity(ShowImageActivity.this);
        uploadModel.setCallBackId(imageModel.getCallbackId());
        uploadModel.setSourceType(0);
        uploadModel.setUploadNow(isUpload);
        uploadModel.setUploadUrl(imageModel.getUploadUrl());
        uploadModel.setType(imageModel.getType());
        uploadModel.setFilePath(saveImagePath);
        uploadModel.setMediaId(mediaId);
    }

    /**
     * The callback may come from off the UI thread, so the toast and the dialog are posted to it.
     */
    private ShowImageView.ImageErrorDrawListener imageErrorListener = new ShowImageView.ImageErrorDrawListener() {
        @Override
        public void onDrawError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toast(text(R.string.img_invalid_choose_again), Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                    showDialog();
                }
            });
        }
    };

    /**
     * 拍照
     */
    private void getPictureFromCamera() {
        // The default for PROP_CAMERA is CameraXActivity.MODE, so CameraX is used unless the
        // config holds a different value; only then is the system capture intent sent.
        if (!CameraXActivity.MODE.equals(appConfig.getValue("PROP_CAMERA", CameraXActivity.MODE))) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The fixed name means each system-camera shot overwrites the last one; the file is
            // created ahead of time, and an IOException is only printed.
            mCurrentPhotoFile = new File(FileUtil.getPhotoFileDir(), "temp.jpg");
            tempPhotoPath = mCurrentPhotoFile.getPath();//得到照片路径
            if (!mCurrentPhotoFile.exists()) {
                try {
                    FileUtil.initFolder();
                    mCurrentPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The capture app writes into the file through a URI from FileUtil.getUriForFile
            // rather than a raw path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileUtil.getUriForFile(mainApp, mCurrentPhotoFile));
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Intent intent = new Intent(this, CameraXActivity.class);
            // The CameraX route gets a timestamp-prefixed name, so its shots do not overwrite each
            // other; CameraXActivity learns the path from the tempPhotoPath extra.
            String fileName = dateFormat.format(System.currentTimeMillis()) + "temp.jpg";
            mCurrentPhotoFile = new File(FileUtil.getPhotoFileDir(), fileName);
            tempPhotoPath = mCurrentPhotoFile.getPath();
            intent.putExtra("tempPhotoPath", tempPhotoPath);
            startActivityForResult(intent, CAMERA_WITH_DATA);
        }

    }

    /**
     * 从相册得到图片
     */
    private void getPictureFromPhoto() {
        String language = textTool.getLanguage();
        int lang = 0;
        if (TextTool.EN.equals(language)) {
            lang = 2;
        }
        // Single image, no camera tile, compression on; onActivityResult later reads the
        // compressed path of the first item.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(false)
                .selectionMode(1)
                .isGif(false)
                .setLanguage(lang)
                .isCompress(true)
                .synOrAsy(true)
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * Dialog views cached on first build so later showDialog calls can switch between the chooser
     * panel and the loading panel.
     */
    private TextView dialog_loading_tv_msg;
    private View dialog_ll, dialog_loading;

    public void showDialog() {
        showDialog(false, null);
    }

    /**
     * The dialog is built once, lazily, and reused. On the first build the loading panel is
     * applied only when asked for, and the layout defaults are kept otherwise; later calls switch
     * dialog_ll and dialog_loading either way. It is not cancelable, so the user must choose an
     * option or press cancel.
     */
    public void showDialog(boolean showLoading, String msg) {
        if (mDialog == null) {
            View view = this.getLayoutInflater().inflate(
                    R.layout.dialog_choose,
                    (ViewGroup) findViewById(R.id.ll_choose));
            AlertDialog.Builder builder = new AlertDialog.Builder(ShowImageActivity.this);
            builder.setView(view);
            dialog_ll = view.findViewById(R.id.ll);
            dialog_loading = view.findViewById(R.id.loading);
            dialog_loading_tv_msg = view.findViewById(R.id.tv_msg);
            if (showLoading) {
                dialog_ll.setVisibility(View.GONE);
                dialog_loading.setVisibility(View.VISIBLE);
                dialog_loading_tv_msg.setText(msg);
            }

            TextView camera = view.findViewById(R.id.tv_1);
            TextView photo = view.findViewById(R.id.tv_2);
            TextView cancel = view.findViewById(R.id.tv_cancel);
            // CAMERA hides the album option and ALBUM hides the camera option; any other value
            // shows both.
            switch (chooseType) {
                case CAMERA:
                    photo.setVisibility(View.GONE);
                    break;
                case ALBUM:
                    camera.setVisibility(View.GONE);
                    break;
            }
            camera.setText(R.string.take_photo);
            photo.setText(text(R.string.album));
            camera.setOnClickListener(v -> {
                getPictureFromCamera();
                mDialog.dismiss();
            });
            photo.setOnClickListener(v -> {
                getPictureFromPhoto();
                mDialog.dismiss();
            });
            cancel.setOnClickListener(v -> {
                // Cancel closes the whole screen only while no image has been loaded; with an
                // image it just returns to it.
                if (null == bm) finish();
                mDialog.dismiss();
            });
            mDialog = builder.create();
            mDialog.setCancelable(false);
            mDialog.show();
        } else {
            if (showLoading) {
                dialog_ll.setVisibility(View.GONE);
                dialog_loading.setVisibility(View.VISIBLE);
                dialog_loading_tv_msg.setText(msg);
            } else {
                dialog_ll.setVisibility(View.VISIBLE);
                dialog_loading.setVisibility(View.GONE);
            }
            mDialog.show();
        }
        // The width is applied on every call, not only when the dialog is built.
        DialogUtil.setDialogWidth(mDialog, 250);
    }

    @Override
    public void onClick(View v) {
        // PaintAcitivty.PAINT or PaintAcitivty.MOSAIC; 0 means the click needs no paint screen. The
        // value is passed to the paint screen as its type.
        int paintType = 0;
        // Back finishes without a result, and the right button reopens the chooser to replace the
        // image.
        switch (v.getId()) {
            case R.id.left:
                finish();
                return;
            case R.id.btn_right:
            case R.id.right:
                showDialog();
                return;
            case R.id.rb_paint:
                paintType = PaintAcitivty.PAINT;
                break;
            case R.id.rb_mosaic:
                paintType = PaintAcitivty.MOSAIC;
                break;
            case R.id.rb_save:
                saveFile();
                return;
            default:
                break;
        }

        // When there is no image, or the click maps to no paint type, a toast shows and the
        // chooser opens again.
        if (bm != null && paintType > 0) {
            // The bitmap stays shown, since the paint screen may come back here. Camera photos are
            // passed to the paint screen by path, so the bitmap is written to photoPath on an IO
            // worker only when the file is missing. skipToPaint then runs on that worker thread.
            if (isCamera) {
                final int type = paintType;
                Worker worker = Schedulers.io().createWorker();
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        File file = new File(photoPath);
                        if (!file.exists()) {
                            ImageUtil.saveBitmap(bm, photoPath);
                        }
                        skipToPaint(type);
                    }
                });
            } else {
                // Gallery images already exist on disk as the compressed file, so the paint screen
                // opens straight away.
                skipToPaint(paintType);
            }

        } else {
            ToastUtil.toastLong(R.string.img_invalid_choose_again);
            showDialog();
        }
    }

    /**
     * Rewrites the request code on the shared imageModel, so the paint screen's result comes back
     * to the PAINT or PAINT_UPLOAD case of onActivityResult.
     */
    private void skipToPaint(int type) {
        if (isUpload)
            imageModel.setRequestCode(PAINT_UPLOAD);
        else
            imageModel.setRequestCode(PAINT);
        PaintAcitivty.startActivity(ShowImageActivity.this, imageModel, photoPath, chooseTypeStr, type, photoDegree);
    }

    /**
     * The save button's listener is removed so repeated taps cannot start a second save; only the
     * failure path in saveImgToSD puts it back.
     */
    private void saveFile() {
        if (bm == null) {
            ToastUtil.toastLong(R.string.img_invalid_choose_again);
            showDialog();
        } else {
            showDialog(true, text(R.string.loading_point));
            findViewById(R.id.rb_save).setOnClickListener(null);
            // 经纬度
            LocationUtil.getAMapLocation(new LocationUtil.LocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // The location must be copied into imageModel before saveImgToSD runs, because
                    // saveBitmapForUpload receives the same imageModel.
                    JavaScriptInterfaceSupport.setLocationByGaode(aMapLocation, imageModel);
                    saveImgToSD();
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            showDialog();
            return;
        }

        switch (requestCode) {
            case PictureConfig.CHOOSE_REQUEST:
                isCamera = false;
                if (data != null) {
                    List<LocalMedia> mediaList = PictureSelector.obtainMultipleResult(data);
                    Log.e(TAG, GsonUtils.objToJson(mediaList));
                    // Only the first item is read, which matches the single-selection picker.
                    photoPath = mediaList.get(0).getCompressPath();
                }
                break;
            case CAMERA_WITH_DATA:
                // tempPhotoPath was set by getPictureFromCamera before the camera started.
                photoPath = tempPhotoPath;
                isCamera = true;
                break;
            case PAINT:
            case PAINT_UPLOAD:
                if (data == null) {
                    finish();
                    return;
                }
                // The paint screen's return_json goes back to the caller with the upload model's
                // callback id under the key callackId and the PNG path, and this screen then
                // closes.
                String json = data.getStringExtra("return_json");
                Intent recIntent = new Intent();
                recIntent.putExtra("callackId", uploadModel.getCallBackId());
                recIntent.putExtra("return_json", json);
                recIntent.putExtra("saveImagePath", saveImagePath);
                setResult(RESULT_OK, recIntent);
                finish();
                return;
            default:
                // An unknown request code clears the path, so the empty check below reopens the
                // chooser.
                isCamera = false;
                photoPath = null;

                break;
        }
        if (TextUtils.isEmpty(photoPath)) {
            showDialog();
            return;
        }

        // Camera photos are decoded on the main thread. Gallery images are decoded on a new thread
        // while the loading panel shows, and the result is delivered on the main thread; a failure
        // shows a toast and reopens the chooser.
        if (isCamera) {
            bm = getBitmapFromPic(photoPath);
            pictureShow.setImageBitmap(bm);
        } else {
            showDialog(true, text(R.string.loading_point));
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // The single emitted value only triggers the map step, which does the
                    // decoding.
                    subscriber.onNext("1");
                    subscriber.onCompleted();
                }
            }).map(new Func1<String, Bitmap>() {
                @Override
                public Bitmap call(String s) {
                    return getBitmapFromPic(photoPath);
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onCompleted() {
                            if (mDialog != null)
                                mDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (mDialog != null)
                                mDialog.dismiss();
                            ToastUtil.toast(text(R.string.img_invalid_choose_again), Toast.LENGTH_SHORT,
                                    Gravity.CENTER);
                            showDialog();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            if (mDialog != null){
                                mDialog.dismiss();
                            }
                            // bm changes only when decoding succeeds, so a failure keeps the
                            // previous image.
                            bm = bitmap;
                            pictureShow.setImageBitmap(bitmap);
                        }
                    });
        }

    }

    /**
     * Decodes the file, shrinks it with imageZoom, reads the file's rotation into photoDegree, and
     * fits it to content_layout. Rotation comes last, so it acts on the fitted bitmap; the field
     * write means every decode changes the degree the paint screen will get.
     */
    public Bitmap getBitmapFromPic(String photoPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);// 取到相应路径的图像
        bitmap = ImageUtil.imageZoom(bitmap, 200.0);
        photoDegree = ImageUtil.readPictureDegree(photoPath);
        // 压缩填充bitmap
        bitmap = GeometryHelper.compressionFiller(bitmap, content_layout, getWindowManager());
        return ImageUtil.rotateBitmap(photoDegree, bitmap);
    }

    private void saveImgToSD() {
        // Saving runs on an IO worker. A failed save uploads nothing: it is toasted, the loading
        // panel closes and save can be tapped again.
        Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    // imageModel already holds the location set in saveFile's callback, and
                    // saveBitmapForUpload receives it with the bitmap.
                    ImageUtil.saveBitmapForUpload(bm, new File(saveImagePath), imageModel);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The dialog and the button belong to the UI, so the failure handling is
                    // posted to the UI thread.
                    runOnUiThread(() -> {
                        mDialog.dismiss();
                        findViewById(R.id.rb_save).setOnClickListener(ShowImageActivity.this);
                        ToastUtil.toastLong(R.string.save_faile);
                    });
                    return;
                }
                // Upload runs on the same IO worker, only after the file at saveImagePath has been
                // written.
                uploadWithLoadingDialog(1L);
            }
        });
    }

    /**
     * The upload model carries mDialog, which still shows the loading panel.
     */
    private void uploadWithLoadingDialog(long delay) {
        uploadModel.setDialog(mDialog);
        // uploadModel was filled in initValue and already points at saveImagePath, the file just
        // written.
        UploadImageTool.uploadPhoto(uploadModel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The image view shows the bitmap until the screen goes, so it is recycled only here.
        if (bm != null) {
            bm.recycle();
        }
    }
}
