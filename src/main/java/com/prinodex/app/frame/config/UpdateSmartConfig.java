/*
 * Fetches the smart configuration from the server on a background thread and feeds it through
 * ParseConfigCode. When settings changed, it also checks for a newer W3 version before finishing.
 * The loading dialog and the failure toast appear only when needMsg is true, and UI work is posted
 * to the activity's UI thread. Every ending dismisses the dialog and then either calls
 * finishUpdate or starts UpdateActivity.
 */
package com.prinodex.app.frame.config;

import android.app.Activity;
import android.app.Dialog;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.update.UpdateActivity;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.HttpUtil;
import com.prinodex.app.frame.util.ToastUtil;

public class UpdateSmartConfig {

    private Activity activity;
    private UpdateSmartConfig.UpdateSmartConfigFinish finishUpdate;
    private Dialog dialog;
    /**
     * Stays true with the two-argument constructor. Passing false runs the update without dialog
     * or toasts.
     */
    private boolean needMsg = true;

    public UpdateSmartConfig(Activity activity,
                             UpdateSmartConfig.UpdateSmartConfigFinish finishUpdate) {
        this.activity = activity;
        this.finishUpdate = finishUpdate;
    }

    public UpdateSmartConfig(Activity activity,
                             UpdateSmartConfig.UpdateSmartConfigFinish finishUpdate,
                             boolean needMsg) {
        this.activity = activity;
        this.finishUpdate = finishUpdate;
        this.needMsg = needMsg;
    }

    public void updateSmartconfig() {
        if (needMsg) {
            activity.runOnUiThread(() -> {
                dialog = DialogUtil.getLoadingDialog(activity, null);
                dialog.show();
                DialogUtil.setDialogWidth(dialog, 200);
            });
        }
        // Network work runs off the UI thread, while the dialog is shown through a posted
        // runnable.
        new Thread(() -> update()).start();
    }

    private void update() {
        String url = AppConfig.getHostContextPath() + "/mobile/apk/smartconfig?fmt=json";
        try {
            String body = HttpUtil.getGetBody(url, 3, 3);
            ParseConfigCode.dealCodeInfo(activity, body, parseResultHandler);
        } catch (Exception e) {
            if (needMsg) {
                activity.runOnUiThread(() -> showCannotSetConfigToast());
            }
            dismiss();
            finishUpdate.finishUpdate();
        }
    }

    private static void showCannotSetConfigToast() {
        ToastUtil.toastLong(R.string.cannot_set_config);
    }

    private void dismiss() {
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
                DialogUtil.setLoadingDialog(null);
            }
        });
    }

    /**
     * Maps each parse outcome to an ending. Empty, wrong-type and unparsable codes show the
     * failure toast. No-change and URL results finish quietly. Changed settings are applied and
     * then followed by a version check.
     */
    private DealByParseResult parseResultHandler = new DealByParseResult() {
        @Override
        public void errConfigType(Activity activity, String code) {
            if (needMsg) {
                activity.runOnUiThread(() -> showCannotSetConfigToast());
            }
            dismiss();
            finishUpdate.finishUpdate();
        }

        @Override
        public void codeEmpty(Activity activity, String code) {
            if (needMsg) {
                activity.runOnUiThread(() -> showCannotSetConfigToast());
            }
            dismiss();
            finishUpdate.finishUpdate();
        }

        @Override
        public void parseFail(Activity activity, String code) {
            // Delegates so that an unparsable code is handled exactly like a wrong target.
            errConfigType(activity, code);
        }

        @Override
        public void notNeedConfig(Activity activity, String code) {
            dismiss();
            finishUpdate.finishUpdate();
        }

        @Override
        public void openUrl(Activity activity, String code) {
            notNeedConfig(activity, code);
        }

        @Override
        public void toSetConfig(Activity activity, String code) {
            // The base method runs first so the new settings are stored before the version check.
            // That check runs on the same background thread as update.
            super.toSetConfig(activity, code);
            getVersionToUpdate();
        }
    };

    private void getVersionToUpdate() {
        String checkupdateUrl = AppConfig.getInstance().getPropCheckupdateUrl();
        try {
            String body = HttpUtil.getGetBody(checkupdateUrl, 3, 2);
            ApkVersion w3Version = ApkInfoLoader.parse(body).getW3Version();
            String w3LocalVersion = MainApplication.getMainApp().getW3LocalVersion();
            // A positive result means the server version is newer than the local one. Only then is
            // the update screen started, and finishUpdate is not called on that path.
            int w3Compare = ApkVersion.compare(w3Version.getVersion(), w3LocalVersion);
            dismiss();
            if (w3Compare > 0) {
                UpdateActivity.start(w3Version, true);
            } else {
                finishUpdate.finishUpdate();
            }
        } catch (Exception e) {
            dismiss();
            finishUpdate.finishUpdate();
        }
    }

    public interface UpdateSmartConfigFinish {
        void finishUpdate();
    }
}
