/*
 * Static helpers shared by the web layer. A map of live JavaScriptInterface objects lets code that
 * returns from another activity find its interface through the JS_INTERFACE_ID extra. A single
 * slot holds the camera context of the current capture. The remaining methods build or update the
 * JSON photo metadata (time, author, description, coordinates, address) stored on an
 * ImageSendModel.
 */
package com.prinodex.app.frame.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.image.ImageMsg;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JavaScriptInterfaceSupport {
    public static final String JS_INTERFACE_ID = "JS_INTERFACE_ID";

    /**
     * One slot for the whole process; each set replaces the previous context.
     */
    private static CameraContext _cameraContext;

    /**
     * Entries stay, and keep their interface and its activity reachable, until
     * unregisterActiveInterface is called with that id.
     */
    private static Map<Long, JavaScriptInterface> activeInterfaces = new HashMap<Long, JavaScriptInterface>();

    /**
     * 注册当前活动JavaScriptInterface.
     *
     * @param javascriptInterface
     */
    public static void registerActiveInterface(JavaScriptInterface javascriptInterface) {
        activeInterfaces.put(javascriptInterface.getId(), javascriptInterface);
    }

    /**
     * 解除注册JavaScriptInterface.
     *
     * @param id
     */
    public static void unregisterActiveInterface(long id) {
        if (activeInterfaces.containsKey(id)) {
            activeInterfaces.remove(id);
        }
    }

    /**
     * 从外部应用返回后检查被暂停的JavaScriptInterface.
     *
     * @param intent
     * @return
     */
    public static JavaScriptInterface find(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing extra reads as -1; ids start at 0, so that lookup returns null.
                long id = bundle.getLong(JS_INTERFACE_ID, -1);
                return activeInterfaces.get(id);
            }
        }
        return null;
    }


    /**
     * 设置每次拍照时的Context对象
     *
     * @param cameraContext
     */
    public static void setCameraContext(CameraContext cameraContext) {
        _cameraContext = cameraContext;
    }

    /**
     * 获取每次拍照时的Context对象
     *
     * @return
     */
    public static CameraContext getCameraContext() {
        return _cameraContext;
    }

    public static ImageMsg createMsg(String description) {
        ImageMsg msg = new ImageMsg();
        // Year, month and day carry Chinese unit markers, with two spaces before the time.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
        String time = dateformat.format(new Date());
        msg.setTime(time);//时间
        msg.setAuthor(MainApplication.getMainApp().getUserName());//作者
        msg.setMsg(description);//照片描述
        return msg;
    }


    public static void setLocationByGaode(AMapLocation location,ImageSendModel imageSendModel){
        String coord = "";
        String address = "";
        // Only error code 0 is treated as a fix; any other code leaves coord empty and stores a
        // fixed failure text as the address.
        if (location != null && location.getErrorCode() == 0) {
            coord = location.getLatitude()+","+location.getLongitude();
            address = location.getAddress();
        } else {
            address = "gps信号弱，获取信息失败";
        }
        // Note the argument order here is address first, then coordinate.
        setLocation(address,coord,imageSendModel);
    }
    public static void setLocation(String coord,ImageSendModel imageSendModel){
        // The single-string form treats its argument as the coordinate and clears the address to
        // an empty string.
        setLocation("",coord,imageSendModel);
    }
    public static void setLocation(String address,String coord,ImageSendModel imageSendModel){
        String imageMsg = imageSendModel.getImageMsg();
        ImageMsg msg = null;
        // Empty stored metadata starts fresh with the current time, user name and a null
        // description; unparseable JSON also starts fresh and drops the old content.
        if (TextUtils.isEmpty(imageMsg)) {//若为空，则新建
            msg = createMsg(null);
        } else {
            try {
                msg = GsonUtils.jsonToEntity(imageMsg, ImageMsg.class);
            } catch (Exception e) {
                msg = createMsg(null);
            }
        }
        msg.setCoord(coord);//坐标
        msg.setAddress(address);//地址
        // Coordinate and address always overwrite earlier values; the result is written back as
        // the string from toString.
        imageSendModel.setImageMsg(msg.toString());//将imageMsg转换为json
    }

}
