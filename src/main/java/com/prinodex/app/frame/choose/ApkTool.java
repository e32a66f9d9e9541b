package com.prinodex.app.frame.choose;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取应用信息
 *
 */
public class ApkTool {
    /**
     * Returns one entry per launcher activity (MAIN + LAUNCHER), sorted by display label. An app
     * with several launcher activities appears several times. Loading every label and icon is
     * slow, so callers run this off the main thread.
     */
    public static List<AppInfo> scanLocalInstallAppList(
            PackageManager packageManager) {
        List<AppInfo> myAppInfos = null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveinfoList = packageManager
                .queryIntentActivities(intent, 0);
        //可以根据APP的名称排序
        Collections.sort(resolveinfoList,
                new ResolveInfo.DisplayNameComparator(packageManager));
        int count;
        if (resolveinfoList != null) {
            count = resolveinfoList.size();
            // The capacity is preset to the number of matches, since exactly one AppInfo is added
            // per ResolveInfo.
            myAppInfos = new ArrayList<AppInfo>(count);
            myAppInfos.clear();
            for (int i = 0; i < count; i++) {
                AppInfo myAppInfo = new AppInfo();
                ResolveInfo reInfo = resolveinfoList.get(i);
                myAppInfo.setAppName(reInfo.loadLabel(packageManager).toString());
                myAppInfo.setImage(reInfo.activityInfo.loadIcon(packageManager));
                myAppInfo.setClassName(reInfo.activityInfo.name);
                myAppInfo.setPackageName(reInfo.activityInfo.applicationInfo.packageName);
                myAppInfos.add(myAppInfo);
            }
        }
        return myAppInfos;
    }


}
