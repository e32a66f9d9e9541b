// Stand-in for the Aliyun push SDK (a push service, not rebuilt). No server is reached: init gives the process a
// device id (a random UUID), register answers with it, and accounts are bound in memory.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final LocalPushService service = new LocalPushService();

    public static void init(Context context) {
        synchronized (service) {
            if (service.deviceId == null) {
                service.deviceId = UUID.randomUUID().toString();
            }
        }
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class LocalPushService implements CloudPushService {
        private String deviceId;
        private String account;

        @Override
        public void register(Context context, CommonCallback callback) {
            callback.onSuccess(deviceId);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            this.account = account;
            callback.onSuccess(account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (account == null) {
                callback.onFailed("-3", "no account is bound");
                return;
            }
            String unbound = account;
            account = null;
            callback.onSuccess(unbound);
        }
    }
}
