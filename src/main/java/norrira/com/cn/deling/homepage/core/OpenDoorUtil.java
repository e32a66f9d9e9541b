/*
 * Drives phone door opening over Bluetooth through the BlueLockPub library, as a single shared
 * instance whose Context must also be the IOpenDoorCallBack that receives every status. An open
 * request first checks keys, Bluetooth, the open switch and a two-second gap, then resets per-open
 * state and queues a scan start, a delayed scan stop and the first poll. LockCallback drops each
 * scanned device into the shared queue, and OpenDoorHandler polls that queue on a background
 * thread every openDelay ms. Each poll matches devices, strongest first, against the user's keys
 * and either opens, reports a weak signal or schedules the next poll. After maxAttempts empty
 * polls it reports either no key or no signal.
 */
package norrira.com.cn.deling.homepage.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import norrira.com.cn.deling.bean.KeyInfo;
import norrira.com.cn.deling.utils.DelingUtil;
import norrira.com.cn.deling.utils.TimeUtil;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.imp.OneKeyInterface;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 此类主要用于开门的配置及操作，开门方式有：
 * 1.摇动开门
 * 2.点击开门
 * 3.列表开门
 * 4.启动软件自动开门
 * 内部类 LockCallback 继承 BlueLockPubCallBackBase，显示开门操作对应的状态及结果
 */
public class OpenDoorUtil {

    private static final String TAG = OpenDoorUtil.class.getSimpleName();

    private static final int OPEN_TYPE_SHAKE = 1;//摇动开门
    private static final int OPEN_TYPE_CLICK = 2;//点击开门
    /**
     * Automatic opening passes the literal 4, which has no constant; any type other than
     * OPEN_TYPE_LIST makes tryOpenDoor try every key in myKeys.
     */
    private static final int OPEN_TYPE_LIST = 3;//列表开门
    /**
     * 扫描到的蓝牙设备队列
     */
    private final static Queue<LEDevice> scannedDevices = new ConcurrentLinkedQueue<LEDevice>();
    //handler
    private static OpenDoorHandler openDoorHandler;
    /**
     * Both handlers are static and are replaced each time the constructor runs.
     */
    private static MainHandler mainHandler;
    private static OpenDoorUtil instance;
    /**
     * Background thread whose looper runs OpenDoorHandler, so polling and matching stay off the
     * main thread; it is quit in onDestroy.
     */
    private HandlerThread scanThread = null;
    private IOpenDoorCallBack callBack;
    private OneKeyInterface bleLockPub;
    private LockCallback lockCallback;
    /**
     * 蓝牙扫描超时时间
     */
    private int scanTimeout = 5000;
    /**
     * 开门延时时间（ms）
     */
    private int openDelay = 200;
    /**
     * 最大开门尝试次数，和openDelay相乘得到开门等待时间
     */
    private int maxAttempts = 24;
    /**
     * 开门尝试计数
     */
    private int attemptCount = 0;
    /**
     * 用户拥有的门禁关系（用户所拥有的密码等）
     */
    private List<KeyInfo> myKeys = new ArrayList<>();
    /**
     * 当前门禁信号强度
     */
    public int mRssi = 0;
    /**
     * 当前门禁编号（pid）
     */
    public String openPid = "";
    /**
     * 可能建筑内有多个门禁，扫到多个门，哪个门禁信号强，该变量就记录其信号强度
     */
    private int maxRssi = -100;
    /**
     * 该变量记录信号最强的那个门禁的pid
     */
    public String scanPid = "";
    /**
     * 是否正在进行蓝牙扫描，为true表示正在进行蓝牙扫描
     */
    private boolean scanning = false;
    /**
     * 是否已连接蓝牙门禁，为true表示已连接
     */
    private boolean connected = false;
    /**
     * 是否已开启蓝牙
     */
    public boolean mEnableBT = false;
    /**
     * 是否允许开门，为true表示是
     */
    public boolean mEnableOpen = true;
    /**
     * 是否找到设备，为true表示找到设备
     */
    private boolean deviceFound = false;
    /**
     * 开门操作类型
     */
    public int mOpenType;
    /**
     * 最新的开门蓝牙设备信息
     */
    private LEDevice matchedDevice;
    /**
     * 当前想要打开的门禁关系
     */
    private KeyInfo selectedKey;
    /**
     * 上次开门的时间,毫秒（开门距离至少两秒）
     * <p>
     * 其值为 0 时，表示刚开启App，第一次开门
     * 若开门间隔未超过2秒，则不进行开门操作
     */
    private long lastOpenTime = 0;

