// Stand-in for the BGA QR code library (a camera scanning view, not rebuilt): the zxing-backed scanning view.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class ZXingView extends QRCodeView {
    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeToScanBarcodeStyle() {
    }

    public void changeToScanQRCodeStyle() {
    }

    public void setType(BarcodeType barcodeType, Map<DecodeHintType, Object> hintMap) {
    }
}
