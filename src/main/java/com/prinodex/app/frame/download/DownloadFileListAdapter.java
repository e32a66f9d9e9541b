/*
 * Backs the download list: it holds the downloader's file entries, builds and caches one row view
 * per URL, tracks checked rows and reports selection changes to an OnItemSelectListener. It also
 * receives FileDownloader status events. Progress events write straight into the cached row, and a
 * completed download shows a toast and opens the file. Tapping a row pauses, starts, opens or
 * offers to re-download the entry depending on its status. updateShow reloads the entries and
 * clears the view cache and the selection before redrawing.
 */
package com.prinodex.app.frame.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.util.TimeUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

public class DownloadFileListAdapter extends BaseAdapter implements OnRetryableFileDownloadStatusListener {

    private static final String TAG = DownloadFileListAdapter.class.getSimpleName();
    private TextTool textTool = TextTool.getInstance();

    private List<DownloadFileInfo> mDownloadFileInfos;
    /**
     * Maps each URL to its own row. getView reuses these cached rows instead of the convertView
     * the list passes in, and the select-all handler and download callbacks reach rows through
     * this map.
     */
    private Map<String, View>        mConvertViews;
    /**
     * Holds the checked entries in the order they were checked. Each one is fetched from
     * FileDownloader by URL when its box is checked.
     */
    private List<DownloadFileInfo> mSelectedDownloadFileInfos;

    private OnItemSelectListener mOnItemSelectListener;
    private Activity             mActivity;
    private Toast                mToast;
    /**
     * Set by setAllChecked and cleared whenever any box is unchecked. While it is true, getView
     * checks each row it builds.
     */
    private boolean              checkedAll;

    public DownloadFileListAdapter(Activity activity) {
        // The synchronized list created here is replaced by FileDownloader.getDownloadFiles() in
        // initDownloadFileInfos.
        mDownloadFileInfos = Collections.synchronizedList(new ArrayList<DownloadFileInfo>());
        mConvertViews = new LinkedHashMap<String, View>();
        mSelectedDownloadFileInfos = new ArrayList<DownloadFileInfo>();
        mActivity = activity;
        initDownloadFileInfos();

    }

