/*
 * Builds and drives the contents of the update dialog. It inflates one layout, keeps references to
 * its views, and switches between three states: a loading spinner, a button row with a title, and
 * a progress bar with size text. The state setters post their work through the activity's
 * runOnUiThread, so background threads can call them. Progress uses two separate animators, one
 * moving the bar and one counting the text. When the text count reaches 100, it calls the
 * ProgressValueListener with the values stored by setParams, so setParams must run before that
 * animation ends.
 */
package com.prinodex.app.frame.update.model;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.update.api.ProgressValueListener;

import org.wlf.filedownloader.DownloadFileInfo;

public class LoadingViewGroup {
    private View loading;
    private View group;
    private View ll_btns;
    private View ll_download_info;
    private View update;
    private View cancel;
    private View google;
    private ProgressBar bar;
    private TextView tv_title;
    private TextView tv_size;
    private TextView tv_downloadprogress;
    private ProgressValueListener progressValueListener;
    private UpdateInfo updateInfo;
    private DownloadFileInfo downloadFileInfo;
    private Activity currentActivity;

    /**
     * The constructor is private, so instances come only from getInstance, which also runs init.
     * The activity is used only to post view changes.
     */
    private LoadingViewGroup(Activity activity){
        this.currentActivity = activity;
    }

    /**
     * Returns a new instance on every call, not a shared one. The context inflates the layout, and
     * the activity is kept for runOnUiThread.
     */
    public static LoadingViewGroup getInstance(Context context,Activity activity){
        LoadingViewGroup instance = new LoadingViewGroup(activity);
        instance.init(context);
        return instance;
    }

    public void init(Context context)
    {
        // The layout is inflated without a parent, so nothing is shown until the caller attaches
        // getGroup() to a dialog or container.
        group  = LayoutInflater.from(context).inflate(R.layout.update_dialog, null,false);
        google = group.findViewById(R.id.skip_play);
        // Both the google label and its button start hidden, so the listener set by
        // setGoogleClickListener cannot receive clicks while they stay GONE.
        group.findViewById(R.id.tv_google).setVisibility(View.GONE);
        google.setVisibility(View.GONE);
        loading = group.findViewById(R.id.loading);
        ll_btns = group.findViewById(R.id.ll_btns);
        ll_download_info = group.findViewById(R.id.ll_download_info);
        bar = group.findViewById(R.id.pb_download);
        update = group.findViewById(R.id.update);
        cancel = group.findViewById(R.id.cancel);
        tv_title = group.findViewById(R.id.tv_title);
        tv_size = group.findViewById(R.id.tv_size);
        tv_downloadprogress = group.findViewById(R.id.tv_downloadprogress);
    }

    public View getGroup()
    {
        return group;
    }

    /**
     * These values are read only when the text animation reaches 100, and they are passed
     * unchanged to finish. A null listener skips that call.
     */
    public void setParams(ProgressValueListener progressValueListener, UpdateInfo updateInfo, DownloadFileInfo downloadFileInfo)
    {
        this.progressValueListener = progressValueListener;
        this.updateInfo = updateInfo;
        this.downloadFileInfo = downloadFileInfo;
    }

    /**
     * Shows the button row with the given title and hides the spinner, the download info and the
     * bar. runOnUiThread runs the change at once when the caller is already on the UI thread.
     */
    public void setBtnsShowAndTitle(String newVersionDes)
    {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_btns.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                ll_download_info.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
                tv_title.setText(newVersionDes);
            }
        });
    }

    /**
     * Only the spinner stays visible; the title text is left as it was.
     */
    public void setLoadingShow()
    {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.VISIBLE);
                ll_download_info.setVisibility(View.GONE);
                ll_btns.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The title is always replaced by the localized loading text. A null or empty size string
     * leaves the previous size text in place.
     */
    public void setProgressBarShowAndFileSize(final String fileSizeStr)
    {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.VISIBLE);
                ll_download_info.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                ll_btns.setVisibility(View.GONE);
                tv_title.setText(TextTool.getInstance().getText(R.string.loading_point));
                if(!TextUtils.isEmpty(fileSizeStr))
                {
                    tv_size.setText(fileSizeStr);
                }
            }
        });
    }

    /**
     * Counts the text from the bar's current progress, not from the last text shown. For example,
     * with the bar at 40 and to=100, the text runs from 40/100 to 100/100 over duration ms. Unlike
     * the state setters, this is not posted, so it must be called on the UI thread.
     */
    public void startProgressTextAnimation(int to,long duration)
    {
        int current = bar.getProgress();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(current,to);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer val = (Integer) animation.getAnimatedValue();
                // The listener fires only on the final frame, and only when the value there is at
                // least 100. So to=100 reaches finish at fraction 1.0, while to=80 never does.
                // Each such animation that ends at 100 calls finish again.
                if(animation.getAnimatedFraction()>=1.0&&val.intValue()>=100)
                {
                    if(progressValueListener!=null)
                    {
                        progressValueListener.finish(updateInfo,downloadFileInfo);
                    }
                }
                tv_downloadprogress.setText(val.toString()+"/100");
            }
        });
        valueAnimator.start();
    }

    /**
     * Moves only the bar, through its progress property, on a decelerating curve. The text and the
     * finish callback come only from startProgressTextAnimation. This method is not posted either,
     * so it needs the UI thread.
     */
    public void startProgressAnimation(int to,long duration)
    {
        int current = bar.getProgress();
        ObjectAnimator animator = ObjectAnimator.ofInt(bar,"progress", current,to);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Each of these setters replaces any earlier listener on its view.
     */
    public void setUpdateOnClickListener(View.OnClickListener clickListener)
    {
        update.setOnClickListener(clickListener);
    }

    public void setCancelOnClickListener(View.OnClickListener clickListener)
    {
        cancel.setOnClickListener(clickListener);
    }

    public void setGoogleClickListener(View.OnClickListener clickListener)
    {
        google.setOnClickListener(clickListener);
    }
}
