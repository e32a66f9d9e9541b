/*
 * Lists apps that appear in the launcher: it queries activities matching ACTION_MAIN with
 * CATEGORY_LAUNCHER and sorts them by display label. It then copies each match's label, icon,
 * activity class and package into an AppInfo.
 */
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
    public static List<AppInfo> scanLocalInstallAppList(
            PackageManager packageManager) {
        List<AppInfo> appInfos = null;
        // Matches are per launcher activity, so an app with two launcher activities appears twice.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveInfoList = packageManager
                .queryIntentActivities(intent, 0);
        //可以根据APP的名称排序
        Collections.sort(resolveInfoList,
                new ResolveInfo.DisplayNameComparator(packageManager));
        int count;
        if (resolveInfoList != null) {
            count = resolveInfoList.size();
            appInfos = new ArrayList<AppInfo>(count);
            for (int i = 0; i < count; i++) {
                AppInfo appInfo = new AppInfo();
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
                appInfo.setImage(resolveInfo.activityInfo.loadIcon(packageManager));
                // The class name is kept alongside the package so the exact activity can be opened
                // later.
                appInfo.setClassName(resolveInfo.activityInfo.name);
                appInfo.setPackageName(resolveInfo.activityInfo.applicationInfo.packageName);
                appInfos.add(appInfo);
            }
        }
        return appInfos;
    }


}
