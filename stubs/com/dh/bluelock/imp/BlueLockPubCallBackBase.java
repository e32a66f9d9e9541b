// Stand-in for the DH Bluetooth lock SDK (a door-lock device, not rebuilt): the result callbacks. Each one does
// nothing here; a caller overrides those it wants.
package com.dh.bluelock.imp;

import com.dh.bluelock.object.LEDevice;

public class BlueLockPubCallBackBase {
    public void scanDeviceCallBack(LEDevice device, int progress, int result) {
    }

    public void scanDeviceEndCallBack(int result) {
    }

    public void connectingDeviceCallBack(int result) {
    }

    public void connectDeviceCallBack(int result, int status) {
    }

    public void disconnectDeviceCallBack(int result, int status) {
    }

    public void openCloseDeviceCallBack(int result, int status, String... manufacturer) {
    }
}