    /**
     * During construction no listener is set yet, so onNoneSelect is reached only on later reloads
     * through updateShow.
     */
    private void initDownloadFileInfos() {
        mDownloadFileInfos = FileDownloader.getDownloadFiles();
        // Clearing the cache forces every row to be re-inflated, so rebuilt rows start unchecked
        // (unless checkedAll is set) and have no speed tag.
        mConvertViews.clear();
        mSelectedDownloadFileInfos.clear();
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onNoneSelect();
        }
    }

    private String text(int id) {
        return textTool.getText(id);
    }

    public void updateShow() {
        initDownloadFileInfos();
        this.notifyDataSetChanged();
    }

    public interface OnItemSelectListener {
        public void onSelected(List<DownloadFileInfo> downloadFileInfos);

        public void onNoneSelect();
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.mOnItemSelectListener = onItemSelectListener;
    }

    @Override
    public int getCount() {
        return mDownloadFileInfos.size();
    }

    @Override
    public DownloadFileInfo getItem(int position) {
        return mDownloadFileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DownloadFileInfo curDownloadFileInfo = getItem(position);
        if (curDownloadFileInfo == null) {
            return null;
        }
        final String url = curDownloadFileInfo.getUrl();
        if (TextUtils.isEmpty(url)) {
            mConvertViews.remove(url);
            return null;
        }
        
        mActivity.findViewById(R.id.lvDownloadFileList).setBackgroundResource(R.color.white);
        View rowView = mConvertViews.get(url);
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.item_download, null);
            mConvertViews.put(url, rowView);

        }

        final LinearLayout lnlyDownloadItem = (LinearLayout) rowView.findViewById(R.id.lnlyDownloadItem);
        TextView tvFileName = (TextView) rowView.findViewById(R.id.tvFileName);
        ProgressBar pbProgress = (ProgressBar) rowView.findViewById(R.id.pbProgress);
        TextView tvDownloadSize = (TextView) rowView.findViewById(R.id.tvDownloadSize);
        TextView tvTotalSize = (TextView) rowView.findViewById(R.id.tvTotalSize);
        TextView tvPercent = (TextView) rowView.findViewById(R.id.tvPercent);
        TextView tvText = (TextView) rowView.findViewById(R.id.tvText);
        final CheckBox cbSelect = (CheckBox) rowView.findViewById(R.id.cbSelect);

        tvFileName.setText(curDownloadFileInfo.getFileName());

        // 核心：获取进度百分比
        int max;
        int progress;
        // ProgressBar takes int values while sizes are long, so these casts are correct only when
        // the file fits in Integer.MAX_VALUE bytes.
        max = (int) curDownloadFileInfo.getFileSizeLong();
        progress = (int) curDownloadFileInfo.getDownloadedSizeLong();

        // For a larger file both values are scaled down. For example, a 3,000,000,000-byte file
        // gives a rate of about 1.397, so max becomes Integer.MAX_VALUE, and 1,500,000,000 bytes
        // downloaded gives progress of about 1,073,741,823, which is half.
        double rate = curDownloadFileInfo.getFileSizeLong() / (double) Integer.MAX_VALUE;
        if (rate > 1.0) {
            max = Integer.MAX_VALUE;
            progress = (int) (curDownloadFileInfo.getDownloadedSizeLong() / rate);
        }

        pbProgress.setMax(max);
        pbProgress.setProgress(progress);
        // Sizes are shown in MB at two decimals. For example, 5,242,880 bytes is 5120 KB, shown as
        // "5.0M".
        float downloadedKB = (float) curDownloadFileInfo.getDownloadedSizeLong() / 1024;
        double downloadedMB = downloadedKB / 1024;

        float fileSizeLongKB = (float) curDownloadFileInfo.getFileSizeLong() / 1024;
        double fileSizeLongMB = fileSizeLongKB / 1024;

        tvDownloadSize.setText((Math.round(downloadedMB * 100) / 100f) + "M/");
        tvTotalSize.setText((Math.round(fileSizeLongMB * 100) / 100f) + "M");

        // The percentage is kept in hundredths. For example, 1 MB of 3 MB gives round(3333.33),
        // which is 3333, shown as "33.33%".
        long percent = Math.round((downloadedMB / fileSizeLongMB) * 100 * 100);
        tvPercent.setText(percent / 100f + "%");

        // The status codes follow the comments on each case; any code not listed leaves the status
        // text unchanged.
        switch (curDownloadFileInfo.getStatus()) {
        case 0:// 未知状态
            tvText.setText(text(R.string.unknown_file));

            break;

        case 1:// 等待下载
            tvText.setText(text(R.string.wait));

            break;

        case 2:
            tvText.setText(text(R.string.go_on));

            break;

        case 3:// 准备就绪
            tvText.setText(text(R.string.prepared));

            break;

        case 4:// 下载中
            // The tag holds the last speed string written by the downloading callback, so a row
            // rebuilt mid-download keeps showing speed rather than the generic label.
            if (tvText.getTag() != null) {

                tvText.setText((String) tvText.getTag());
            } else {
                tvText.setText(text(R.string.downloading));

            }

            break;

        case 5:// 下载完成
            tvDownloadSize.setText("");
            tvText.setText(text(R.string.complete));
            break;

        case 6:// 下载暂停
            tvText.setText(text(R.string.paused));

            break;

        case 7:// 下载失败
            tvText.setText(text(R.string.download_faile));

            break;

        case 8:// 文件未找到或非当前应用创建的文件
            tvDownloadSize.setText("");
            tvText.setText(text(R.string.unknown_file));

            break;

        case 9:// 重试中
            tvText.setText(text(R.string.retrying));

            break;

        default:
            break;
        }

        // The listener is replaced on every bind, so each checkbox has one handler tied to the URL
        // it currently shows.
        cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mSelectedDownloadFileInfos.add(FileDownloader.getDownloadFile(url));
                    if (mOnItemSelectListener != null) {
                        mOnItemSelectListener.onSelected(mSelectedDownloadFileInfos);
                    }

                } else {
                    // Any uncheck ends select-all mode, so rows built later are not checked
                    // automatically.
                    checkedAll = false;

                    // The entry to remove is looked up again by URL, so removal depends on
                    // getDownloadFile returning an entry equal to the one that was added.
                    mSelectedDownloadFileInfos.remove(FileDownloader.getDownloadFile(url));
                    if (mSelectedDownloadFileInfos.isEmpty()) {
                        if (mOnItemSelectListener != null) {
                            mOnItemSelectListener.onNoneSelect();
                        }
                    } else {
                        if (mOnItemSelectListener != null) {
                            mOnItemSelectListener.onSelected(mSelectedDownloadFileInfos);
                        }
                    }

                }

            }
        });

        if (checkedAll) {

            // This runs after the listener above is attached, so a row inflated after select-all
            // joins the selection list too.
            cbSelect.setChecked(true);
        }

        setBackgroundOnClickListener(lnlyDownloadItem, curDownloadFileInfo);

        return rowView;
    }

    private void showToast(String text) {
        ToastUtil.toastShort(text);
    }

    /**
     * The action depends on the status of the entry passed in, read at tap time. The downloading
     * callback re-binds the listener with its newer entry.
     */
    private void setBackgroundOnClickListener(final View lnlyDownloadItem, final DownloadFileInfo curDownloadFileInfo) {

        lnlyDownloadItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (curDownloadFileInfo == null) {
                    return;
                }
                switch (curDownloadFileInfo.getStatus()) {
                case 0: // 未知状态
                    showToast(text(R.string.url_error_cannot_download) + curDownloadFileInfo.getFilePath());
                    break;
                case 1: // 等待下载
                case 2:
                case 3: // 准备就绪
                case 4: // 下载中
                case 9: // 重试中

                    /**
                     * 暂停任务
                     */
                    FileDownloader.pause(curDownloadFileInfo.getUrl());

                    showToast(text(R.string.paused) + ":" + curDownloadFileInfo.getFileName());
                    TextView tvText = (TextView) lnlyDownloadItem.findViewById(R.id.tvText);
                    if (tvText != null) {

                        tvText.setText(text(R.string.paused));
                    }

                    break;
                case 6: // 下载暂停
                case 7: // 下载失败
                    FileDownloader.start(curDownloadFileInfo.getUrl());
                    showToast(text(R.string.begin_download) + curDownloadFileInfo.getFileName());
                    break;
                case 5: // 下载完成，打开文件
                    OpenFiles.openFile(curDownloadFileInfo.getFilePath());
                    break;
                case 8: // 缺失的文件无法打开（文件未找到或非当前应用创建的文件），只能提示用户重新下载此文件
                    // A missing file cannot be opened, so the user is asked to confirm a restart
                    // from scratch through FileDownloader.reStart.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(text(R.string.download_again)).setNegativeButton(text(R.string.cancel), null);
                    builder.setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // 组件中重新开始下载被删除的文件
                            FileDownloader.reStart(curDownloadFileInfo.getUrl());

                            showToast(text(R.string.download_again) + "：" + curDownloadFileInfo.getFileName());
                        }
                    });
                    builder.show();
                    break;
                default:

                    break;
                }
            }
        });
    }

    /**
     * 添加新的下载文件
     */
    public boolean addNewDownloadFileInfo(DownloadFileInfo downloadFileInfo) {

        // Entries are de-duplicated first by equality and then by URL. In either case nothing is
        // added, the method returns false and no redraw happens.
        if (downloadFileInfo == null || mDownloadFileInfos.contains(downloadFileInfo)) {
            return false;
        }

        boolean exists = false;
        for (DownloadFileInfo info : mDownloadFileInfos) {
            if (info != null && info.getUrl().equals(downloadFileInfo.getUrl())) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return false;
        }

        mDownloadFileInfos.add(downloadFileInfo);
        // Only a real addition triggers a redraw. The new row is built in getView on the next
        // layout pass.
        this.notifyDataSetChanged();
        return true;

    }

    /**
     * Exposes the live map, not a copy, which the activity uses to reach row checkboxes.
     */
    public Map<String, View> getConvertViews() {
        return mConvertViews;
    }

    public void setConvertViews(Map<String, View> mConvertViews) {
        this.mConvertViews = mConvertViews;
    }

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {

    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo == null) {
            return;
        }
    }

    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo == null) {
            return;
        }
    }

    /**
     * Updates the cached row in place without notifyDataSetChanged. With no cached row it adds the
     * file when the list does not have it yet; a row not built yet shows the progress once built.
     */
    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
        if (downloadFileInfo == null) {
            return;
        }
        String url = downloadFileInfo.getUrl();

        View view = mConvertViews.get(url);
        if (view != null) {

            LinearLayout lnlyDownloadItem = (LinearLayout) view.findViewById(R.id.lnlyDownloadItem);

            ProgressBar pbProgress = (ProgressBar) view.findViewById(R.id.pbProgress);
            TextView tvDownloadSize = (TextView) view.findViewById(R.id.tvDownloadSize);
            TextView tvTotalSize = (TextView) view.findViewById(R.id.tvTotalSize);
            TextView tvPercent = (TextView) view.findViewById(R.id.tvPercent);
            TextView tvText = (TextView) view.findViewById(R.id.tvText);

            // 核心：获取进度百分比
            int progress;
            progress = (int) downloadFileInfo.getDownloadedSizeLong();
            // Only progress is updated here and max keeps the value set in getView. Because the
            // scaling is the same, the two stay in proportion for files over Integer.MAX_VALUE
            // bytes.
            double rate = downloadFileInfo.getFileSizeLong() / (double) Integer.MAX_VALUE;
            if (rate > 1.0) {
                progress = (int) (downloadFileInfo.getDownloadedSizeLong() / rate);
            }

            pbProgress.setProgress(progress);

            float downloadedKB = (float) downloadFileInfo.getDownloadedSizeLong() / 1024;
            double downloadedMB = downloadedKB / 1024;

            float fileSizeLongKB = (float) downloadFileInfo.getFileSizeLong() / 1024;
            double fileSizeLongMB = fileSizeLongKB / 1024;

            tvDownloadSize.setText((Math.round(downloadedMB * 100) / 100f) + "M/");
            tvTotalSize.setText((Math.round(fileSizeLongMB * 100) / 100f) + "M");

            // This path rounds to one decimal where getView uses two. For example, 1 MB of 3 MB
            // shows "33.3%" here.
            double percent = (downloadedMB / fileSizeLongMB) * 100;
            tvPercent.setText(Math.round(percent * 10) / 10f + "%");

            // Speed is shown to one decimal of KB/s, followed by the remaining time formatted by
            // TimeUtil.
            String speedString = Math.round(downloadSpeed * 10) / 10f + "KB/s" + "  " + TimeUtil.seconds2HH_mm_ss(remainingTime);
            tvText.setText(speedString);
            // Stored on the view so a later getView on this cached row shows the same text while
            // the status is downloading.
            tvText.setTag(speedString);

            Log.d(TAG, "============文件路径：" + downloadFileInfo.getFilePath() + ",文件大小：" + fileSizeLongMB + ",已下载：" + downloadedMB + ",已下载百分比：" + percent + "%," + "速度："
                    + speedString);

            // Re-binds the tap handler with this newer entry so the click action uses its status.
            setBackgroundOnClickListener(lnlyDownloadItem, downloadFileInfo);

        } else {
            // With no cached row, the entry is added only when no entry with its URL is listed
            // yet; the redraw then builds the row.
            addNewDownloadFileInfo(downloadFileInfo);
        }

    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo == null) {
            return;
        }
        String url = downloadFileInfo.getUrl();
        Log.d(TAG, "onFileDownloadStatusPaused url：" + url + "，status(正常应该是6)：" + downloadFileInfo.getStatus());

    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo == null) {
            return;
        }

        String filePath = downloadFileInfo.getFilePath();
        // A completion event opens the file immediately, whichever screen registered this adapter.
        showToast( text(R.string.loading_point));

        /**
         * 打开文件
         */
        OpenFiles.openFile(filePath);
    }

    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {

    }

    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        if (downloadFileInfo == null) {
            return;
        }
    }

    /**
     * Only sets the flag. Rows already built are checked by the caller itself, through
     * getConvertViews.
     */
    public void setAllChecked(boolean checked) {
        this.checkedAll = checked;

    }

}
