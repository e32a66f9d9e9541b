/*
 * Builds a dialog with no title bar whose only content is the dialog_loading layout, with its hint
 * text taken from TextTool so it follows the app's language. The Builder holds only the cancelable
 * choice, and each create() call inflates a new view and returns a new dialog.
 */
package com.prinodex.app.frame.deling;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;

/**
 * The progress dialog shown while a door is being opened (layout dialog_loading).
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults to true, so the dialog can be dismissed by back or by a touch outside unless
         * setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            // requestWindowFeature has to run before setContentView, or the window refuses it.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            View view = View.inflate(context, R.layout.dialog_loading, null);
            TextView hint = view.findViewById(R.id.tv_hint);
            hint.setText(TextTool.getInstance().getText(R.string.loading_point));
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            // One flag drives both ways of dismissing, so outside touches and back always agree.
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
