// Stand-in for the BGA QR code library (a camera scanning view, not rebuilt): the zxing-backed scanning view, which
// keeps the scan style and the code type its calls choose.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class ZXingView extends QRCodeView {
    private boolean mBarcodeStyle;
    private BarcodeType mBarcodeType = BarcodeType.TWO_DIMENSION;
    private Map<DecodeHintType, Object> mHintMap;

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeToScanBarcodeStyle() {
        mBarcodeStyle = true;
    }

    public void changeToScanQRCodeStyle() {
        mBarcodeStyle = false;
    }

    public void setType(BarcodeType barcodeType, Map<DecodeHintType, Object> hintMap) {
        mBarcodeType = barcodeType;
        mHintMap = hintMap;
    }
}
