// Stand-in for the BGA QR code library (a camera scanning view, not rebuilt): which codes a scan looks for.
package cn.bingoogolapple.qrcode.core;

public enum BarcodeType {
    ONE_DIMENSION,
    TWO_DIMENSION
}
