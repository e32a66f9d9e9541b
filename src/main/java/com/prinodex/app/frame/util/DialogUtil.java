package com.prinodex.app.frame.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.image.ImageUtil;

/**
 * The app's two shared progress dialogs, both built on the dialog_loading layout (a spinner and a
 * hint text):
 * <ul>
 * <li>the loading dialog, shown while a screen works (saving, uploading, a web page's
 * toggleLoading);</li>
 * <li>the file-loading dialog, shown while a file opens in another screen; whichever screen
 * comes back to the front dismisses it.</li>
 * </ul>
 * Callers show and dismiss the dialogs themselves; this class only builds them and remembers the
 * current one of each kind.
 */
public class DialogUtil {
    private static Dialog loadingDialog;
    private static Dialog fileLoadingDialog;

    /**
     * Returns the loading dialog already kept for this activity, with its hint changed to msg when
     * msg is not empty, or else builds a cancelable one and keeps it. Reusing the kept dialog is
     * what lets a second call find the dialog that is showing and close it.
     */
    public static Dialog getLoadingDialog(Activity activity, String msg) {
        return getLoadingDialog(activity, msg, true);
    }

    public static Dialog getLoadingDialog(Activity activity, String msg, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.getOwnerActivity() == activity) {
            if (!TextUtils.isEmpty(msg)) {
                setHint(loadingDialog, msg);
            }
            loadingDialog.setCancelable(cancelable);
            return loadingDialog;
        }
        loadingDialog = createLoadingDialog(activity, msg, cancelable);
        return loadingDialog;
    }

    public static Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public static void setLoadingDialog(Dialog dialog) {
        loadingDialog = dialog;
    }

    /**
     * Builds the file-loading dialog with the text of resId and keeps it. One that is still
     * showing is dismissed first, since only the kept one is ever dismissed later.
     */
    public static Dialog getFileLoading(Activity activity, int resId, boolean cancelable) {
        if (fileLoadingDialog != null && fileLoadingDialog.isShowing()) {
            try {
                fileLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                // Its window is already gone with its activity.
                e.printStackTrace();
            }
        }
        fileLoadingDialog = createLoadingDialog(activity, activity.getString(resId), cancelable);
        return fileLoadingDialog;
    }

    public static Dialog getFileLoading() {
        return fileLoadingDialog;
    }

    public static void setFileLoadingDialog(Dialog dialog) {
        fileLoadingDialog = dialog;
    }

    /**
     * Sets the dialog window's width in dp. Called after show(), when the window has its final
     * attributes.
     */
    public static void setDialogWidth(Dialog dialog, int dp) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ImageUtil.dp2px(dialog.getContext(), dp);
        window.setAttributes(params);
    }

    private static Dialog createLoadingDialog(Activity activity, String msg, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setOwnerActivity(activity);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        setHint(dialog, msg);
        return dialog;
    }

    /**
     * An empty message hides the hint, leaving the spinner alone.
     */
    private static void setHint(Dialog dialog, String msg) {
        TextView hint = dialog.findViewById(R.id.tv_hint);
        if (hint == null) {
            return;
        }
        hint.setText(msg);
        hint.setVisibility(TextUtils.isEmpty(msg) ? android.view.View.GONE : android.view.View.VISIBLE);
    }
}
