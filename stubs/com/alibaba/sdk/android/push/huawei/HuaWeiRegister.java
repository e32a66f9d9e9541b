// Stand-in for the Aliyun push SDK's Huawei channel (a vendor push service, not rebuilt): no vendor channel here.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.d("HuaWeiRegister", "no Huawei channel in this build; notifications use the main channel");
    }
}
