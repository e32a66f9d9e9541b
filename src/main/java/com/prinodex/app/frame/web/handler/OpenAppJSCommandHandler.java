/*
 * Opens a link in an external viewer when the request's url starts with http or ftp, and otherwise
 * treats it as a package name to launch.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

public class OpenAppJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        String packageName = request.getUrl();
        if (packageName != null && (packageName.startsWith("http") || packageName.startsWith("ftp"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(packageName);
            intent.setData(contentUrl);
            activity.startActivity(intent);
        } else {
            try {
                PackageManager packageManager = activity.getPackageManager();
                // A package that is not installed yields a null intent; starting it, or a null
                // package name, ends in the catch and shows the "not installed" toast.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                activity.startActivity(intent);
            } catch (Exception e) {
                ToastUtil.toastLong(R.string.not_install_app);
            }
        }

    }
}
