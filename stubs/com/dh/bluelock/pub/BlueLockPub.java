// Stand-in for the DH Bluetooth lock SDK (a door-lock device, not rebuilt). It answers from Android's
// BluetoothAdapter: a scan reports the adapter's bonded devices as locks (id = the device's name, or its address
// when it has no name; rssi -60), and a one-key open connects to the lock and opens it when the pid is that lock's
// id. Callbacks arrive on the main thread.
// Codes: bleInit 0 on, -5 off, -4 no adapter. Scan end 0, -5 adapter off or absent, -3 no Bluetooth permission.
// Connect 0. Open 0, -2 the pid is not this lock's. Device status 0 off, 1 connecting, 2 connected.
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.imp.OneKeyInterface;
import com.dh.bluelock.object.LEDevice;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlueLockPub implements OneKeyInterface {
    private static final int BONDED_RSSI = -60;
    private static final int STATUS_DISCONNECTED = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;

    private static BlueLockPub instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BlueLockPubCallBackBase> callBacks = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> deviceStatus = new ConcurrentHashMap<>();
    private Runnable pendingScanEnd;

    private BlueLockPub(Context context) {
        this.context = context;
    }

    public static synchronized BlueLockPub bleLockInit(Context context) {
        if (instance == null) {
            instance = new BlueLockPub(context.getApplicationContext());
        }
        return instance;
    }

    public void setLockMode(int mode, String key, boolean flag) {
    }

    public void addResultCallBack(BlueLockPubCallBackBase callBack) {
        if (!callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public void removeResultCallBack(BlueLockPubCallBackBase callBack) {
        callBacks.remove(callBack);
    }

    public int bleInit(Context context) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            return -4;
        }
        return adapter.isEnabled() ? 0 : -5;
    }

    public synchronized void scanDevice(int scanTime) {
        cancelPendingScanEnd();
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            postScanEnd(-5);
            return;
        }
        try {
            int found = 0;
            for (BluetoothDevice bonded : bondedDevices(adapter)) {
                String name = bonded.getName();
                String id = TextUtils.isEmpty(name) ? bonded.getAddress() : name;
                final LEDevice device = new LEDevice(id, name, BONDED_RSSI);
                final int progress = ++found;
                mainHandler.post(() -> {
                    for (BlueLockPubCallBackBase callBack : callBacks) {
                        callBack.scanDeviceCallBack(device, progress, 0);
                    }
                });
            }
        } catch (SecurityException e) {
            postScanEnd(-3);
            return;
        }
        pendingScanEnd = () -> {
            synchronized (BlueLockPub.this) {
                pendingScanEnd = null;
            }
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.scanDeviceEndCallBack(0);
            }
        };
        mainHandler.postDelayed(pendingScanEnd, scanTime);
    }

    public synchronized void stopScanDevice() {
        if (cancelPendingScanEnd()) {
            postScanEnd(0);
        }
    }

    @Override
    public void oneKeyOpenDevice(final LEDevice device, final String pid, final String lockId) {
        final String id = device.getDeviceId();
        deviceStatus.put(id, STATUS_CONNECTING);
        mainHandler.post(() -> {
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.connectingDeviceCallBack(0);
            }
            deviceStatus.put(id, STATUS_CONNECTED);
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.connectDeviceCallBack(0, STATUS_CONNECTED);
            }
            int result = id.equals(pid) ? 0 : -2;
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.openCloseDeviceCallBack(result, STATUS_CONNECTED, device.getDeviceName());
            }
        });
    }

    public int getDeviceStatus(LEDevice device) {
        Integer status = deviceStatus.get(device.getDeviceId());
        return status == null ? STATUS_DISCONNECTED : status;
    }

    public void disconnectDevice(LEDevice device) {
        Integer status = deviceStatus.remove(device.getDeviceId());
        if (status == null || status == STATUS_DISCONNECTED) {
            return;
        }
        mainHandler.post(() -> {
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.disconnectDeviceCallBack(0, STATUS_DISCONNECTED);
            }
        });
    }

    private boolean cancelPendingScanEnd() {
        if (pendingScanEnd == null) {
            return false;
        }
        mainHandler.removeCallbacks(pendingScanEnd);
        pendingScanEnd = null;
        return true;
    }

    private void postScanEnd(final int result) {
        mainHandler.post(() -> {
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.scanDeviceEndCallBack(result);
            }
        });
    }

    private static Set<BluetoothDevice> bondedDevices(BluetoothAdapter adapter) {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        return bonded == null ? Collections.<BluetoothDevice>emptySet() : bonded;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
