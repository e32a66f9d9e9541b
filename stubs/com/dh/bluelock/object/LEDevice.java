// Stand-in for the DH Bluetooth lock SDK (a door-lock device, not rebuilt): a lock seen by a scan.
package com.dh.bluelock.object;

public class LEDevice {
    private final String deviceId;
    private final String deviceName;
    private final int rssi;

    public LEDevice(String deviceId, String deviceName, int rssi) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.rssi = rssi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }
}
