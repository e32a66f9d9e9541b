// Stand-in for the BGA QR code library (a camera scanning view, not rebuilt). The camera is a device: this view keeps
// the camera, spotting, scan-box and flashlight state its calls set, and reports to the delegate when no camera can
// be opened. No preview frames exist, so no scan result is produced.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

public abstract class QRCodeView extends View {
    protected Delegate mDelegate;
    protected boolean mCameraOpen;
    protected boolean mSpotting;
    protected boolean mRectShown;
    protected boolean mFlashlightOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Opens the back camera's preview (no spotting yet); the delegate hears of it when the device has no camera. */
    public void startCamera() {
        if (mCameraOpen) {
            return;
        }
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        mCameraOpen = true;
    }

    /** Closes the preview, stops spotting and hides the scan box. */
    public void stopCamera() {
        mSpotting = false;
        mRectShown = false;
        mFlashlightOn = false;
        mCameraOpen = false;
    }

    public void startSpot() {
        mSpotting = true;
    }

    public void startSpotAndShowRect() {
        mRectShown = true;
        startSpot();
    }

    /** The flashlight can only be lit while the camera is open. */
    public void openFlashlight() {
        mFlashlightOn = mCameraOpen;
    }

    public void closeFlashlight() {
        mFlashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