    /**
     * 单例模式，私有化构造函数 OpenDoorUtil()，并通过其外层静态方法 openDoorInit()  获取此类的实例
     *
     * @param context
     */
    private OpenDoorUtil(Context context) {
        // Otherwise only a log line is written, and every field set in this branch stays null.
        if (context instanceof IOpenDoorCallBack) {
            this.callBack = (IOpenDoorCallBack) context;
            this.bleLockPub = BlueLockPub.bleLockInit(context.getApplicationContext());
            this.lockCallback = new LockCallback();
            ((BlueLockPub) bleLockPub).setLockMode(2, null, false);
            ((BlueLockPub) bleLockPub).addResultCallBack(lockCallback);

            // creates a handler thread with the giving name.
            scanThread = new HandlerThread("ScanBluetoothThread");
            // starts the new thread
            scanThread.start();
            // Polls (what 2) run on the scan thread, while scan start, scan stop and user-facing
            // results go through the main looper.
            openDoorHandler = new OpenDoorHandler(scanThread.getLooper());
            mainHandler = new MainHandler(context.getApplicationContext().getMainLooper());
        } else {
            DelingUtil.log(TAG, "IOpenDoorCallBack init error ");
        }

    }

    /**
     * 双重锁定机制，外部通过该方法可获得OpenDoorUtil的实例
     *
     * @param context
     * @return
     */
    public static OpenDoorUtil openDoorInit(Context context) {
        // The first caller's context fixes the callback; later calls return the same instance
        // whatever context they pass, until onDestroy clears it.
        if (instance == null) {
            synchronized (OpenDoorUtil.class) {
                if (instance == null) {
                    instance = new OpenDoorUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化蓝牙，后续执行开门操作前需要初始化蓝牙
     *
     * @param context
     * @return
     */
    public int bleInit(Context context) {
        return ((BlueLockPub) bleLockPub).bleInit(context);
    }

    /**
     * 摇动开门
     */
    public void openTheDoorByShake() {
        DelingUtil.log(TAG, "openTheDoorByShake");
        openDoorByType(OPEN_TYPE_SHAKE);
    }

    /**
     * 点击开门
     */
    public void openTheDoorByClick() {
        DelingUtil.log(TAG, "openTheDoorByClick");
        openDoorByType(OPEN_TYPE_CLICK);
    }

    /**
     * 列表开门
     *
     * @param keyInfo
     */
    public void openTheDoorByList(KeyInfo keyInfo) {
        DelingUtil.log(TAG, "列表点击开门(" + OPEN_TYPE_LIST + ")");
        // A null key starts nothing and leaves selectedKey as it was.
        if (keyInfo == null) return;
        // Read by tryOpenDoor only while mOpenType is OPEN_TYPE_LIST.
        selectedKey = keyInfo;
        openDoorByType(OPEN_TYPE_LIST);
    }

    /**
     * 启动软件时自动开门
     */
    public void openTheDoorByAuto() {
        DelingUtil.log(TAG, "启动软件自动开门(4)");
        openDoorByType(4);
    }

    /**
     * 设置当前蓝牙门禁列表
     *
     * @param myKeys
     */
    public void setMyKeys(List<KeyInfo> myKeys) {
        // A null list is stored as empty, so the next open reports status 1.
        if (myKeys == null) {
            myKeys = new ArrayList<>();
        }
        // The copy stored until now is emptied in place. The new list is then copied, so the
        // caller's list is never emptied or changed here.
        this.myKeys.clear();
        this.myKeys = new ArrayList<>(myKeys);
    }

    /**
     * Pending messages on both handlers are dropped before the thread quits; clearing instance
     * lets the next openDoorInit build a new object and handlers.
     */
    public void onDestroy() {
        ((BlueLockPub) bleLockPub).removeResultCallBack(lockCallback);
        mainHandler.removeCallbacksAndMessages(null);
        openDoorHandler.removeCallbacksAndMessages(null);
        scanThread.quit();
        instance = null;
    }

    /**
     * 开始扫描蓝牙门禁设备
     */
    private void startScanDevice() {
        DelingUtil.log(TAG, "startScanDevice");
        // what 1 makes MainHandler start a library scan lasting scanTimeout ms.
        Message message = mainHandler.obtainMessage();
        message.what = 1;
        mainHandler.sendMessage(message);

        // what 3 after scanTimeout only clears the scanning flag.
        message = mainHandler.obtainMessage();
        message.what = 3;
        mainHandler.sendMessageDelayed(message, scanTimeout);
    }

    /**
     * 重置扫描相关操作
     */
    private void resetScanMessage() {
        DelingUtil.log(TAG, "reSendStopScanMessage");
        // The delayed stop is replaced by an immediate one, and the queue is emptied so devices
        // from this scan are not seen by a later poll.
        mainHandler.removeMessages(3);
        Message message = mainHandler.obtainMessage();
        message.what = 3;
        mainHandler.sendMessage(message);
        scannedDevices.clear();
    }

    private void sendOpenDoorMessage() {
        DelingUtil.log(TAG, "sendOpenDoorMessage()");
        Message message = openDoorHandler.obtainMessage();
        message.what = 2;
        // With openDelay 200 and maxAttempts 24, polls span about 4.8 s, inside the 5000 ms scan.
        openDoorHandler.sendMessageDelayed(message, openDelay);
    }

    /**
     * 尝试开门
     *
     * @param scannedDevices 扫描到的蓝牙设备队列
     */
    private void tryOpenDoor(Queue<LEDevice> scannedDevices) {
        DelingUtil.log(TAG, "tryOpenDoor");

        // Draining empties the shared queue, so each poll sees only devices reported since the
        // previous poll; later arrivals wait for the next one.
        List<LEDevice> sortedDevices = new ArrayList<LEDevice>();
        while (!scannedDevices.isEmpty()) {
            sortedDevices.add(scannedDevices.poll());
        }

        DelingUtil.log(TAG, "尝试开门；当前扫描到设备" + sortedDevices.size() + "个。");

        Collections.sort(sortedDevices, new Comparator<LEDevice>() {
            @Override
            public int compare(LEDevice o1, LEDevice o2) {
                return compareByRssi(o1, o2);
            }

            public int compareByRssi(LEDevice ledevice1, LEDevice ledevice2) {

                // Arguments are swapped, giving descending RSSI: a device at -60 sorts before one
                // at -80.
                Integer rssi1 = ledevice2.getRssi();
                Integer rssi2 = ledevice1.getRssi();
                return rssi1.compareTo(rssi2);
            }
        });

        // maxRssi starts each open at -100 and only rises, so scanPid holds the strongest device
        // seen over all polls, matched or not; a device at exactly -100 or weaker never sets it.
        if (sortedDevices.size() > 0 && maxRssi < sortedDevices.get(0).getRssi()) {
            maxRssi = sortedDevices.get(0).getRssi();
            scanPid = sortedDevices.get(0).getDeviceId();
            DelingUtil.log(TAG, "scanMaxRssi = " + maxRssi + " , scanPid = " + scanPid);
        }
        List<KeyInfo> keys = new ArrayList<KeyInfo>();
        // List mode tries only the chosen key; other modes try every stored key in list order.
        if (OPEN_TYPE_LIST == mOpenType) {
            keys.add(selectedKey);
        } else {
            keys.addAll(myKeys);
        }
        // Because devices are sorted, the strongest device holding any matching key wins.
        for (LEDevice ledevice : sortedDevices) {
            String scanId = ledevice.getDeviceId();

            for (KeyInfo keyInfo : keys) {
                DelingUtil.log(TAG, "pid:" + keyInfo.getPid() + ";deviceId:" + scanId);
                if (keyInfo.getPid().equals(scanId)) {

                    // Kept past this open so isDeviceOnline can disconnect it at the start of the
                    // next one.
                    matchedDevice = ledevice;
                    openPid = keyInfo.getPid();
                    mRssi = ledevice.getRssi();
                    // 找到设备了停止扫描

                    DelingUtil.log(TAG, "找到设备了停止扫描");
                    ((BlueLockPub) bleLockPub).stopScanDevice();
                    resetScanMessage();
                    // Below -90 (for example -95) status 11 is posted and nothing is opened; -90
                    // itself still opens.
                    if (ledevice.getRssi() < -90) {//信号弱，重新摇一摇
                        Message msg = mainHandler.obtainMessage(11);
                        mainHandler.sendMessage(msg);
                    } else {//信号满足要求，进行一键开门
                        // The outcome arrives later in LockCallback.openCloseDeviceCallBack.
                        bleLockPub.oneKeyOpenDevice(ledevice, keyInfo.getPid(), keyInfo.getLockId());
                        DelingUtil.log(TAG, "找到设备了一键开门；当前时间：" + TimeUtil.getNowDateTime() + ";pid:" + keyInfo.getPid());
                    }

                    // Returning here schedules no further poll, ending this open's chain.
                    return;
                }
            }
        }
        // Each failed poll counts once; the 24th failure reports instead of rescheduling.
        attemptCount++;
        if (attemptCount < maxAttempts) {
            sendOpenDoorMessage();
        } else {
            // deviceFound is set by any scanned device, so seeing only doors with no matching key
            // reports status 6 with the strongest door's pid; seeing none reports status 5 with a
            // fixed pid and RSSI 0.
            if (deviceFound) {
                openPid = scanPid;
                mRssi = maxRssi;
                Message msg = mainHandler.obtainMessage(6);
                mainHandler.sendMessage(msg);
            } else {
                openPid = "00000000";
                mRssi = 0;
                Message msg = mainHandler.obtainMessage(5);
                mainHandler.sendMessage(msg);
            }

        }
    }

    /**
     * 通过开门方式 openType 进行开门
     *
     * @param openType
     */
    private void openDoorByType(int openType) {
        // Checks run in order: no keys gives status 1, Bluetooth off gives 0, a disabled switch or
        // a too-early repeat returns silently.
        if (myKeys.size() <= 0) {//当前不在门禁列表范围内，暂不支持手机开门
            callBack.onOpening(1, "您所在的楼栋暂不支持手机开门");
            return;
        }
        if (!mEnableBT) {
            callBack.onOpening(0, "蓝牙未开启");
            return;
        }
        if (!mEnableOpen) return;


        long currentTime = System.currentTimeMillis();

        //若开门间隔未超过2秒，则不进行开门操作（因为开门距离至少两秒）
        if (this.lastOpenTime > 0 && (currentTime - lastOpenTime) < 2 * 1000) {
            return;
        }

        // Set before the bleLockPub check, so even an open that stops there starts the two-second
        // gap.
        this.lastOpenTime = currentTime;
        mOpenType = openType;

        callBack.onOpening(2, "开始扫描设备");

        if (null == bleLockPub) {
            return;
        }

        // A door from an earlier open still reported connected is disconnected before scanning
        // again.
        if (isDeviceOnline()) {//如果设备已连接，则先断开
            ((BlueLockPub) bleLockPub).disconnectDevice(matchedDevice);
        }
        //开门
        DelingUtil.log(TAG, "开始扫描；当前时间：" + TimeUtil.getNowDateTime());
        // Per-open state is reset here, before the scan and the first poll are queued. A poll
        // still queued from an earlier open is dropped, so only this open's chain runs.
        openDoorHandler.removeMessages(2);
        deviceFound = false;
        connected = false;
        attemptCount = 0; // 初始开门尝试次数为0
        maxRssi = -100;

        // The scan start is posted at once and the first poll 200 ms later, on separate threads.
        startScanDevice();
        sendOpenDoorMessage();
    }

    /**
     * False when no device has been matched yet; true only when the library reports status 2 for
     * it.
     */
    private boolean isDeviceOnline() {
        boolean connected = false;
        if (null == matchedDevice) {
            return connected;
        }
        DelingUtil.log(TAG, "checkDeviceOnLine:" + matchedDevice.getDeviceId() + matchedDevice.getRssi());
        if (2 == ((BlueLockPub) bleLockPub).getDeviceStatus(matchedDevice)) {
            connected = true;
        }
        return connected;
    }

    /**
     * Status codes sent here: 0 Bluetooth off, 1 no keys, 2 scanning, 3 connect timeout, 4 other
     * connect error, 5 no signal, 6 no key, 8 opened, 9 open failed, 10 raw result, 11 weak
     * signal.
     */
    public interface IOpenDoorCallBack {
        /**
         * 开门状态改变回调
         *
         * @param status
         */
        void onOpening(int status, String info);

    }

    class LockCallback extends BlueLockPubCallBackBase {
        @Override
        public void scanDeviceCallBack(LEDevice device, int progress, int result) {
            super.scanDeviceCallBack(device, progress, result);
            DelingUtil.log(TAG, "scanDeviceCallBack:" + "result:" + progress + ";ledevice: " + device.getDeviceName() + ";" + device.getDeviceId() + ";" + device.getRssi() + "；当前时间：" + TimeUtil.getNowDateTime());
            // Written on the library's callback thread and drained by tryOpenDoor on the scan
            // thread, which the concurrent queue allows.
            scannedDevices.add(device);
            // Set for any device, even one no key matches, which later turns a timeout into status
            // 6 rather than 5.
            deviceFound = true;
        }

        @Override
        public void scanDeviceEndCallBack(int result) {
            super.scanDeviceEndCallBack(result);
        }

        @Override
        public void connectingDeviceCallBack(int result) {
            super.connectingDeviceCallBack(result);
        }

        @Override
        public void connectDeviceCallBack(int result, int status) {

            DelingUtil.log(TAG, "connectDeviceCallBack," + "result:" + result + "；当前时间：" + TimeUtil.getNowDateTime());
            // Result 0 reports nothing; -6 maps to status 3, any other code to status 4 with the
            // code appended.
            if (result != 0) {
                if (result == -6) {//连接超时
                    callBack.onOpening(3, "连接超时");
                } else {//其它连接错误
                    callBack.onOpening(4, "其它连接错误" + "," + "错误码：" + result);
                }
            }
        }

        @Override
        public void disconnectDeviceCallBack(int result, int status) {
            super.disconnectDeviceCallBack(result, status);
            DelingUtil.log(TAG, "disconnectDeviceCallBack," + "result:" + result + "；当前时间：" + TimeUtil.getNowDateTime());

        }

        @Override
        public void openCloseDeviceCallBack(int result, int status, String... manufacturer) {

            DelingUtil.log(TAG, "openCloseDeviceCallBack," + "result:" + result + "；当前时间：" + TimeUtil.getNowDateTime());
            // Nonzero means failure (9), zero success (8); status 10 then always follows with the
            // raw result, so each open outcome gives two callbacks.
            if (result != 0) {//开门失败
                callBack.onOpening(9, "开门失败，请重新开门");
            } else {
                callBack.onOpening(8, "开门成功");
            }
            callBack.onOpening(10, "" + result);
        }
    }

    private final class OpenDoorHandler extends Handler {

        public OpenDoorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only polls are handled; the same what value on the main handler does nothing.
            if (msg.what == 2) {
                tryOpenDoor(scannedDevices);
            }
        }
    }

    private final class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Cases 5, 6 and 11 post results from the scan thread so the callback runs on the main
            // thread; any other what is ignored.
            switch (msg.what) {
                case 1:
                    scanning = true;
                    ((BlueLockPub) bleLockPub).scanDevice(scanTimeout);
                    break;
                case 3:
                    scanning = false;
                    break;
                case 5:
                    callBack.onOpening(5, "未检测到蓝牙信号，请重新开门");
                    break;
                case 6:
                    callBack.onOpening(6, "您没有这道门的钥匙");
                    break;
                case 11:
                    callBack.onOpening(11, "蓝牙设备信号弱，请重新开门");
                    break;
            }

        }
    }
}
